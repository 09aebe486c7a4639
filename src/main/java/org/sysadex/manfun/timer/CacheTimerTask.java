package org.sysadex.manfun.timer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimerTask;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.utils.FileUtils;

/**
 * 清除缓存页面
 */
public class CacheTimerTask extends TimerTask {

	/**
	 * 20 MB cap for internal storage, against 100 MB on the SD card.
	 */
	private static final long SYS_MAX_FILE_SIZE = 20 * 1024 * 1024;
	private static final long MAX_FILE_SIZE = 100 * 1024 * 1024;
	private static final String PAGE_SUFFIX = ".page";

	@Override
	public void run() {
		try {

			File[] files = ENV.CACHE_DIR.listFiles(fileNameFilter());
			// Oldest first, the reverse of the newest-first comparator, so the oldest pages are
			// deleted first.
			Arrays.sort(files, Collections.reverseOrder(new FileUtils.CompratorByLastModifiedDesc()));
			// obtain the total size of the page file
			long fileSize = 0;
			for (File file : files) {
				fileSize += file.length();
			}

			long cacheSize;
			// Only a path containing "/sdcard" gets the larger limit; other external mount paths
			// fall back to 20 MB.
			if (ENV.CACHE_DIR.getAbsolutePath().contains("/sdcard")) {
				cacheSize = MAX_FILE_SIZE;
			} else {
				cacheSize = SYS_MAX_FILE_SIZE;
			}

			// delete files in sorted order while the total size is larger
			// than the cache limit
			for (File file : files) {
				// Walks the whole array but stops deleting once the total drops to the limit. A
				// failed delete still lowers the count. A null listing from a missing directory
				// throws and is swallowed.
				if (fileSize > cacheSize) {
					fileSize -= file.length();
					file.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	private FilenameFilter fileNameFilter() {

		return new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(PAGE_SUFFIX)) {
					return true;
				}
				return false;
			}
		};
	}
}
