package org.sysadex.manfun.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.sysadex.manfun.dao.HistoryRepo;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;

public class BaseActivity extends Activity {

	private HistoryRepo historyStorage = new HistoryRepoImpl();

	public HistoryRepo getHistoryStorage() {
		return historyStorage;
	}

	/**
	 * Starts the given activity in place of this one.
	 */
	protected void transActivity(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass));
		finish();
	}

	protected View.OnClickListener getToHomeButtonListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BaseActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};
	}
}
