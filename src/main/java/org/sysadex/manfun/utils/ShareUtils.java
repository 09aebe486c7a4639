package org.sysadex.manfun.utils;

import android.content.Context;
import android.content.Intent;

import org.sysadex.manfun.R;

public class ShareUtils {

	public static void share(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.shareSubject));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareContent));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
	}
}
