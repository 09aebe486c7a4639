/*
 * Builds the server request URLs used by the app. Fixed prefixes are joined from ENV.SERVER or
 * ENV.WEB_SERVER when the class is initialized, and each method appends one path value, an ID or a
 * page index, to the matching prefix. Example: urlChapters("42") returns ENV.SERVER +
 * "chapters/42".
 */
package org.sysadex.manfun.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.sysadex.manfun.ENV;

/**
 * URLs are built by plain concatenation; the category and the search keyword are URL-encoded.
 */
public class RemoteUtil {

    /**
     * Path segment names; the prefixes below add the "/" after each one, so callers pass only the
     * bare value.
     */
    private static final String PAGES = "pages";
    public static final String COVER = "cover";
    private static final String CHAPTERS = "chapters";
    private static final String CATEGORY = "category";
    private static final String GENRE_AND_CATEGORYS = "genreAndCategorys";
    private static final String BOOKS = "books";
    private static final String BOOK = "book";
    private static final String SEARCH = "search";
    private static final String DOWNLOAD_PAGE = "downloadPage";
    private static final String PAGE = "page";
    public static final String SEPERATE = "/";
    public static final String SUGGEST = "suggest.html";
    //services
    private static final String URL_CATEGORY = ENV.SERVER + CATEGORY;
    private static final String URL_GENRE_CATEGORY = ENV.SERVER + GENRE_AND_CATEGORYS;
    private static final String CHAPTERS_PRE = ENV.SERVER + CHAPTERS + SEPERATE;
    private static final String PAGE_PRE = ENV.SERVER + PAGE + SEPERATE;
    private static final String DOWNLOAD_PAGE_PRE = ENV.SERVER + DOWNLOAD_PAGE + SEPERATE;
    private static final String COVER_PRE = ENV.SERVER + COVER + SEPERATE;
    private static final String PAGES_PRE = ENV.SERVER + PAGES + SEPERATE;
    private static final String BOOK_PRE = ENV.SERVER + BOOK + SEPERATE;
    //explanation url
    private static final String URL_FAQS = ENV.SERVER + "listAllFaqs.html";
    //book&chapter update check
    public static final String CHECK_BOOK_AND_NEWEST_CHAPTER = ENV.SERVER + "checkBooksNewChapter.html?bookIds=";
    //按题材浏览漫画
    private static final String BOOKS_CATEGORY_PRE = ENV.SERVER + "books/category/";
    
    public static final String LAST_UPDATE_URL = ENV.SERVER + "newVersionApk";
    public static final String UPDATE_HISTORIES_URL = ENV.WEB_SERVER + "updateHistories";
    public static final String QQ_WEIBO_LOGIN_URL = ENV.WEB_SERVER + "qqweiboLogin";
    
    
    /**
     * 分页获取全部漫画,用于 分页显示漫画列表
     * 
     * @param pageIndex分页序号
     * @return
     */
    public static String urlBooks(int pageIndex) {
        // Example: pageIndex 3 gives ENV.SERVER + "books/3"; the index is not checked, so 0 or
        // negative values pass straight through.
        return ENV.SERVER + BOOKS + SEPERATE + pageIndex;
    }

    public static String urlSearch(String keyword) {
        String url = null;
        try {
            // Encoded like the category, so spaces and non-ASCII text reach the server intact; a
            // space is "%20", since a "+" in a path stays a plus.
            url = ENV.SERVER + SEARCH + SEPERATE + URLEncoder.encode(keyword, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Stays null only if encoding threw, in which case the caller gets null instead of a URL.
        return url;
    }

    public static String urlBooksByCategory(String category, int pageIndex) {
        String url = null;
        try {
            // Example: category "a b" with page 2 gives ".../books/category/a%20b/2".
            url = BOOKS_CATEGORY_PRE + URLEncoder.encode(category, "utf-8").replace("+", "%20") + SEPERATE + pageIndex;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 获取全部的分类类型，用于显示左侧的题材分类列表
     * 
     * @return
     */
    public static String urlCategories() {
        return URL_CATEGORY;
    }
    
    public static String urlGenreAndCategories() {
        return URL_GENRE_CATEGORY;
    }

    /**
     * 根据bookId获取漫画详细信息以及章节列表
     * 
     * @param bookId漫画ID
     * @return
     */
    public static String urlChapters(String bookId) {
        // IDs are appended without encoding, so they must already be valid in a URL path.
        return CHAPTERS_PRE + bookId;
    }

    /**
     * 根据页面id显示图片
     * 
     * @param pageId页面ID
     * @return
     */
    public static String urlPage(String pageId) {
        return PAGE_PRE + pageId;
    }

    /**
     * 根据页面id下载图片
     * 
     * @param pageId页面ID
     * @return
     */
    public static String urlDownloadPage(String pageId) {
        // Differs from urlPage only in the "downloadPage" segment, so the same page ID gives two
        // different URLs.
        return DOWNLOAD_PAGE_PRE + pageId;
    }

    /**
     * 根据bookId显示漫画封面
     * 
     * @param bookId漫画ID
     * @return
     */
    public static String urlCover(String bookId) {
        return COVER_PRE + bookId;
    }

    /**
     * 根据章节ID获取章节内页面的全部列表和相关信息
     * 
     * @param chapterId章节ID
     * @return
     */
    public static String urlPages(String chapterId) {
        return PAGES_PRE + chapterId;
    }

    /**
     * 根据bookID获取漫画的基本信息，不包含章节列表
     * 
     * @param bookId
     * @return
     */
    public static String urlBook(String bookId) {
    	return BOOK_PRE + bookId;
    }
    
    public static String urlFaqs() {
    	return URL_FAQS;
    }

}
