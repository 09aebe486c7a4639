/*
 * Maps string keys to image files named by key.hashCode() plus ".page", in a cache directory, a
 * cover directory or a per-book, per-chapter download directory. Keys containing "cover" go to the
 * cover directory. Writes first go to a name with ".temp" and are renamed by stripping ".temp"
 * once the stream has been fully written and closed, so a ".page" file exists only after a
 * complete write. Lookup methods decode those files into Bitmaps, and the APK variant of the
 * writer reports cumulative bytes to a Handler. One instance is created lazily and shared.
 */
package org.sysadex.manfun.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.ENV;
import org.sysadex.manfun.service.UpdateService;
import org.sysadex.manfun.utils.FileUtils;

public class CacheManager {

    /**
     * Starts with a slash so it can be appended directly to a directory path string.
     */
    public final static String FILENAME = "/manfun";
    public final static String APK = ".apk";
    public final static String APK_TEMP = ".apk.temp";
    
    private final static String IMAGE_TYPE = ".page";
    private final static String IMAGE_TYPE_TEMP = ".page.temp";
    /**
     * Stripping this from a temp name gives the final one: ".page.temp" becomes ".page" and
     * ".apk.temp" becomes ".apk". replace removes each occurrence in the whole absolute path.
     */
    private final static String TEMP = ".temp";

    private static CacheManager instance;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public void store(String key, BufferedInputStream inBmp) {

        // Check if the image already exists !!!
        if (inBmp != null && !existsCacheAndCover(key)) {
            File dir;
            if (key.contains("cover")) {
                dir = ENV.COVER_DIR;
            } else {
                dir = ENV.CACHE_DIR;
            }
            File temp = new File(dir, key.hashCode() + IMAGE_TYPE_TEMP);
            try {
                temp.createNewFile();
                storeFile(inBmp, temp);
            } catch (IOException e) {
                // deleteOnExit only schedules deletion for VM shutdown, so a partial temp file
                // stays on disk until then.
                temp.deleteOnExit();
                Logger.e(e);
            }
        }
    }
    
    /**
     * Same routing and temp-then-rename flow as the stream version, but writes the whole array at
     * once.
     */
    public void store(String key, byte[] inBmp) {

        // Check if the image already exists !!!
        if (inBmp != null && !existsCacheAndCover(key)) {
            File dir;
            if (key.contains("cover")) {
                dir = ENV.COVER_DIR;
            } else {
                dir = ENV.CACHE_DIR;
            }
            File temp = new File(dir, key.hashCode() + IMAGE_TYPE_TEMP);
            try {
                temp.createNewFile();
                storeFile(inBmp, temp);
            } catch (IOException e) {
                temp.deleteOnExit();
                Logger.e(e);
            }
        }
    }
    
    public File getCachePath(String key) {
        return new File(ENV.CACHE_DIR, key.hashCode() + IMAGE_TYPE);
    }
    
    public File getDownloadPath(String bookId, String chapterId, String key) {
        
        String imgName = key.hashCode() + IMAGE_TYPE;
        String path = ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId;
        return new File(path, imgName);
    }
    
    public File getDownloadTempPath(String bookId, String chapterId, String key) {
        
        String imgName = key.hashCode() + IMAGE_TYPE_TEMP;
        String path = ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId;
        return new File(path, imgName);
    }
    
    public File getCoverPath(String key) {
        return new File(ENV.COVER_DIR, key.hashCode() + IMAGE_TYPE);
    }

    /**
     * Prefers the cache copy. Otherwise it returns the download path even if that file does not
     * exist, which existsCacheAndDownload then checks.
     */
    public File getCacheAndDownload(String bookId, String chapterId, String key) {
        
        File cacheCover;
        
        String imgName = key.hashCode() + IMAGE_TYPE;
        
        File downloadDir = new File(ENV.CACHE_DIR, imgName);
        if (FileUtils.fileExist(downloadDir)) {
            cacheCover = downloadDir;
        } else {
            String path = ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId;
            cacheCover = new File(path, imgName);
        }
        return cacheCover;
    }

