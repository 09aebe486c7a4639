package org.sysadex.manfun.domain;

import org.sysadex.manfun.facade.AppFacade;

public class Chapter {

	private Book book;
	private String chapterId;
	private String title;
	private int index;
	private String link;
	private PageCollection pages;

	/**
	 * Loads the pages on first use, ordered by page index; call it off the UI thread.
	 */
	public synchronized PageCollection getPages() {
		if (pages == null) {
			pages = new PageCollection();
			AppFacade.getInstance().loadPages(this);
			pages.sort();
		}
		return pages;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
