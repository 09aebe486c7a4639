/*
 * Lists the reading history kept by HistoryRepoImpl, with books that have new chapters first, and
 * lets the user continue reading, open a chapter list, delete one entry or all of them, or sync
 * history from the server. Each resume reloads the histories from storage, sorts them and
 * refreshes the adapter. The first resume that finds histories sends every book id to
 * CheckBookNewestChapter. As the adapter's delegate, the frame serves getCount, render and
 * getCoverUrl from the same histories list that the menu and click handlers index by position.
 * Without a username, at most DISPLAY_HISTORY_SIZE entries are shown.
 */
package org.sysadex.manfun.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.Utils;
import org.sysadex.manfun.R;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.activity.LoginWebViewActivity;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.thread.CheckBookNewestChapter;
import org.sysadex.manfun.thread.UpdateHistories;
import org.sysadex.manfun.toast.ManfunToast;
import org.sysadex.manfun.tool.ActivityUtils;
import org.sysadex.manfun.tool.RemoteUtil;
import org.sysadex.manfun.ui.BookListAdapter;
import org.sysadex.manfun.ui.PageableListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentReadFrame extends FrameBase implements View.OnClickListener, BookListAdapter.AdapterDelegate, AdapterView.OnItemClickListener {

	private Context context;
	
	private static final String NEED_LOGIN = "need_login";
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	private static final String CONTENT = "content";
	/**
	 * Cap used both by getCount and by the notice shown to users who have no username.
	 */
	private static final int DISPLAY_HISTORY_SIZE = 20;
	protected static final int READING = 0;
	protected static final int LIST_CHAPTERS = 1;
	/**
	 * Menu.FIRST is 1, so DELETE is 2 and QUIT_CANCEL is 3, which keeps them apart from READING
	 * (0) and LIST_CHAPTERS (1).
	 */
	protected static final int DELETE = Menu.FIRST + 1;
	protected static final int QUIT_CANCEL = Menu.FIRST + 2;
	
	private LinearLayout body;
	private List<History> histories;
	private BookListAdapter adapter;
	private PageableListView listView;
	private HistoryRepoImpl historyStorage;
	private View.OnCreateContextMenuListener contextMenuListener;
	/**
	 * Cleared after the first notice, so the too-many-records toast shows at most once per frame
	 * instance.
	 */
	private boolean showReadHistoryTooMany = true;
	/**
	 * Full stored count, not the capped count that getCount returns.
	 */
	private int historySize;
	//启动后第一次加载历史时，比较最新章节
	private boolean loadHistoryFirstTime = true;

	@Override
	public void create(Context context) {
		this.context = context;
		super.create(context);
		body = (LinearLayout) inflateLayout(R.layout.recentreadingactivity);
		
		adapter = new BookListAdapter(getContext(), this);

		listView = (PageableListView) body.findViewById(R.id.bookListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registContextMenuListener();
		
		body.findViewById(R.id.removeAllButton).setOnClickListener(this);
		historyStorage = new HistoryRepoImpl();
		
		body.findViewById(R.id.updateHistories).setOnClickListener(updateOnClickListener);
		
		showRecentReadNotice();
		
		ManfunToast.showSdCardStatusErrorMessage(context);
	}
	
	private void showRecentReadNotice() {
		// The notice shows while the preference flag is set. Tapping it hides the notice and calls
		// updateRecentOperationNotice to store the preference change.
		if(ManfunSharePreference.recentReadNotice) {
			View recentReadNotice = body.findViewById(R.id.recentReadNotice);
			recentReadNotice.setVisibility(View.VISIBLE);
			View.OnClickListener recentReadNoticeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					ManfunSharePreference.updateRecentOperationNotice(context);
				}
			};
			recentReadNotice.setOnClickListener(recentReadNoticeClickListener);
		}
		
	}

	//同步历史记录
	View.OnClickListener updateOnClickListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a session id, the user is sent to log in instead of starting a sync.
			if(ManfunSharePreference.jsessionId==null) {
				startToLogin();
			} else {
				new UpdateHistories(RecentReadFrame.this).executeFl();
			}
		}
	};
	
	private void startToLogin(){
		Intent intent = new Intent();
		intent.setClass(getContext(), LoginWebViewActivity.class);
		startActivity(intent);
	}
	
	private void showMessageWhenHistorySizeMoreThenLimitSize() {
		// Shown only when no username is set, more than 20 records are stored and the notice has
		// not been shown yet.
		if(Utils.isEmpty(ManfunSharePreference.username) && historySize>DISPLAY_HISTORY_SIZE && showReadHistoryTooMany) {
			Toast.makeText(context, "最近阅读只显示最近"+DISPLAY_HISTORY_SIZE+"条记录,登陆后去除限制", Toast.LENGTH_LONG).show();
			showReadHistoryTooMany = false;
		}
	}
	
	private void registContextMenuListener() {
		contextMenuListener = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The menu position indexes histories directly, which relies on the adapter
				// listing histories in the same order.
				History history = histories.get(info.position);
				menu.setHeaderIcon(R.drawable.folded);
				menu.setHeaderTitle(history.getBookTitle());
				menu.add(0, READING, 0, R.string.go_on_reading);
				menu.add(0, LIST_CHAPTERS, 1, R.string.chapters);
				menu.add(0, DELETE, 1, R.string.delete_history);
				menu.add(1, QUIT_CANCEL, 1, R.string.quit_cancel);
			}
		};

		listView.setOnCreateContextMenuListener(contextMenuListener);
	}

	public void destroy() {
		super.destroy();
		listView.setOnCreateContextMenuListener(null);
		contextMenuListener = null;
		historyStorage = null;
		listView = null;
		adapter = null;
		histories = null;
		body = null;
	}

	public void listHistories() {
		// After destroy, historyStorage is null, so a late call reloads nothing.
		if (historyStorage != null) {
			histories = historyStorage.listHistories();
			historySize = (histories == null ? 0 : histories.size());
			sortHistories();
			adapter.notifyDataSetChanged();
		}
	}
	
	//新章节排前面
	private void sortHistories() {
		if(histories == null) {
			return;
		}
		// Splits the list into two groups and keeps the order within each, so [A old, B new, C
		// old, D new] becomes [B, D, A, C].
		List<History> newHistories = new ArrayList<History>();
		List<History> oldHistories = new ArrayList<History>();
		for(History history : histories) {
			if(history.isShowNewIcon()) {
				newHistories.add(history);
			} else {
				oldHistories.add(history);
			}
		}
		newHistories.addAll(oldHistories);
		histories = newHistories;
	}

	@Override
	public void resume() {
		super.resume();
		listHistories();
		showMessageWhenHistorySizeMoreThenLimitSize();
		checkNewchapter();
	}
	
	private void checkNewchapter() {
		// Runs only on the first resume that finds histories, and clears the flag after sending,
		// so later resumes skip the check.
		if(loadHistoryFirstTime && historySize>0) {
			// For book ids 12 and 34 the string builds to "12,34," and the substring drops the
			// trailing comma, giving "12,34". historySize > 0 means at least one id is added.
			String bookOids = "";
			for(History history:histories) {
				bookOids += history.getBookId() + ",";
			}
			new CheckBookNewestChapter(this).executeFl(bookOids.substring(0, bookOids.length()-1));
			loadHistoryFirstTime = false;
		} else {
			return;
		}
	}

	@Override
	public View makeView() {
		return body;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		History history = histories.get(info.position);

		// QUIT_CANCEL has no case, so choosing it only closes the menu. Every choice returns true,
		// marking it handled.
		switch (item.getItemId()) {
		// 继续阅读
		case READING:
			historyStorage.updateLastChapter(history);
			continueReading(history);
			break;

		// 节列表
		case LIST_CHAPTERS:
			historyStorage.updateLastChapter(history);
			ActivityUtils.toListChaptersActivity(getContext(), history.makeBook());
			break;

		// 删除记录
		case DELETE:
			// Removes the entry from storage and then the same position from the list, so the
			// adapter stays in line with storage.
			new HistoryRepoImpl().removeHistory(histories.get(info.position).getBookId());
			histories.remove(info.position);
			adapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("确认删除全部浏览记录?");
		dialog.setNegativeButton("取消", cancelListener);
		dialog.setPositiveButton("确认", confirmListener);
		dialog.show();
		
	}

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			cleanAllHistories();
		}
	};
	
	private void cleanAllHistories() {
		historyStorage.removeAll();
		// Setting histories to null makes getCount return 0, so the list shows empty until the
		// next reload.
		histories = null;
		adapter.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		
		if(histories==null) {
			return 0;
		}
		if(Utils.isEmpty(ManfunSharePreference.username)){
			if(histories.size()>DISPLAY_HISTORY_SIZE){
				return DISPLAY_HISTORY_SIZE;
			} else {
				return histories.size();
			}
		} else {
			return histories.size();
		}
	}

	@Override
	public void render(TextView captionLabel, TextView authorLabel, TextView detailLabel, ImageView newCoverIcon, int position) {
		History history = histories.get(position);
		captionLabel.setText(history.getBookTitle());
		authorLabel.setText(getContext().getString(R.string.author) + ":" + history.getBookAuthor());
		// The stored page index starts at 0, so 1 is added for display: index 4 shows as page 5.
		detailLabel.setText("阅读到 “"+history.getLastChapter()+"第"+(history.getLastPageIndex()+1)+"页”");
		if(history.isShowNewIcon()) {
			newCoverIcon.setVisibility(View.VISIBLE);
		} else {
			newCoverIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public String getCoverUrl(int position) {
		// Returns an empty string when no histories are loaded.
		return histories != null ? RemoteUtil.urlCover(histories.get(position).getBookId()) : "";
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Updates the stored last chapter before opening the reader, the same as the READING menu
		// action.
		historyStorage.updateLastChapter(histories.get(position));
		continueReading(histories.get(position));
	}
	
	private void continueReading(History history){
		Intent intent = new Intent();
		intent.setClass(getContext(), BrowsePagesActivity.class);
		intent.putExtra("book", history.makeBook());
		intent.putExtra("chapterId", history.getLastChapterId());
		intent.putExtra("pageId", history.getLastPageId());
		
		startActivity(intent);
	}

	@Override
	public void render(LinearLayout showContextMenu, final View item) {
		ImageView openContextMenuImage = (ImageView) showContextMenu.findViewById(R.id.openContextMenuImage);
		openContextMenuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) (getContext())).openContextMenu(item);
			}
		});
		showContextMenu.setVisibility(View.VISIBLE);
	}
	
	public void updateHistoriesResult(String result) {
		List<History> updateHistories = new ArrayList<History>();
		int resultCode = 0;
		// An empty result, or a JSON error before the code is read, leaves resultCode at 0 and
		// shows the error toast. A need_login message opens login and shows no toast.
		if(!Utils.isEmpty(result)) {
			try {
				// If parsing fails after the code has been read as 1, the entries parsed before
				// the failure are still saved.
				JSONObject o = new JSONObject(result);
				resultCode = o.getInt(CODE);
				String message = o.getString(MESSAGE);
				if(message!=null && message.equals(NEED_LOGIN)) {
					startToLogin();
					return ;
				}
				
				JSONArray histories = o.getJSONArray(CONTENT);
				for(int i=0; i<histories.length(); i++) {
					JSONObject b = histories.getJSONObject(i);
					// The short keys are passed in the History constructor's order: book id, book
					// name, chapter id, chapter name, page id, page number and author.
					updateHistories.add(new History(
							b.getString("bi"), 
							b.getString("bn"), 
							b.getString("ci"), 
							b.getString("cn"), 
							b.getString("pi"), 
							b.getInt("pn"), 
							b.getString("au")
					)); 
				}
				
			} catch (JSONException e) {
			}
		} 
		if(resultCode==1){
			toUpdateHistories(updateHistories);
			ManfunToast.showShortMessage(context, "同步历史成功");
			listHistories();
		} else {
			ManfunToast.showShortMessage(context, "同步数据异常");
		}
	}
	
	private void toUpdateHistories(List<History> updateHistories) {
		// Each server entry is saved or updated one at a time before listHistories reloads the
		// list.
		for(History history : updateHistories) {
			historyStorage.saveOrUpdate(history);
		}
	}
}
