/*
 * Finds a writable secondary storage mount listed in vold.fstab under the system root directory.
 * getExternalPath triggers a one-time read that caches the third space-separated field of each
 * line starting with dev_mount, then returns the first cached path that is not the primary
 * external storage and can be written. getInstance hands out one lazily created shared instance.
 */
package org.sysadex.manfun.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Dev_MountInfo {

	public final String HEAD = "dev_mount";

	private final int NPATH = 2;

	private final File VOLD_FSTAB = new File(Environment.getRootDirectory()
			.getAbsoluteFile()
			+ File.separator
			+ "etc"
			+ File.separator
			+ "vold.fstab");

	private List<String> infos;

	private static Dev_MountInfo dev = null;

	public Dev_MountInfo() {

	}

	public static Dev_MountInfo getInstance() {
		if (dev == null)
			dev = new Dev_MountInfo();
		return dev;
	}

	private List<String> getExternalPaths() {
		// The list is assigned before reading, so a failed read leaves it empty and later calls
		// never retry.
		if (infos == null) {
			infos = new ArrayList<String>();
			try {
				initVoldFstabToCache();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return infos;

	}

	private void initVoldFstabToCache() throws IOException {
		BufferedReader br;
		br = new BufferedReader(new FileReader(VOLD_FSTAB));
		while (true) {
			String tmp = br.readLine();
			if (tmp == null)
				break;
			if (tmp.startsWith(HEAD)) {
				// For "dev_mount sdcard /mnt/sdcard auto", index 2 is "/mnt/sdcard".
				String sinfo[] = tmp.split(" ");
				infos.add(sinfo[NPATH]);
			}
		}
		br.close();
	}

	public String getExternalPath() {
		List<String> paths = getExternalPaths();

		for (String path : paths) {
			// skip the primary external storage, return the first other writable mount
			if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
				continue;
			File file = new File(path);
			if (file.canWrite())
				return path;
		}
		// Null when no listed path other than primary storage is writable, or nothing was read.
		return null;
	}

}
