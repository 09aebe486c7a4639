/*
 * Implements BookService against a remote JSON API. Responses are read through
 * CacheUrlService.getUrlFromCacheFirst and mapped onto Book, Chapter and Page objects. Book lists,
 * searches and category lists all go through buildBookCollection, which reports empty or malformed
 * responses as exceptions. Chapters and pages are appended to the collections held by the Book and
 * Chapter, preferring downloaded JSON from LocalManager where jsonChapters or jsonPages choose it.
 * loadChapters, loadPages and loadBook instead log JSON errors and return with whatever was filled
 * in before the failure.
 */
package org.sysadex.manfun.service;

import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.Utils;
import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.domain.Page;
import org.sysadex.manfun.domain.PageCollection;
import org.sysadex.manfun.exception.NotFoundDataException;
import org.sysadex.manfun.exception.ParseFailtureException;
import org.sysadex.manfun.tool.CacheUrlService;
import org.sysadex.manfun.tool.RemoteUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManfunService implements BookService {

    @Override
    public List<GenreAndCategorys> listGenreAndCategorys() throws ParseFailtureException {

        List<GenreAndCategorys> genreAndCategorys = new ArrayList<GenreAndCategorys>();

        String json = CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlGenreAndCategories());

        try {
            JSONObject jObj = new JSONObject(json);
            // The expected shape is a content array of {genre, categorys[]}, and each genre keeps
            // its categories in response order.
            JSONArray content = jObj.getJSONArray("content");

            for (int i = 0; i < content.length(); i++) {

                JSONObject genre = content.getJSONObject(i);

                String genreName = genre.getString("genre");

                List<String> categoryList = new ArrayList<String>();
                JSONArray categorys = genre.getJSONArray("categorys");

                for (int j = 0; j < categorys.length(); j++) {
                    categoryList.add(categorys.getString(j));
                }
                genreAndCategorys.add(new GenreAndCategorys(genreName, categoryList));
            }

            return genreAndCategorys;

        } catch (JSONException e) {
            Logger.e(e);
            // Any missing key or wrong type discards the whole list rather than returning the
            // genres parsed so far.
            throw new ParseFailtureException();
        }

    }

    @Override
    public BookCollection listBooks(int page) throws NotFoundDataException, ParseFailtureException {
        return buildBookCollection(jsonBooks(page));
    }

    @Override
    public BookCollection searchBooks(String key) throws NotFoundDataException, ParseFailtureException {
        return buildBookCollection(CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlSearch(key)));
    }

    /**
     * A response with no text raises NotFoundDataException before parsing, and a JSON error raises
     * ParseFailtureException, so callers never receive a partial collection.
     */
    private BookCollection buildBookCollection(String json) throws NotFoundDataException, ParseFailtureException {

        if (Utils.isEmpty(json)) {
            throw new NotFoundDataException();
        }

        BookCollection results = new BookCollection();

        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray jArray = jObj.getJSONArray("content");
            int len = jArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject b = jArray.getJSONObject(i);
                Book book = new Book();

                // Short keys are read as: a for author, c for comma-separated categories, oid for
                // id, ln for last update, n for title. For example, c "x,y" gives two categories,
                // and an empty c leaves categories unset.
                book.setAuthor(b.getString("a"));
                String cats = b.getString("c");
                if (!Utils.isEmpty(cats)) {
                    book.setCategories(cats.split(","));    
                }
                book.setId(b.getString("oid"));
                // The cover URL is built from the id, so it has to be set after setId.
                book.setCoverUrl(RemoteUtil.urlCover(book.getId()));
                book.setLastUpdate(b.getString("ln"));
                book.setTitle(b.getString("n"));
                results.add(book);
            }

            return results;

        } catch (JSONException e) {
            Logger.e(e);
            throw new ParseFailtureException();
        }
    }

    /**
     * fromDownload decides which source jsonChapters tries first. Chapters are appended to
     * book.getChapters() without clearing it, and a JSON error keeps those added before the
     * failing entry.
     */
    @Override
    public void loadChapters(Book book, boolean fromDownload) {
        try {
            JSONObject o = new JSONObject(jsonChapters(book, fromDownload));
            loadChapters(book, o);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e);
        }
    }

    private void loadChapters(Book book, JSONObject o) throws JSONException {
        JSONObject content = o.getJSONObject("content");
        // Besides the chapters, the intro text of the same response is stored as the book's
        // description.
        book.setDescription(content.getString("intro"));
        JSONArray chapters = content.getJSONArray("chapters");
        int len = chapters.length();
        for (int i = 0; i < len; i++) {
            JSONObject c = chapters.getJSONObject(i);
            Chapter chapter = new Chapter();
            chapter.setBook(book);
            chapter.setChapterId(c.getString("oid"));
            chapter.setTitle(c.getString("name"));
            chapter.setIndex(c.getInt("index"));

            // 下载的json没有 link 这个key
            if (!c.isNull("link")) {
                chapter.setLink(c.getString("link"));
            }

            book.getChapters().add(chapter);
        }
    }

    /**
     * Pages are appended to chapter.getPages(). Each page gets a list of zero or one link and a
     * URL built from its oid.
     */
    @Override
    public void loadPages(Chapter chapter) {
        try {
            JSONObject o = new JSONObject(jsonPages(chapter));
            JSONArray pages = o.getJSONArray("content");
            int len = pages.length();
            PageCollection ps = chapter.getPages();
            for (int i = 0; i < len; i++) {
                JSONObject p = pages.getJSONObject(i);
                Page page = new Page();
                page.setChapter(chapter);
                page.setPageIndex(p.getInt("index"));
                page.setPageId(p.getString("oid"));
                List<String> links = new ArrayList<String>();

                // isNull is true both for an absent key and for a JSON null, so either case leaves
                // an empty link list.
                if (!p.isNull("link")) {
                    String link = p.getString("link");
                    links.add(link);
                }
                page.setLink(links);
                page.setUrl(RemoteUtil.urlPage(page.getPageId()));
                ps.add(page);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e);
        }
    }

    private String jsonBooks(int page) {
        return CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlBooks(page));
    }

    /**
     * Tries the preferred source and, if it yields "", tries the other: local then remote when
     * fromDownload is true, remote then local otherwise.
     */
    private String jsonChapters(Book book, boolean fromDownload) {
        String jsonChapters;
        if (fromDownload) {
            jsonChapters = LocalManager.getJsonChapters(book.getId());
        } else {
            jsonChapters = CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlChapters(book.getId()));
        }

        if (jsonChapters.length() == 0) {
            return fromDownload ? CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlChapters(book.getId())) : LocalManager
                    .getJsonChapters(book.getId());
        } else {
            return jsonChapters;
        }

    }

    /**
     * Always prefers a downloaded page list and only goes to the cache or network when none is
     * stored for this chapter.
     */
    private String jsonPages(Chapter chapter) {

        String localJsonPages = LocalManager.getJsonPages(chapter.getBook().getId(), chapter.getChapterId());

        if (localJsonPages.length() == 0) {
            return CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlPages(chapter.getChapterId()));
        } else {
            return localJsonPages;
        }

    }

    @Override
    public BookCollection listBooksByCategory(String category, int page) throws NotFoundDataException,
            ParseFailtureException {
        return buildBookCollection(CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlBooksByCategory(category, page)));
    }

    /**
     * Only categories, cover URL and last update are refreshed; title, author and description stay
     * as they were. A JSON error is logged and leaves any fields already set.
     */
    @Override
    public void loadBook(Book book) {

        try {
            String jsonBook = CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlBook(book.getId()));
            
            JSONObject b = new JSONObject(jsonBook).getJSONObject("content");
            
            String cats = b.getString("c");
            if(!Utils.isEmpty(cats)){
                book.setCategories(cats.split(","));    
            }
            book.setCoverUrl(RemoteUtil.urlCover(book.getId()));
            book.setLastUpdate(b.getString("ln"));
            
        } catch (JSONException e) {
            Logger.e(e);
        }

    }

}
