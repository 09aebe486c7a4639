/*
 * Tracks the download of one chapter: its id, name, index, page progress, a checked flag, and a
 * status string that holds one of the four STATUS constants or null. The status drives the
 * is-predicates, the start and stop availability checks, and the drawable chosen by
 * getDownloadOperation. Equality and hashing use only chapterId.
 */
package org.sysadex.manfun.domain;

import org.sysadex.manfun.R;

public class ChapterDownloaded {
	public static final String STATUS_WAITTING = "等待下载";
	public static final String STATUS_STOP = "已暂停";
	public static final String STATUS_DOWNLOADING = "正在下载";
	public static final String STATUS_DOWNLOADED = "已下载";
	
	/**
	 * Defaults to false.
	 */
	private boolean checked;
	/**
	 * Stays null when the object is built with the no-argument constructor, so getChapterIndex can
	 * return null.
	 */
	private Integer chapterIndex;
	private String chapterId;
	private String chapterName;
	private int downloadedPageCount = 0;
	private int totalPageCount = 0;
	/**
	 * Null until it is set; getDownloadStatus reports null as an empty string, while the
	 * predicates compare against the raw field.
	 */
	private String downloadStatus;

	public ChapterDownloaded(){}
	public ChapterDownloaded(String chapterId,String chapterName,int downloadedPageCount,int totalPageCount,int chapterIndex){
		this.chapterId = chapterId;
		this.chapterName = chapterName;
		this.downloadedPageCount = downloadedPageCount;
		this.totalPageCount = totalPageCount;
		this.chapterIndex = chapterIndex;
	}

	public Integer getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(Integer chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getDownloadStatus() {
		return downloadStatus == null ? "" : downloadStatus;
	}

	public void setDownloadStatus(String downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	/**
	 * 章节是否下载完毕
	 */
	public boolean isDownloadCompleted() {
		// A chapter with zero downloaded pages is never complete, even when the total is also
		// zero; 12 of 12 is complete, and 11 of 12 is not.
		if (downloadedPageCount == 0) {
			return false;
		}
		if (totalPageCount == downloadedPageCount) {
			return true;
		}
		return false;
	}

	public int getTotalPageCount() {
		return totalPageCount;
	}

	public void setTotalPageCount(int totalPageCount) {
		this.totalPageCount = totalPageCount;
	}

	public int getDownloadedPageCount() {
		return downloadedPageCount;
	}

	public void setDownloadedPageCount(int downloadedPageCount) {
		this.downloadedPageCount = downloadedPageCount;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	@Override
	public int hashCode() {
		// chapterId must be non-null here, or hashing throws.
		return 629 + chapterId.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ChapterDownloaded)) {
			return false;
		}
		ChapterDownloaded other = (ChapterDownloaded) o;
		// Two chapters whose ids are both null are never equal.
		if (other.chapterId != null && other.chapterId.equals(chapterId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Picks an icon by checking the status in this order: downloaded gives the downloaded icon,
	 * downloading gives the stop icon, waiting gives the waiting icon, and stopped gives the start
	 * icon. A null or unknown status falls through to the start icon, the same as stopped.
	 */
	public int getDownloadOperation(){
		int res = R.drawable.start;
		if(isDownloaded()){
			res = R.drawable.downloaded;
		}else if(isDownloading()){
			res = R.drawable.stop;
		}else if(isWaitting()){
			res = R.drawable.waitting;
		}else if(isStop()){
			res = R.drawable.start;
		}
		return res;
	}
	
	/**
	 * 是否已下载
	 */
	public boolean isDownloaded(){
		return STATUS_DOWNLOADED.equals(downloadStatus);
	}
	/**
	 * 是否等待下载
	 */
	public boolean isWaitting(){
		return STATUS_WAITTING.equals(downloadStatus);
	}
	/**
	 * 是否暂停状态
	 */
	public boolean isStop(){
		return STATUS_STOP.equals(downloadStatus);
	}
	/**
	 * 是否正在下载
	 */
	public boolean isDownloading(){
		return STATUS_DOWNLOADING.equals(downloadStatus);
	}
	
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	/**
	 * 是否可以开始下载
	 */
	public boolean isStartAvailable(){
		// Only a stopped chapter can be started; a chapter with a null or downloaded status
		// cannot.
		return this.isStop();
	}
	
	/**
	 * 是否可以暂停下载
	 */
	public boolean isStopAvailable(){
		// A chapter can be paused only while it is waiting or downloading.
		return this.isWaitting() || this.isDownloading();
	}
}
