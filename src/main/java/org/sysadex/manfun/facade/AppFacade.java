/*
 * Single entry point the UI uses for book lists, genres, chapters, pages and images. Data requests
 * go to a BookService, and the last book list and genre list are kept in memory. The book list
 * grows page by page: a later page is fetched and appended to the same collection, while an
 * earlier or equal page is served from memory until clearBooks drops it. Image downloads are
 * tracked by URL in a static list guarded by its own monitor, so lookups can skip or share work
 * already in progress, and the CacheManager is checked before a download starts.
 */
package org.sysadex.manfun.facade;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.image.ImageContainer;
import org.sysadex.core.image.ImageDownloader;
import org.sysadex.core.image.ImageDownloaderOnly;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.domain.Page;
import org.sysadex.manfun.exception.NotFoundDataException;
import org.sysadex.manfun.exception.ParseFailtureException;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.service.BookService;
import org.sysadex.manfun.service.ManfunService;
import org.sysadex.manfun.storage.CacheManager;

/**
 * 
 * Facade of ManFun.
 * 
 * Wraps the book service, the cached book list and the image download tasks.
 *
 */
public class AppFacade {

	/**
	 * Created lazily by getInstance with a ManfunService; the public constructor lets another
	 * BookService be passed in instead.
	 */
	private static AppFacade instance;

	private BookService service;
	// some thing of data cache
	private BookCollection books;
	/**
	 * Kept after the first non-empty result; an empty list is fetched again on the next call.
	 */
	private List<GenreAndCategorys> genreAndCategorys;

	/**
	 * Static, so it is shared by every AppFacade instance; each access below synchronizes on the
	 * list itself.
	 */
	private static List<String> imageTaskList = new ArrayList<String>();

	public static AppFacade getInstance() {
		if (instance == null) {
			instance = new AppFacade(new ManfunService());
		}
		return instance;
	}
	
	public void clearDownloadList(){
		synchronized (imageTaskList) {
			imageTaskList.clear();	
		}
	}

	public boolean isImageDownloadTaskCompleted( String imageId) {
		synchronized (imageTaskList) {
			return !imageTaskList.contains(imageId);
		}
	}

	/**
	 * Returns true only for the caller that registered the URL, so a false result means another
	 * task already owns that download.
	 */
	public boolean addImageDownloadTask( String imageId) {
		synchronized (imageTaskList) {
			boolean result = false;
			// only add the image if no other task is already downloading it
			if (!imageTaskList.contains(imageId)) {								
				imageTaskList.add(imageId);		
				result=true;				
			}			
			return result;
		}
	}

	public void removeImageDownloadTask(String imageId) {
		synchronized (imageTaskList) {
			imageTaskList.remove(imageId);
		}
	}

	public boolean isImageDownloading( String imageId) {
		synchronized (imageTaskList) {
			return imageTaskList.contains(imageId);
		}
	}

	public AppFacade(BookService service) {
		this.service = service;

	}

	/**
	 * Never returns null: on first call it creates an empty collection without contacting the
	 * service.
	 */
	public BookCollection listBooks() {
		if (books == null){
			books = new BookCollection();
		}
		return books;
	}

	/**
	 * Picks one mode in priority order: a non-null key searches and ignores page and category,
	 * else a non-null category pages within it, else plain paging.
	 */
	public BookCollection listBooks(ListBookParams params) throws NotFoundDataException, ParseFailtureException {

		if(params.key !=null){
			return search(params.key);
		}else if(params.category!=null){
			return listBooksByCategory(params.category, params.page);
		}else {
			return listBooksByPage(params.page);
		}

	}

	public BookCollection listBooksByPage(int page) throws NotFoundDataException, ParseFailtureException {

		// Fetches only when nothing is cached or the page is past the last one loaded; e.g. with
		// currPage 2, page 3 fetches and appends, while page 1 or 2 returns the cached list
		// unchanged.
		if (books == null || books.size() == 0 || page > books.getCurrPage()) {
			// load from the service
			BookCollection bs = service.listBooks(page);

			if (books == null) {				
				books = bs;				
			} else {
				for(Book book : bs){
					books.add(book);
				}
			}
			// Marks the list as uncategorised; an empty fetched page sets hasMoreData false so
			// callers can stop paging.
			books.setCurrPage(page);
			books.setCategory(null);			
			books.setHasMoreData(bs.size()>0);			
		}

		return books;
	}

