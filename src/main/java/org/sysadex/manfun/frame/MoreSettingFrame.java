/*
 * Builds the "more" page, whose entries open the about, setting, suggestion, FAQ and login
 * activities, share the app or start an update check. The context is kept for the share and update
 * actions. On each resume, the login entry's text names the stored user when a non-empty username
 * is set.
 */
package org.sysadex.manfun.frame;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.sysadex.manfun.R;
import org.sysadex.manfun.activity.AboutManfunActivity;
import org.sysadex.manfun.activity.FaqActivity;
import org.sysadex.manfun.activity.LoginWebViewActivity;
import org.sysadex.manfun.activity.SettingActivity;
import org.sysadex.manfun.activity.SuggestActivity;
import org.sysadex.manfun.service.UpdateService;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.utils.ShareUtils;

public class MoreSettingFrame extends FrameBase {
	
	private LinearLayout body;
	
	private Context context;

	@Override
	public void create(Context context) {
		super.create(context);
		this.context = context;
		body = (LinearLayout) inflateLayout(R.layout.more_setting);
		
		body.findViewById(R.id.aboutManfun).setOnClickListener(clickListener(AboutManfunActivity.class));
		body.findViewById(R.id.setting).setOnClickListener(clickListener(SettingActivity.class));
		body.findViewById(R.id.suggest).setOnClickListener(clickListener(SuggestActivity.class));
		body.findViewById(R.id.shareManfun).setOnClickListener(shareListener);
		body.findViewById(R.id.faq).setOnClickListener(clickListener(FaqActivity.class));
		body.findViewById(R.id.update).setOnClickListener(updateClickListener);
		body.findViewById(R.id.loginManfun).setOnClickListener(loginClickListener);
	}
	
	@Override
	public void resume() {
		// The text is replaced only for a non-empty username. Otherwise it stays as inflated or as
		// last set.
		if(ManfunSharePreference.username!=null && ManfunSharePreference.username.length()>0) {
			TextView loginText = (TextView) body.findViewById(R.id.loginManfun_text);
			loginText.setText("当前登陆用户:" + ManfunSharePreference.username);
		}
		super.resume();
	}
	
	View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Opens the login web page through an explicit intent built from the frame's context.
			intent.setClass(MoreSettingFrame.this.getContext(), LoginWebViewActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShareUtils.share(context);
		}
	};
	
	View.OnClickListener updateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new UpdateService(context, true).toCheckUpdate();
		}
	};
	
	/**
	 * Returns a new listener for each menu entry. Each listener starts targetClass through an
	 * explicit intent built from the frame's context.
	 */
	private View.OnClickListener clickListener(final Class<?> targetClass) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoreSettingFrame.this.getContext(), targetClass);
				startActivity(intent);
			}
		};
	}

	@Override
	public View makeView() {
		return body;
	}

}
