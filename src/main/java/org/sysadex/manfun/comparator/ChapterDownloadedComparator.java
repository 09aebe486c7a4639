/*
 * Orders downloaded chapters by chapter index, highest first, through one lazily created shared
 * instance.
 */
package org.sysadex.manfun.comparator;

import java.util.Comparator;

import org.sysadex.manfun.domain.ChapterDownloaded;

public class ChapterDownloadedComparator implements Comparator<ChapterDownloaded>{
	private static ChapterDownloadedComparator comparator;
	
	private ChapterDownloadedComparator(){}
	
	@Override
	public int compare(ChapterDownloaded object1, ChapterDownloaded object2) {
		// The arguments are swapped to reverse the order: indexes 5 and 2 put 5 first.
		return object2.getChapterIndex().compareTo(object1.getChapterIndex());
	}
	
	public static ChapterDownloadedComparator getInstance(){
		if(comparator==null){
			comparator = new ChapterDownloadedComparator();
		}
		return comparator;
	}

}
