/*
 * Stores and reads a book's downloaded data under ENV.DOWNLOAD_DIR. Each book folder holds the
 * book name and the chapter-list JSON, and each chapter subfolder holds the chapter name, the page
 * count and the page-list JSON. downloadChaptersAndPages writes these pieces and fetches the
 * chapter and page JSON through HttpHelper only when the local copy is missing or, for chapters,
 * lacks the chapter. getJsonChapters and getJsonPages read them back as strings and return an
 * empty string when the file is absent. writeToCacheFile stages writes under a temp name in
 * ENV.CACHE_DIR, and deleteDownloadFiles removes chapter folders, then any book folder that has no
 * subfolders left.
 */
package org.sysadex.manfun.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.tool.RemoteUtil;
import org.sysadex.manfun.utils.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下載的取得
 * 
 */
public class LocalManager {

    /**
     * Names of the data files: the book folder holds the book name and chapter list, and each
     * chapter folder holds its name, page list and page count.
     */
    public static final String BOOK_NAME_DAT = "bookName.d";
    public static final String CHAPTER_NAME_DAT = "chapterName.d";
    public static final String PAGES_DAT = "pages.d";
    public static final String PAGE_AMOUNT_DAT = "pageAmount.d";

    /**
     * Joins title and author in the book-name file, so title "T" with author "A" is stored as
     * "T_A".
     */
    private static final String SEPERATE = "_";
    private static final String UTF_8 = "UTF-8";
    /**
     * Appended while a cache file is being written, so the final name only appears once the
     * content is complete and renamed.
     */
    private static final String TEMP_SUFFIX = ".temp";
    /**
     * The chapter list is stored once per book folder rather than once per chapter.
     */
    private static final String CHAPTERS_DAT = "chapters.d";
    /**
     * A shared filter instance passed to listFiles when deciding whether a book folder can be
     * removed.
     */
    private static final FileUtils.OnlyDirsFileFilter ONLY_DIRS_FILE_FILTER = new FileUtils.OnlyDirsFileFilter();

    /**
     * Returns the stored chapter-list JSON, or "" when it was never downloaded or reading failed
     * before any line was read.
     */
    public static String getJsonChapters(String bookId) {
        File chapters = new File(ENV.DOWNLOAD_DIR + "/" + bookId, CHAPTERS_DAT);
        return readFile(chapters);
    }

    public static String getJsonPages(String bookId, String chapterId) {
        File pages = new File(ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId, PAGES_DAT);
        return readFile(pages);
    }

    /**
     * A missing file and an empty file both give "", and ManfunService treats that as the signal
     * to fall back to the other source.
     */
    public static String readFile(File pages) {
        StringBuilder result = new StringBuilder();
        if (FileUtils.fileExist(pages)) {
            readFile(pages, result);
        }
        return result.toString();
    }

    /**
     * 下載全部Chaters，一Chater的全部Pages
     * 
     * @param book
     * @param chapter
     * @param pageAmount
     */
    public static void downloadChaptersAndPages(Book book, Chapter chapter, int pageAmount) {

        // Every writer below skips a file that already exists, so calling this again for another
        // chapter of the same book only adds what is missing.
        writeBookName(book);
        writeChapterName(book, chapter);
        writeTotalPageAmount(book.getId(), chapter.getChapterId(), pageAmount);
        // Runs for every downloaded chapter, so a chapter released after the list was first saved
        // makes the stored list get refetched.
        writeChaptersInfo(book.getId(), chapter.getChapterId());
        writePagesInfo(book.getId(), chapter.getChapterId());

    }

    /**
     * The page list is fetched over the network only when this chapter has no stored copy, and the
     * response text is written as returned.
     */
    private static void writePagesInfo(String bookId, String chapterId) {
        File pageFile = new File(ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId, PAGES_DAT);
        if (!FileUtils.fileExist(pageFile)) {
            writeToFile(pageFile, HttpHelper.get(RemoteUtil.urlPages(chapterId)));
        }
    }

    /**
     * Stores the count as decimal text, so 24 becomes "24"; an existing file keeps its first
     * value.
     */
    private static void writeTotalPageAmount(String bookId, String chapterId, int pageAmount) {
        File chapterNameFile = new File(ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId, PAGE_AMOUNT_DAT);
        if (!FileUtils.fileExist(chapterNameFile)) {
            writeToFile(chapterNameFile, pageAmount + "");
        }
    }

    /**
     * Fetches in two cases: no stored list yet, or a stored list without chapterId, for example a
     * list holding chapters a and b when chapter c is downloaded.
     */
    private static void writeChaptersInfo(String bookId, String chapterId) {
        File chapterFile = new File(ENV.DOWNLOAD_DIR + "/" + bookId, CHAPTERS_DAT);
        if (!FileUtils.fileExist(chapterFile)) {
            writeToFile(chapterFile, HttpHelper.get(RemoteUtil.urlChapters(bookId)));
        } else if (!isLatestChaptersExists(bookId, chapterId)) {
            writeToFile(chapterFile, HttpHelper.get(RemoteUtil.urlChapters(bookId)));
        }
    }

