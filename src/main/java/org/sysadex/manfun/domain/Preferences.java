/*
 * Holds the data version from the preferences table; a new instance starts at 0, and make reads
 * DATA_VERSION from the cursor's current row.
 */
package org.sysadex.manfun.domain;

import android.database.Cursor;

public class Preferences {
	
	private long dataVersion = 0;

	public static final String TABLE_NAME = "preferences";
	
	public static final String DATA_VERSION = "dataVersion";
	
	
	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}

	public long getDataVersion() {
		return this.dataVersion;
		
	}
	
	public static Preferences make(Cursor cursor) {
		Preferences result = new Preferences();
		result.setDataVersion(cursor.getLong(cursor.getColumnIndex(DATA_VERSION)));
		return result;
	}

}
