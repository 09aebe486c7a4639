/*
 * Implements BookService without fetching anything. listBooks and parseComics return a new, empty
 * BookCollection. Category listing, search and genre listing return null, and the load and parse
 * methods have empty bodies.
 */
package org.sysadex.manfun.service;

import java.util.List;
import java.util.regex.Matcher;

import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.exception.NotFoundDataException;
import org.sysadex.manfun.exception.ParseFailtureException;

public class IManHuaService implements BookService {
	

	/**
	 * Declares no checked exceptions, but callers that reach it through BookService must still
	 * handle the ones the interface declares.
	 */
	@Override
	public BookCollection listBooks(int page) {
		BookCollection comics = new BookCollection();
		return comics;
	}

	public BookCollection parseComics(String html) {
		BookCollection comics = new BookCollection();
		return comics;
	}

	@Override
	public void loadChapters(Book book, boolean needDownload) {
	}
	
	public void parseChapters(Book comic, String html) {
	}
	
	@Override
	public void loadPages(Chapter chapter) {
	}

	public void parsePagers1(Chapter chapter, Matcher m) {
	}
	
	public void parsePager2(Chapter chapter, String html) {
	}

	/**
	 * Returns null rather than an empty collection, so callers must check for null before using
	 * the result.
	 */
	@Override
	public BookCollection listBooksByCategory(String category, int page) throws NotFoundDataException, ParseFailtureException {
		return null;
	}

	@Override
	public BookCollection searchBooks(String key) throws NotFoundDataException, ParseFailtureException {
		return null;
	}

	@Override
	public void loadBook(Book comic) {
	}

	@Override
	public List<GenreAndCategorys> listGenreAndCategorys() {
		return null;
	}

}
