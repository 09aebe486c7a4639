/*
 * Holds one book's downloaded chapters, name and author, and a folded flag that starts true.
 * Equality and hashing use only bookId, so two instances with the same id count as the same book
 * in sets and maps.
 */
package org.sysadex.manfun.domain;

import java.util.List;

public class BookDownloaded {
	private boolean folded = true;
	/**
	 * Stays null until setChapters is called, because no constructor fills it.
	 */
	private List<ChapterDownloaded> chapters;
	private String bookId;
	private String bookName;
	private String author;
	public BookDownloaded(){}
	public BookDownloaded(String bookId){
		this.bookId = bookId;
	}
	public BookDownloaded(String bookId,String bookName,String bookAuthor){
		this.bookId = bookId;
		this.bookName = bookName;
		this.author = bookAuthor;
	}
	public boolean isFolded() {
		return folded;
	}

	public void setFolded(boolean folded) {
		this.folded = folded;
	}

	public List<ChapterDownloaded> getChapters() {
		return chapters;
	}

	public void setChapters(List<ChapterDownloaded> chapters) {
		this.chapters = chapters;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	@Override
	public int hashCode() {
		// bookId must be non-null here, so an instance made with the no-argument constructor
		// throws on hashing until setBookId is called.
		return 629 + bookId.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof BookDownloaded)) {
			return false;
		}
		BookDownloaded other = (BookDownloaded) o;
		// Two instances whose ids are both null are never equal.
		if (other.getBookId() != null && other.getBookId().equals(bookId)) {
			return true;
		}
		return false;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
