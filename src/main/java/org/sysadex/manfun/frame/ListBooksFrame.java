/*
 * Shows a paged list of comics for one category, and a panel of category buttons that takes the
 * list's place when opened. On create it takes the current category from the facade and loads page
 * 1 through a BooksLoader built on bookLoaderHandler; booksLoaded then updates the caption.
 * Opening the panel fetches categories through CategroiesLoader, which reports back through
 * displayCategorys or showParseErrorMessage. Picking a button clears the stored books, resets the
 * list and loads page 1 of that category. Each new load cancels the loader before it.
 */
package org.sysadex.manfun.frame;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.sysadex.manfun.R;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.facade.ListBookParams;
import org.sysadex.manfun.net.BooksLoader;
import org.sysadex.manfun.net.CategroiesLoader;
import org.sysadex.manfun.ui.PageableListView;

/**
 * 漫画列表
 *
 */
public class ListBooksFrame extends AbsListBooksFrame implements
		PageableListView.OnPageableListViewListener {

	private LinearLayout body;

	private ListView categoryLayout;

	private LinearLayout bookList;

	private ProgressDialog progressDialog;

	private BooksLoader loader;

	private Button openCategoryButton;

	private String category = null;

	private Context context;

	private TextView categoryLabel;

	/**
	 * Categories are fetched only while the ListView has no child views, so later openings reuse
	 * the adapter already set. A failed fetch leaves the panel empty, and the next opening tries
	 * again.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {

			// 显示类别列表
			bookList.setVisibility(View.GONE);
			categoryLayout.setVisibility(View.VISIBLE);
			openCategoryButton.setVisibility(View.GONE);
			categoryLabel.setText(context.getString(R.string.category));

			if (categoryLayout.getChildCount() == 0) {
				// Kept in a field so that displayCategorys or showParseErrorMessage can dismiss it
				// when the loader reports back.
				progressDialog = ProgressDialog.show(context, null,
						getString(R.string.loading_categorys));
				new CategroiesLoader(ListBooksFrame.this).executeFl();
			}
		}
	};

	/**
	 * The button's label is used as the category value, so the text set in CategoryAdapter must be
	 * the exact category name the loader expects.
	 */
	View.OnClickListener categoryButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openCategoryButton.setVisibility(View.VISIBLE);
			showBookList();
			onCategorySelected((String) ((Button) v).getText());
		}
	};

	public void create(Context context) {
		this.context = context;
		super.create(context);
		body = (LinearLayout) inflateLayout(R.layout.listcomicsactivity);
		categoryLayout = (ListView) body.findViewById(R.id.categoryLayout);
		bookList = (LinearLayout) body.findViewById(R.id.bookList);
		openCategoryButton = (Button) body.findViewById(R.id.openCategoryButton);
		openCategoryButton.setOnClickListener(listener);
		categoryLabel = (TextView) body.findViewById(R.id.categoryLabel);

		// set up list view.
		PageableListView listView = (PageableListView) body
				.findViewById(R.id.bookListView);
		listView.setOnPageableListViewListener(this);
		setupListView(listView);

		// A null category means no category filter, and setCaption then shows the hot comics
		// label.
		category = AppFacade.getInstance().listBooks().getCategory();
		// This must run before loadBooks, which builds each BooksLoader with bookLoaderHandler.
		initBookLoaderHandler();

		loadBooks(1);
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A failed load gives null and leaves the panel empty.
	 */
	public void displayCategorys(List<GenreAndCategorys> genreAndCategorys) {
		dismissProgressDialog();
		if (genreAndCategorys != null) {
			categoryLayout.setAdapter(new CategoryAdapter(genreAndCategorys));
		}
	}

	/**
	 * Runs off the main thread, so the Toast is posted to the main looper and the loader's thread
	 * goes on to its end.
	 */
	public void showParseErrorMessage() {
		dismissProgressDialog();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, getString(R.string.parse_failture_error), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	private void showBookList() {
		categoryLayout.setVisibility(View.GONE);
		bookList.setVisibility(View.VISIBLE);
	}

	public void destroy() {
		super.destroy();
		dismissProgressDialog();
		progressDialog = null;
	}

	@Override
	public View makeView() {
		return body;
	}

	/**
	 * The caption follows the category loaded: the hot comics label when it is null, otherwise the
	 * category name.
	 */
	private void setCaption() {
		String caption = category;
		if (caption == null)
			caption = getString(R.string.hot_comic);
		categoryLabel.setText(caption);
	}

	@Override
	public void booksLoaded(BookCollection books) {
		super.booksLoaded(books);
		setCaption();
	}

	/**
	 * Builds one row per genre: a label made of GENRE_PRE plus the genre, then the genre's
	 * categories laid out as lines of up to LINE_BUTTON_COUNT buttons.
	 */
	class CategoryAdapter extends BaseAdapter {

		private static final int ZERO = 0;
		private static final int LINE_BUTTON_COUNT = 4;
		private static final String GENRE_PRE = "按";
		private LayoutInflater layoutInflater = null;
		private List<GenreAndCategorys> list;

		public CategoryAdapter(List<GenreAndCategorys> list) {
			this.layoutInflater = (LayoutInflater) ListBooksFrame.this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// convertView is ignored and a fresh row is inflated on each call, so button lines
			// added earlier never pile up on a reused view.
			View view = layoutInflater.inflate(R.layout.category_type, null);
			TextView genreTextView = (TextView) view
					.findViewById(R.id.category_genre);

			GenreAndCategorys genreAndCategorys = (GenreAndCategorys) this
					.getItem(position);

			genreTextView.setText(GENRE_PRE + genreAndCategorys.getGenre());
			
			LinearLayout categorys = (LinearLayout) view
					.findViewById(R.id.categorys);
			// Example with 10 categories: 10 % 4 = 2 left over, so there are 10 / 4 + 1 = 3 lines,
			// and the last line gets 2 buttons. With 8 categories, 0 are left over and 2 full
			// lines follow. With 0 categories no lines are added.
			int leftButtonCount = genreAndCategorys.getCategorys().size()
					% LINE_BUTTON_COUNT;
			int lineCount = genreAndCategorys.getCategorys().size()
					/ LINE_BUTTON_COUNT
					+ (leftButtonCount == ZERO ? ZERO : 1);

			// 间隔4列
			for (int line = 0; line < lineCount; line++) {
				LinearLayout categoryLine = (LinearLayout) layoutInflater
						.inflate(R.layout.category_line, null);

				int lineButtonCount = LINE_BUTTON_COUNT;
				// 最后一排
				if (line == lineCount - 1 && leftButtonCount != ZERO) {
					lineButtonCount = leftButtonCount;
				}

				for (int columnIndex = 0; columnIndex < lineButtonCount; columnIndex++) {

					// Assumes each category_line holds at least four containers, each with a
					// Button as its first child. Only filled slots are made visible, so unused
					// containers keep the visibility set in the layout.
					LinearLayout container = (LinearLayout) categoryLine
							.getChildAt(columnIndex);
					Button button = (Button) container.getChildAt(0);
					button.setText(genreAndCategorys.getCategorys().get(
							line * LINE_BUTTON_COUNT + columnIndex));
					button.setOnClickListener(categoryButtonClickListener);

					container.setVisibility(View.VISIBLE);
				}
				
				categorys.addView(categoryLine, line);
			}

			return view;
		}
	}

	/**
	 * Stored books and list state are cleared before loading, so page 1 of the new category
	 * replaces the old list rather than adding to it.
	 */
	public void onCategorySelected(String cate) {
		category = cate;
		
		resetData();

		loadBooks(ListBookParams.makeCategoryParams(category, 1));
	}

	private void resetData() {
		AppFacade.getInstance().clearBooks();
		reset();
	}

	@Override
	public boolean hasMoreData() {
		// Before any collection exists this reports more data, so the pager may still ask for a
		// page.
		BookCollection c = getBooks();
		return c == null ? true : c.hasMoreData();
	}

	@Override
	public void loadNextPage() {
		loadBooks(getNextPageIndex());
	}

	private void loadBooks(int page) {
		loadBooks(ListBookParams.makeCategoryParams(category, page));
	}

	/**
	 * Cancels the earlier loader before starting a new one, so a request for an old page or an old
	 * category is stopped before the new request starts.
	 */
	private void loadBooks(ListBookParams params) {
		if (loader != null)
			loader.cancel(true);

		loader = new BooksLoader(bookLoaderHandler);
		loader.executeFl(params);
	}

	private int getNextPageIndex() {
		// The next page is the facade's current page plus one, so after page 3 has loaded, page 4
		// is requested.
		return AppFacade.getInstance().listBooks().getCurrPage() + 1;
	}

}
