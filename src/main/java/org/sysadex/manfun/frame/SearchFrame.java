/*
 * Builds a book search screen from the searchactivity layout. The search button, the keyboard's
 * search action and eight hot-keyword labels each start a BooksLoader with search parameters built
 * from a keyword. booksLoaded then switches between the result list and the empty-result panel.
 * Both search paths open the shared progressDialog before loading, and booksLoaded dismisses it,
 * so results are expected only after a search has started. create must run before any listener
 * fires, since it fills every view field they use.
 */
package org.sysadex.manfun.frame;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.sysadex.core.Utils;
import org.sysadex.manfun.R;
import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.facade.ListBookParams;
import org.sysadex.manfun.net.BooksLoader;
import org.sysadex.manfun.ui.PageableListView;

public class SearchFrame extends AbsListBooksFrame {

	private LinearLayout body;
	private EditText searchInput;
	private PageableListView bookListView;
	private ProgressDialog progressDialog;
	private View searchView;
	private View searchEmpty;

	/**
	 * Returning false leaves the touch unconsumed, so the EditText still handles it normally after
	 * its focus is cleared.
	 */
	View.OnTouchListener searchInputTouchListener = new View.OnTouchListener() {

		// 不让搜索框获取焦点,让整个搜索面板获取焦点.
		public boolean onTouch(View v, MotionEvent event) {
			v.clearFocus();
			return false;
		}
	};

	TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				toSearch();
				hideSoftKeyBoard();
			}
			// Returning false reports the action as not handled, so the default editor handling
			// still runs after the search starts.
			return false;
		}
	};

	// 热门搜索 为一个引导功能.
	// 不作持久化存储.
	View.OnClickListener searchListener = new View.OnClickListener() {

		public void onClick(View v) {

			// The tapped label's own text is the keyword. Unlike toSearch, it is neither trimmed
			// nor checked for emptiness. It is copied into the input box so the box shows what was
			// searched.
			String filterKeyword = ((TextView) v).getText().toString();

			searchEmpty.setVisibility(View.GONE);
			bookListView.setVisibility(View.VISIBLE);

			searchInput.setText(filterKeyword);

			// Assigned before the loader starts, so that booksLoaded can dismiss this dialog.
			progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.is_loading));

			new BooksLoader(bookLoaderHandler).executeFl(new ListBookParams[] { ListBookParams
					.makeSearchParams(filterKeyword) });
		}
	};

	@Override
	public void create(Context context) {
		super.create(context);
		
		body = (LinearLayout) inflateLayout(R.layout.searchactivity);

		// 搜索按钮
		body.findViewById(R.id.searchButton).setOnClickListener(onClickListener);

		// 搜索输入框
		searchInput = (EditText) body.findViewById(R.id.searchInput);
		searchInput.setOnEditorActionListener(searchEditorListener);
		searchInput.setOnTouchListener(searchInputTouchListener);

		// 搜索结果列表视图
		bookListView = (PageableListView) body.findViewById(R.id.bookListView);
		setupListView(bookListView);

		searchView = body.findViewById(R.id.searchView);
		searchEmpty = body.findViewById(R.id.searchEmpty);

		initBookLoaderHandler();
		
		initHotSearchListener();
	}

	/**
	 * 给热门搜索关键字添加点击事件.
	 */
	private void initHotSearchListener() {
		body.findViewById(R.id.searchTextView01).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView02).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView03).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView04).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView05).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView06).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView07).setOnClickListener(searchListener);
		body.findViewById(R.id.searchTextView08).setOnClickListener(searchListener);
	}
	

	@Override
	public View makeView() {
		return body;
	}

	@Override
	public void booksLoaded(BookCollection books) {
		super.booksLoaded(books);

		progressDialog.dismiss();
		notifyDataSetChanged();

		// A null collection and an empty one are treated the same way: the empty panel shows and
		// the list hides. With results, the search panel hides and the keyboard closes.
		if (books == null || books.isEmpty()) {
			searchEmpty.setVisibility(View.VISIBLE);
			searchView.setVisibility(View.VISIBLE);

			bookListView.setVisibility(View.GONE);
		} else {
			searchView.setVisibility(View.GONE);

			bookListView.setVisibility(View.VISIBLE);
			hideSoftKeyBoard();
		}
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The input box's window token identifies the window whose keyboard is closed; flags 0
		// requests no special hiding behaviour.
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	}

	private void toSearch() {
		searchEmpty.setVisibility(View.GONE);
		bookListView.setVisibility(View.VISIBLE);

		// 获取用户输入数据
		String filterKeyword = searchInput.getText().toString().trim();
		// A blank or whitespace-only keyword stops after the visibility changes above, with no
		// dialog and no loader.
		if (!Utils.isEmpty(filterKeyword)) {

			progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.is_loading));

			new BooksLoader(bookLoaderHandler).executeFl(new ListBookParams[] { ListBookParams
					.makeSearchParams(filterKeyword) });
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			toSearch();
		}
	};

}