    private static void writeChapterName(Book book, Chapter chapter) {
        File chapterNameFile = new File(ENV.DOWNLOAD_DIR + "/" + book.getId() + "/" + chapter.getChapterId(),
                CHAPTER_NAME_DAT);
        if (!FileUtils.fileExist(chapterNameFile)) {
            writeToFile(chapterNameFile, chapter.getTitle());
        }
    }

    /**
     * Written only once per book, so a later call with a changed title or author leaves the old
     * text in place.
     */
    private static void writeBookName(Book book) {
        File bookNameFile = new File(ENV.DOWNLOAD_DIR + "/" + book.getId(), BOOK_NAME_DAT);
        if (!FileUtils.fileExist(bookNameFile)) {
            writeToFile(bookNameFile, book.getTitle() + SEPERATE + book.getAuthor());
        }
    }

    /**
     * If the stored JSON fails to parse, the map is empty and this returns false, which causes the
     * list to be fetched again.
     */
    private static boolean isLatestChaptersExists(String bookId, String chapterId) {
        String jsonChapter = getJsonChapters(bookId);
        Map<String, String> chapterIdAndName = getChapterIdAndName(jsonChapter);

        return chapterIdAndName.containsKey(chapterId);
    }

    /**
     * Reads content.chapters[*] into a map from oid to name. A duplicate oid keeps the last name,
     * and malformed JSON returns the entries parsed before the error.
     */
    private static Map<String, String> getChapterIdAndName(String jsonChapter) {

        Map<String, String> chapterIdAndNames = new HashMap<String, String>();
        try {
            JSONObject jObj = new JSONObject(jsonChapter);
            JSONObject jObjContent = jObj.getJSONObject("content");

            JSONArray chapters = jObjContent.getJSONArray("chapters");

            for (int i = 0; i < chapters.length(); i++) {
                JSONObject c = chapters.getJSONObject(i);

                chapterIdAndNames.put(c.getString("oid"), c.getString("name"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chapterIdAndNames;
    }

    /**
     * Creates missing parent directories first, since FileOutputStream cannot create them. Errors
     * are only printed, and an exception after opening leaves the file possibly partial.
     */
    public static void writeToFile(File file, String content) {
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Closing in finally releases the file even when write throws; a null content makes
            // write throw, and that is caught below.
            BufferedWriter bw = newFileWriter(file);
            try {
                bw.write(content);
            } finally {
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes fileName plus ".temp" and then renames it to fileName. If writing throws, only the
     * temp file is touched and the final name is left as it was.
     */
    public static void writeToCacheFile(String fileName, String content) {
        try {
            File file = new File(ENV.CACHE_DIR, fileName + TEMP_SUFFIX);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            BufferedWriter bw = newFileWriter(file);
            try {
                bw.write(content);
            } finally {
                bw.close();
            }
            file.renameTo(new File(ENV.CACHE_DIR, fileName));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same UTF-8 encoding as readFile, so non-ASCII titles read back unchanged.
     */
    private static BufferedWriter newFileWriter(File file) throws UnsupportedEncodingException, FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF_8));
    }

    /**
     * readLine drops line terminators, so JSON stored over several lines is joined into one
     * string. On an I/O error, the text read so far stays in result.
     */
    private static void readFile(File chapters, StringBuilder result) {

        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(new FileInputStream(chapters), UTF_8));

            while (true) {
                String line = bReader.readLine();
                if (line == null) {
                    break;
                }
                result.append(line);
            }
            bReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * For each book, deletes the listed chapter folders first, so the emptiness check below sees
     * the book folder after those removals.
     */
    public static void deleteDownloadFiles(Map<String, List<String>> bookAndChapterIds) {

        Iterator<Map.Entry<String, List<String>>> iterator = bookAndChapterIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String bookId = entry.getKey();

            deleteChapters(bookId, entry.getValue());

            // 空的book folder
            File bookFloder = new File(ENV.DOWNLOAD_DIR + "/" + bookId);
            File[] list = bookFloder.listFiles(ONLY_DIRS_FILE_FILTER);
            // A null listing means the folder is missing or unreadable, so nothing more is done. A
            // zero-length listing means no chapter folders remain, and the book-level files are
            // removed with the folder.
            if (list != null && list.length == 0) {
                deleteAllFileAndFloder(bookFloder);
            }

        }

    }

    private static void deleteChapters(String bookId, List<String> chapterIds) {
        for (String chapterId : chapterIds) {
            File chapterFloder = new File(ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId);
            deleteAllFileAndFloder(chapterFloder);
        }
    }

    /**
     * Removes only the direct children before the folder itself, which matches the flat chapter
     * layout; book folders only reach here once they have no subfolders.
     */
    private static void deleteAllFileAndFloder(File floder) {
        if (floder.exists()) {
            File[] pages = floder.listFiles();
            if (pages != null) {
                for (File page : pages) {
                    page.delete();
                }
            }

            floder.delete();
        }
    }

}
