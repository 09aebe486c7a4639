package org.sysadex.manfun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import org.sysadex.manfun.R;

public class AboutManfunActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_manfun);
	}
}
