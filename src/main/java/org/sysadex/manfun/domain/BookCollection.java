/*
 * A list of Book objects that keeps the selection cursor from Collection and adds paging state
 * (current page, category, whether more data exists) plus lookups by title text, identifier and
 * category. The filters return a new collection, or this same instance when the input is blank.
 */
package org.sysadex.manfun.domain;

public class BookCollection extends Collection<Book> {
	private static final long serialVersionUID = -7722723935121001090L;
	private int currPage = 0;
	private String category = null;
	/**
	 * Starts false, so callers see no further pages until setHasMoreData(true) is called.
	 */
	private boolean hasMoreData = false;

	/**
	 * Matches on a substring of the title and is case-sensitive, as indexOf is. A null or blank
	 * key returns this instance itself rather than a copy, so changes made to the result also
	 * change the original.
	 */
	public BookCollection search(String key) {
		BookCollection result;
		if (key == null || key.trim().length() == 0) {
			result = this;
		} else {
			result = new BookCollection();
			for (int i = 0; i < size(); i++) {
				Book book = get(i);
				// Each book's title must be non-null, otherwise indexOf is called on null and
				// throws.
				if (book.getTitle().indexOf(key) >= 0) {
					result.add(book);
				}
			}
		}
		return result;
	}

	public Book getById(String bookId) {
		for (int i = 0; i < size(); i++) {
			Book book = get(i);
			// Each book's id must be non-null; a null bookId argument simply matches nothing, and
			// the method returns null.
			if (book.getId().equals(bookId)) {
				return book;
			}
		}
		return null;
	}

	/**
	 * Moves the selection to the first book with this id; if no book matches, the selection stays
	 * where it was. Returns this so calls can be chained.
	 */
	public BookCollection selectById(String bookId) {
		for (int i = 0; i < size(); i++) {
			Book book = get(i);
			if (book.getId().equals(bookId)) {
				select(i);
				break;
			}
		}
		return this;
	}

	/**
	 * Follows the same blank-input rule as search: a null or blank category returns this instance
	 * unfiltered.
	 */
	public BookCollection listByCategory(String category) {
		BookCollection result;
		if (category == null || category.trim().length() == 0) {
			result = this;
		} else {
			result = new BookCollection();
			for (int i = 0; i < size(); i++) {
				Book book = get(i);
				if (book.hasCategory(category)) {
					result.add(book);
				}
			}
		}
		return result;
	}

	public int getCurrPage() {
		return currPage;
	}

	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}

	public boolean hasMoreData() {
		return this.hasMoreData;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

}
