/*
 * Base frame for screens showing a pageable list of books; it is both the BookListAdapter's data
 * source and the list's item-click listener. Subclasses call initBookLoaderHandler and post
 * messages whose arg1 picks the action. LOAD_BOOKS swaps in the new collection, refreshes the
 * adapter and ends the list's loading state, while PROGRESS_UPDATE shows the retry footer.
 */
package org.sysadex.manfun.frame;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.sysadex.manfun.R;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.tool.ActivityUtils;
import org.sysadex.manfun.ui.BookListAdapter;
import org.sysadex.manfun.ui.PageableListView;

public abstract class AbsListBooksFrame extends FrameBase
		implements BookListAdapter.AdapterDelegate, AdapterView.OnItemClickListener {

	/**
	 * Matched against Message.arg1, not what, in the handler built by initBookLoaderHandler.
	 */
	public final static int PROGRESS_UPDATE = 1;
	public final static int LOAD_BOOKS = 2;

	
	private BookCollection books;
	private PageableListView listView;
	private BaseAdapter adapter;


	protected Handler bookLoaderHandler;
	
	protected void setupListView(PageableListView listView){
		this.listView = listView;
		this.listView.setOnItemClickListener(this);
		reset();
	}

	protected void initBookLoaderHandler() {
		// create bookloader handler 
		bookLoaderHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case PROGRESS_UPDATE:
					progressUpdate((Integer) msg.obj);
					break;
				case LOAD_BOOKS:
					booksLoaded((BookCollection) msg.obj);
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Drops the current books and installs a fresh adapter, so the list reports zero rows until
	 * booksLoaded supplies data.
	 */
	protected void reset(){
		books = null;
		adapter = new BookListAdapter(getContext(), this);
		// the empty header is added only once, before the first adapter is set
		if(listView.getAdapter()==null){
			listView.addHeaderView(new LinearLayout(getContext()));
		}
		listView.setAdapter(adapter);
		listView.reset();
	}

	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
	}
	
	@Override
	public void render(TextView captionLabel, TextView authorLabel,
			TextView detailLabel, ImageView newCoverIcon,
			int position) {
		if(books !=null){
			Book book = books.get(position);
			captionLabel.setText(book.getTitle());
			authorLabel.setText(getString(R.string.author) + ":" + book.getAuthor());		
			detailLabel.setText(book.getLastUpdate() + " " + book.getCategoriesString());
		}
	}

	@Override
	public void render(LinearLayout showContextMenu, View item) {
		
	}
	
	@Override
	public String getCoverUrl(int position) {
		// Returns an empty string when no books are loaded or the position is greater than the
		// list size.
		return books!=null?  (books.size()>=position? books.get(position).getCoverUrl() : "") : "";
	}

	public void progressUpdate(int status) {
		listView.showRetryFooter();
	}

	/**
	 * A null argument keeps the previous books but still refreshes the view and ends loading.
	 */
	public void booksLoaded(BookCollection books) {
		if (books != null) {
			this.books = books;
		}
		notifyDataSetChanged();
        listView.loadCompleted();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (books != null && position <= books.size()) {
			ActivityUtils.toListChaptersActivity(getContext(), books.get(position - 1));			
		}
	}
	
	public BookCollection getBooks() {
		return books;
	}
	
	
	protected void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}

}