    public Bitmap lookupCache(String key) {

        Bitmap bmp = null;
        if (existsCache(key)) {
            try {
                // decodeFile returns null for an undecodable file, and that null is returned as
                // is.
                bmp = BitmapFactory.decodeFile(getCachePath(key).getAbsolutePath());
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the cached file is scheduled for deletion at VM exit, and
                // null is returned.
                getCachePath(key).deleteOnExit();
                Logger.e(e);
            }
        }
        return bmp;
    }

    public Bitmap lookupCover(String key) {

        Bitmap bmp = null;
        if (existsCover(key)) {
            try {
                bmp = BitmapFactory.decodeFile(getCoverPath(key).getAbsolutePath());
            } catch (OutOfMemoryError e) {
                // Unlike lookupCache, a cover that exhausts memory is kept.
                Logger.e(e);
            }
        }
        return bmp;
    }

    public Bitmap lookupCacheAndDownload(String bookId, String chapterId, String key) {

        Bitmap bmp = null;
        if (existsCacheAndDownload(bookId, chapterId, key)) {
            try {
                String imgPath = getCacheAndDownload(bookId, chapterId, key).getAbsolutePath();
                bmp = BitmapFactory.decodeFile(imgPath);
                // An undecodable file is deleted at once, whether it came from the cache or the
                // download directory, so a later call does not try it again.
                if(bmp == null){
                    new File(imgPath).delete();
                }
            } catch (OutOfMemoryError e) {
                Logger.e(e);
            }
        }
        return bmp;
    }
    
    public boolean existsCache(String key) {
        return FileUtils.fileExist(getCachePath(key));
    }
    
    public boolean existsDownload(String bookId, String chapterId, String key) {
        return FileUtils.fileExist(getDownloadPath(bookId, chapterId, key));
    }
    
    /**
     * Besides checking, this creates the chapter directory when it is missing and reports false,
     * so later writes into it can open their files.
     */
    public boolean checkFileExistBeforeDownload(String bookId, String chapterId, String key) {
        boolean exist = true;
        File downloadDir = getDownloadPath(bookId, chapterId, key);
        if(!downloadDir.getParentFile().exists()){
            downloadDir.getParentFile().mkdirs();
            exist = false;
        }else{
            exist = FileUtils.fileExist(downloadDir);
        }

        return exist;
    }

    public boolean existsCover(String key) {
        return FileUtils.fileExist(getCoverPath(key));
    }
    
    public boolean existsCacheAndDownload(String bookId, String chapterId, String key) {
        return FileUtils.fileExist(getCacheAndDownload(bookId, chapterId, key));
    }
    
    public boolean existsCacheAndCover(String key) {
        File imgFile;
        String imgName = key.hashCode() + IMAGE_TYPE;
        // Uses the same "cover" routing as store, so store can skip keys already saved.
        if (key.contains("cover")) {
            imgFile = new File(ENV.COVER_DIR, imgName);
        } else {
            imgFile = new File(ENV.CACHE_DIR, imgName);
        }

        return FileUtils.fileExist(imgFile);
    }
    
    public void storeApkFile(InputStream inBmp, WeakReference<Handler> handlerRef) throws IOException {
        if(inBmp != null) {
            // The name becomes ENV.MANFUN_DIR/manfun.apk after the rename, which is the file
            // UpdateService opens with the installer.
            File apkFileTemp = new File(ENV.MANFUN_DIR + FILENAME + APK_TEMP);
            apkFileTemp.deleteOnExit();
            storeFile(inBmp, apkFileTemp, handlerRef);
        }
    }
    
