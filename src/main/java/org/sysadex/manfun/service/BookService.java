/*
 * Defines what a book source offers: paged listing of books, overall or by category, keyword
 * search, loading a book, its chapters and a chapter's pages, and listing genres and categories.
 * The listing and search methods declare NotFoundDataException and ParseFailtureException, genre
 * listing declares only ParseFailtureException, and the three load methods return nothing.
 */
package org.sysadex.manfun.service;

import java.util.List;

import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.exception.NotFoundDataException;
import org.sysadex.manfun.exception.ParseFailtureException;

public interface BookService {

	public BookCollection listBooks(int page) throws NotFoundDataException, ParseFailtureException;

	public BookCollection listBooksByCategory(String category, int page) throws NotFoundDataException, ParseFailtureException;

	public BookCollection searchBooks(String key) throws NotFoundDataException, ParseFailtureException;

	public void loadBook(Book comic);

	public void loadChapters(Book book, boolean fromCacheOrMem);

	public void loadPages(Chapter chapter);

	/**
	 * 加载分类和类型
	 * @throws ParseFailtureException 
	 */
	public List<GenreAndCategorys> listGenreAndCategorys() throws ParseFailtureException;

}
