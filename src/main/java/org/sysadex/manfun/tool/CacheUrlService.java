/*
 * Returns a server response as text, reading a locally cached copy when it is fresh enough and
 * otherwise fetching it with HttpHelper.get and storing it through LocalManager. Freshness
 * compares the cache file's last-modified time against a lifetime of 24 hours for listing-style
 * URLs and 1 hour for all others.
 */
package org.sysadex.manfun.tool;

import java.io.File;
import java.util.Calendar;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.service.LocalManager;

public class CacheUrlService {

    private static final String EMPTY_STRING = "";
    private static final int ONE_HOUR = 1;
    private static final int HOUR_MILLISECOND = 60 * 60 * 1000;
    private static final int TWENTY_FOUR_HOUR = 24;

    /**
     * 获取服务器数据，如果数据存在本地，优先从本地获取；否则从服务器添加新的数据到本地
     * 
     * @param url
     * @return
     */
    public static String getUrlFromCacheFirst(String url) {
        boolean hasUrlInCache = false;

        // The cache file name is the URL's hashCode in decimal, so it may start with a minus sign.
        String fileName = url.hashCode() + "";
        File cacheFile = new File(ENV.CACHE_DIR, fileName);

        String content = EMPTY_STRING;
        if (cacheFile.exists() && fileIsValidate(cacheFile, getFileLiveTime(url))) {
            hasUrlInCache = true;
        }

        if (hasUrlInCache) {
            content = loadCacheFile(cacheFile);
        } else {
            cacheFile.deleteOnExit();
            content = HttpHelper.get(url);
            // A null or empty download is returned as is and never written, so the next call goes
            // to the server again.
            if (content != null && content.length() > 0) {
                LocalManager.writeToCacheFile(fileName, content);
            }
        }
        return content;
    }

    private static int getFileLiveTime(String url) {
        if (url.contains("/books/letter") || url.contains("/books/category")
                || url.contains("/pages") || url.contains("/category")
                || url.contains("/genreAndCategorys")) {
            return TWENTY_FOUR_HOUR;
        }
        return ONE_HOUR;
    }

    private static String loadCacheFile(File cacheFile) {
        return LocalManager.readFile(cacheFile);
    }

    private static boolean fileIsValidate(File cacheFile, int liveTime) {
        Calendar curCal = Calendar.getInstance();
        long diff = curCal.getTimeInMillis() - cacheFile.lastModified();
        // Example: with the 24-hour lifetime the limit is 3,600,000 × 24 = 86,400,000 ms, so a
        // file modified 25 hours ago fails and is fetched again.
        if (diff > HOUR_MILLISECOND * liveTime) {
            return false;
        }
        return true;

    }
}