    /**
     * Stores the image in the chapter's download directory.
     * 
     * @throws IOException
     */
    public void storeInDownloadDir(String bookId, String chapterId, String key,
            BufferedInputStream inBmp) throws IOException {
        
        // The chapter directory is not created here; FileOutputStream throws FileNotFoundException
        // if it is missing, and checkFileExistBeforeDownload creates it.
        if(inBmp != null) {
            String imgName = key.hashCode() + IMAGE_TYPE_TEMP;
            String path = ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId;
            File imgFile = new File(path, imgName);
            imgFile.deleteOnExit();
            storeFile(inBmp, imgFile);
        }
    }
    
    /**
     * Stores the image in the chapter's download directory.
     * 
     * @throws IOException
     */
    public void storeInDownloadDir(String bookId, String chapterId, String key,
            byte[] inBmp) throws IOException {
        
        if(inBmp != null) {
            String imgName = key.hashCode() + IMAGE_TYPE_TEMP;
            String path = ENV.DOWNLOAD_DIR + "/" + bookId + "/" + chapterId;
            File imgFile = new File(path, imgName);
            imgFile.deleteOnExit();
            storeFile(inBmp, imgFile);
        }
    }
    
    private void storeFile(InputStream inBmp, File temp, WeakReference<Handler> handlerRef)
            throws FileNotFoundException, IOException {
        // Sends one DOWNLOADING message per read. For example, reads of 1024, 1024 and 500 bytes
        // post 1024, 2048 and 2548.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            byte buffer[] = new byte[1024];
            int count;
            int totalsize = 0;
            while ((count = inBmp.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                totalsize += count;
                updateDownloadingProgress(handlerRef, totalsize);
            }
            out.flush();
        } finally {
            out.close();
        }
        // Reached only when writing and closing succeed, because any IOException propagates past
        // it and leaves the ".temp" file in place.
        temp.renameTo(new File(temp.getAbsolutePath().replace(TEMP, "")));
    }

    /**
     * The weak reference keeps the Handler collectable; a null or cleared reference means no
     * message is sent.
     */
    private void updateDownloadingProgress(WeakReference<Handler> handlerRef, int totalsize) {
        if (handlerRef != null) {
            Handler mDownHandler = handlerRef.get();
            if (mDownHandler != null) {
                Message msg = new Message();
                msg.what = UpdateService.DOWNLOADING;
                msg.arg1 = totalsize;
                mDownHandler.sendMessage(msg);
            }
        }
    }

    private void storeFile(InputStream inBmp, File temp) throws FileNotFoundException, IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            byte buffer[] = new byte[1024];
            int count;
            while ((count = inBmp.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            out.close();
        }
        temp.renameTo(new File(temp.getAbsolutePath().replace(TEMP, "")));
    }
    
    private void storeFile(byte[] inBmp, File temp) throws FileNotFoundException, IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            out.write(inBmp, 0, inBmp.length);
            out.flush();
        } finally {
            out.close();
        }
        temp.renameTo(new File(temp.getAbsolutePath().replace(TEMP, "")));
    }
    
    /**
     * Copies to the chapter's ".temp" name; copyFile then renames it to the final ".page" name.
     */
    public boolean copyCacheImageToDownloadDir(String bookId, String chapterId, String imgUrl)
    {
        File src = getCachePath(imgUrl);
        File des = getDownloadTempPath(bookId, chapterId, imgUrl);
        
        return copyFile(src, des);
    
    }
    
    /**
     * Returns true only when both streams copy and close without IOException. A missing source
     * throws FileNotFoundException, which is an IOException, so the result is false.
     */
    public boolean copyFile(File src, File des) {
        boolean result = false;
        try {
            FileInputStream in = new FileInputStream(src);
            try {
                FileOutputStream out = new FileOutputStream(des);
                try {
                    byte buf[] = new byte[1024];
                    int count = 0;
                    while ((count = in.read(buf)) > 0) {
                        out.write(buf, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            des.renameTo(new File(des.getAbsolutePath().replace(TEMP, "")));
            result = true;
        } catch (IOException e) {
        }
        return result;

    }
}