	public BookCollection listBooksByCategory(String category, int page) throws NotFoundDataException, ParseFailtureException {		

		// Same rule as listBooksByPage, but the result is tagged with this category in the one
		// shared collection.
		if (books == null || books.size() == 0 || page > books.getCurrPage()) {
			// load from the service
			BookCollection bs = service.listBooksByCategory(category, page);			

			if (books == null) {				
				books = bs;				
			} else {				
				for(Book book : bs){
					books.add(book);
				}
			}
			books.setCurrPage(page);
			books.setCategory(category);			
			books.setHasMoreData(bs.size()>0);			
		}

		return books;
	}
	
	/**
	 * Always asks the service and leaves the cached book list untouched.
	 */
	public BookCollection search(String key) throws NotFoundDataException, ParseFailtureException{
		return service.searchBooks(key);
	}

	public void clearBooks() {
		books = null;
	}

	public List<GenreAndCategorys> listGenreAndCategorys() throws ParseFailtureException {
		if (genreAndCategorys == null ||  genreAndCategorys.isEmpty()) {
			genreAndCategorys = service.listGenreAndCategorys();
		}
		return genreAndCategorys;
	}

	public void loadChapters(Book book, boolean fromDownload) {
		service.loadChapters(book, fromDownload);
	}
	
	public void loadPages(Chapter chapter){
		service.loadPages(chapter);
	}	

	public void lookupImage(ImageContainer container, Page page) {
		String imageUrl = page.getUrl();
		// A URL already in flight skips the cache check and starts a downloader at once; otherwise
		// a cached bitmap is shown directly and a download starts only on a miss.
		if (getInstance().isImageDownloading(imageUrl)) {
			// image is being downloaded by another task
			new ImageDownloader(container, imageUrl, page.getLink(), page.getChapter().getLink()).executeFl();
		} else {
			// firstly,look up from cache directory
			Bitmap bitmap = CacheManager.getInstance().lookupCacheAndDownload(page.getChapter().getBook().getId() ,page.getChapter().getChapterId(),imageUrl);
			if (bitmap != null) {
				container.setupImage(bitmap);
			} else {
				// download
				new ImageDownloader(container, imageUrl, page.getLink(), page.getChapter().getLink()).executeFl();
			}
		}
	}
	
	/**
	 * Tries three sources in order: a file already in the download directory counts as success,
	 * then a cached copy is copied there, and only then HTTP is tried up to three times, stopping
	 * at the first success.
	 */
	public boolean downLoadImage(String fileId ,String chapterId, String urlString ,List<String> refererUrlList, String chapterLink){
		boolean downLoadSuccess = false;
		if(CacheManager.getInstance().checkFileExistBeforeDownload(fileId, chapterId, urlString)){
			downLoadSuccess = true;
		}else{
			if(CacheManager.getInstance().existsCache(urlString)){
				downLoadSuccess = CacheManager.getInstance().copyCacheImageToDownloadDir(fileId, chapterId, urlString);
			}else{
				// Example: fail, fail, succeed returns true after three calls; three failures
				// return false.
				int downloadTime = 3;
				// down 3 times if not download successfully
				while(!downLoadSuccess && downloadTime > 0){
					downLoadSuccess = HttpHelper.downloadImage(fileId, chapterId, urlString ,refererUrlList, chapterLink);
					downloadTime --;
				}	
			}
		}	
		return downLoadSuccess;
	}
	
	
	public void lookupImageCover(ImageContainer container, String urlString) {
		// firstly,look up from cache directory
		if (urlString != null) {
			Bitmap bitmap = CacheManager.getInstance().lookupCover(urlString);
			if (bitmap != null) {
				container.setupImage(bitmap);
			} else {
				// download
				new ImageDownloader(container, urlString).executeFl();
			}
		}
	}	

	/**
	 * Prefetches a page image with no container; a download starts only when the URL is neither in
	 * progress nor already cached.
	 */
	public void asyncLoadImage(String bookId, Chapter chapter,Page page){
		
		String imageUrl = page.getUrl();
		
		// image downloading in other task,do nothing
		if (!getInstance().isImageDownloading(imageUrl) && !CacheManager.getInstance().existsCacheAndDownload( bookId, chapter.getChapterId(),imageUrl)) {
			// download				
			new ImageDownloaderOnly(imageUrl, page.getLink(), chapter.getLink()).executeFl(new String[]{});						
		}
	}
	
	public void loadBook(Book book){
		service.loadBook(book);
	}
	
	/**
	 * True when no list was loaded, after clearBooks, or when the loaded list holds no books.
	 */
	public boolean isBooksEmpty(){
		return books == null || books.isEmpty();
	}

}
