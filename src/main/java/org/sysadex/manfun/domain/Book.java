package org.sysadex.manfun.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.sysadex.manfun.facade.AppFacade;

/**
 * A comic; intents carry it as a Parcelable without its chapters, which load again on demand.
 */
public class Book implements Parcelable {

	private static final int SHORT_DESCRIPTION_LENGTH = 40;
	private static final String CATEGORY_SEPARATOR = ",";

	private String id;
	private String title;
	private String author;
	private String[] categories;
	private String coverUrl;
	private String lastUpdate;
	private String description;
	private ChapterCollection chapters;

	public Book() {
	}

	private Book(Parcel in) {
		id = in.readString();
		title = in.readString();
		author = in.readString();
		categories = in.createStringArray();
		coverUrl = in.readString();
		lastUpdate = in.readString();
		description = in.readString();
	}

	/**
	 * Loads the chapters from the server on first use; call it off the UI thread.
	 */
	public synchronized ChapterCollection getChapters() {
		if (chapters == null) {
			loadChapters(false);
		}
		return chapters;
	}

	/**
	 * Replaces the chapters with those loaded from the downloaded chapters.d or from the server.
	 * The empty collection is set first, so the service adds to it without loading again.
	 */
	public synchronized void loadChapters(boolean fromDownload) {
		chapters = new ChapterCollection();
		AppFacade.getInstance().loadChapters(this, fromDownload);
	}

	public void reloadBook() {
		AppFacade.getInstance().loadBook(this);
	}

	/**
	 * The first characters of the description, with "..." when it is longer.
	 */
	public String getShortDescription() {
		if (description == null) {
			return "";
		}
		if (description.length() <= SHORT_DESCRIPTION_LENGTH) {
			return description;
		}
		return description.substring(0, SHORT_DESCRIPTION_LENGTH) + "...";
	}

	public String getCategoriesString() {
		if (categories == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String category : categories) {
			if (builder.length() > 0) {
				builder.append(CATEGORY_SEPARATOR);
			}
			builder.append(category);
		}
		return builder.toString();
	}

	public boolean hasCategory(String category) {
		if (categories != null) {
			for (String c : categories) {
				if (c.equals(category)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeStringArray(categories);
		dest.writeString(coverUrl);
		dest.writeString(lastUpdate);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel in) {
			return new Book(in);
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};
}
