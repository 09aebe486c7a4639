package org.sysadex.manfun.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

public class FileUtils {

	public static boolean fileExist(File file) {
		return file != null && file.exists();
	}

	/**
	 * Bytes of a file, or of every file below a folder.
	 */
	public static long getFileSize(File file) {
		if (file.isDirectory()) {
			long size = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					size += getFileSize(child);
				}
			}
			return size;
		}
		return file.length();
	}

	/**
	 * Free bytes on the volume holding the folder.
	 */
	public static long folderAvailableSize(String path) {
		StatFs stat = new StatFs(path);
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	public static class OnlyDirsFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

	/**
	 * Newest first.
	 */
	public static class CompratorByLastModifiedDesc implements Comparator<File> {
		public int compare(File file1, File file2) {
			long last1 = file1.lastModified();
			long last2 = file2.lastModified();
			return last1 < last2 ? 1 : (last1 > last2 ? -1 : 0);
		}
	}
}
