/*
 * Plain holder that pairs a book identifier with its newest-chapter value; both are set in the
 * constructor and can be changed later through setters.
 */
package org.sysadex.manfun.domain;

public class BookAndNewestChapter {
	private String bookOid;
	private String newestChapter;

	public BookAndNewestChapter(String bookOid, String newestChapter) {
		this.bookOid = bookOid;
		this.newestChapter = newestChapter;
	}

	public String getBookOid() {
		return bookOid;
	}

	public void setBookOid(String bookOid) {
		this.bookOid = bookOid;
	}

	public String getNewestChapter() {
		return newestChapter;
	}

	public void setNewestChapter(String newestChapter) {
		this.newestChapter = newestChapter;
	}
}
