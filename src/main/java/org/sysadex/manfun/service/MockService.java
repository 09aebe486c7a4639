/*
 * Produces fixed sample data with randomly chosen titles, authors and update labels, without any
 * network or disk access. listBooks sleeps three seconds before returning ten books, and each load
 * call appends 60 chapters or 60 blank pages. Search, genre and category listing return null, and
 * loadBook does nothing.
 */
package org.sysadex.manfun.service;

import java.util.List;
import java.util.Random;

import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.domain.Page;
import org.sysadex.manfun.exception.NotFoundDataException;
import org.sysadex.manfun.exception.ParseFailtureException;

public class MockService implements BookService {

	@Override
	public BookCollection listBooks(int page) {

		// The sleep runs on the caller's thread; an interrupt is printed and the list is still
		// built.
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BookCollection books = new BookCollection();
		// All ten books share id "100", so anything keyed by book id sees them as one book.
		for (int i = 0; i < 10; i++) {
			books.add(makeBook());
		}
		return books;
	}

	@Override
	public void loadChapters(Book book,boolean fromDownload) {
		// Every chapter gets id "1000" and no index or link, and each call appends 60 more.
		for (int i = 0; i < 60; i++) {
			book.getChapters().add(makeChapter(book));
		}
	}

	@Override
	public void loadPages(Chapter chapter) {
		for (int i = 0; i < 60; i++) {
			// Pages are created blank, with no chapter, id, index or URL set.
			chapter.getPages().add(makePager());
		}
	}

	private Book makeBook() {
		Book book = new Book();
		book.setId("100");
		book.setCategories(new String[] { "爆乳写真", "丝袜辣妹",
				"幽怨少妇" });
		book.setLastUpdate(random("第306话", "第100话", "完结"));
		book.setAuthor(random("八不戒", "陈奕迅", "黄乙玲"));
		book.setTitle(random("亚洲乳神艳情写真[绝密]", "清纯的少女与成熟的少妇",
				"爆乳辣妹如何制服中年大叔"));
		book.setDescription("这是漫画描述，这不是一部艳情漫画，不要担心，也不要伤心！"
				+ "这是漫画描述，这不是一部艳情漫画，不要担心，也不要伤心！"
				+ "这是漫画描述，这不是一部艳情漫画，不要担心，也不要伤心！"
				+ "这是漫画描述，这不是一部艳情漫画，不要担心，也不要伤心！");
		book.setCoverUrl("a");
		return book;
	}

	private String makeCategory() {
		return random("爆乳写真", "丝袜辣妹", "幽怨少妇");
	}

	private Chapter makeChapter(Book book) {
		Chapter chapter = new Chapter();
		chapter.setChapterId("1000");
		chapter.setTitle(random("第一章", "第二章", "第三章"));
		chapter.setBook(book);
		return chapter;
	}

	private Page makePager() {
		return new Page();
	}

	/**
	 * Picks one argument uniformly with a new Random each call, and throws when called with no
	 * arguments.
	 */
	private String random(String... params) {
		return params[new Random().nextInt(params.length)];
	}

    @Override
    public BookCollection searchBooks(String key) throws NotFoundDataException, ParseFailtureException {
        return null;
    }

    @Override
    public List<GenreAndCategorys> listGenreAndCategorys() {
        return null;
    }

    @Override
    public BookCollection listBooksByCategory(String category, int page) throws NotFoundDataException,
            ParseFailtureException {
        return null;
    }

    @Override
    public void loadBook(Book book) {
        
    }
}
