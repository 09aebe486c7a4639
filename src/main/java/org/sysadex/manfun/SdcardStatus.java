package org.sysadex.manfun;

import android.os.Environment;

public class SdcardStatus {

	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
