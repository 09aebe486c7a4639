/*
 * Feedback form whose submit button is only enabled while the suggestion field has text.
 * Submitting URL-encodes the suggestion, email and QQ fields into one request to ENV.SERVER, sends
 * it with HttpHelper.send and shows a toast with the result. The activity finishes only after a
 * successful send.
 */
package org.sysadex.manfun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.exception.HttpResponseFailedException;
import org.sysadex.manfun.net.HttpHelper;

public class SuggestActivity extends Activity {

	private EditText suggestInput, emailInput, qqInput;
	private Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.suggest);

		// init components
		suggestInput = (EditText) findViewById(R.id.suggestInput);
		suggestInput.addTextChangedListener(suggestTextChangeListener);

		emailInput = (EditText) findViewById(R.id.emailInput);

		qqInput = (EditText) findViewById(R.id.qqInput);

		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(submitOnclickListener);
		// Must follow setOnClickListener, because registering a click listener makes a view
		// clickable again.
		submit.setClickable(false); // default not clickable
	}

	TextWatcher suggestTextChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every edit, so clearing the field disables the button again and typing the
			// first character enables it.
			if (s.length() > 0) {
				submit.setClickable(true);
				submit.setBackgroundResource(R.drawable.btn_click_able);
				submit.setTextColor(getResources().getColor(R.color.suggest_unclickable_hint));
			} else {
				submit.setClickable(false);
				submit.setBackgroundResource(R.drawable.btn_unclick_able);
				submit.setTextColor(getResources().getColor(R.color.suggest_clickable_hint));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	View.OnClickListener submitOnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Blocks a second tap while the request is sent; the finally block re-enables the
			// button after success or failure.
			v.setClickable(false); // 防止短时间重复点击
			// The return below happens before the try block, so the button stays unclickable until
			// the next edit to the suggestion field re-enables it.
			if (suggestInput.getText() == null
					|| suggestInput.getText().length() == 0) {
				Toast.makeText(SuggestActivity.this, "请先填写意见/建议",
						Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// Field values are URL-encoded, so spaces or '&' in the input keep the request whole.
				String suggestUrl = ENV.SERVER + "suggest.html"
						+ "?suggestMessage="
						+ URLEncoder.encode(suggestInput.getText().toString(), "utf-8")
						+ "&email=" + URLEncoder.encode(emailInput.getText().toString(), "utf-8")
						+ "&qq=" + URLEncoder.encode(qqInput.getText().toString(), "utf-8");
				HttpHelper.send(suggestUrl);
				Toast.makeText(SuggestActivity.this, "提交成功", Toast.LENGTH_LONG)
						.show();
				finish();
			} catch (HttpResponseFailedException | UnsupportedEncodingException e) {
				Toast.makeText(SuggestActivity.this, "提交失败", Toast.LENGTH_LONG)
						.show();
			} finally {
				v.setClickable(true);
			}
		}
	};
}
