package org.sysadex.manfun.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.net.NewVersionUpdate;
import org.sysadex.manfun.storage.ManfunSharePreference;

public class PreloadActivity extends BaseActivity {

	private Handler mHandler;
	private static final int LOAD_SUCCESS = 1;

	private static String deviceId;
	private static String model;
	private static String release;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preloadactivity);
		initHandler();

		new PreloadAsyncTask().executeFl();

	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_SUCCESS:
					transActivity(MainActivity.class);
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler = null;
	}

	private void getOsMessage() {
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission and may return null, for example on devices
		// without telephony.
		deviceId = phoneMgr.getDeviceId();
		// fall back to ANDROID_ID when no device id is available
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		model = Build.MODEL;
		release = Build.VERSION.RELEASE;
	}

	/**
	 * Runs setup off the UI thread, then signals the handler to open MainActivity.
	 */
	class PreloadAsyncTask extends FlAsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// 初始化环境
			ENV.init(PreloadActivity.this);
			ManfunSharePreference.init(PreloadActivity.this);
			// The switch to MainActivity is queued before the device info and version query, so
			// the update check does not hold back startup. It is left out when the user has
			// already left this screen and onDestroy cleared the handler.
			Handler handler = mHandler;
			if (handler != null) {
				handler.sendEmptyMessage(LOAD_SUCCESS);
			}
			getOsMessage();
			NewVersionUpdate.getUpdateVersion(deviceId, model, release);
			return null;
		}

	}
}
