package org.sysadex.manfun.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.tool.RemoteUtil;

/**
 * Shows the login page in a WebView. The page reports the username through the JavaScript bridge,
 * and the session id is read from the page's cookies.
 */
public class LoginWebViewActivity extends Activity {
	private WebView myWebView;
	/** The page now loading or shown, recorded on the UI thread. */
	private volatile String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_webview);
		myWebView = (WebView) findViewById(R.id.loginWebView);
		myWebView.loadUrl(RemoteUtil.QQ_WEIBO_LOGIN_URL);
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageUrl = url;
			}
		});
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// exposes this activity to the page's JavaScript as ManfunClient; showToast acts only for
		// the login server's own pages
		myWebView.addJavascriptInterface(this, "ManfunClient");
		String userAgent = webSettings.getUserAgentString() + "(manfunClient)";
		webSettings.setUserAgentString(userAgent);

	}

	public void showToast(String message) {
		String url = pageUrl;
		// Requests from pages outside ENV.WEB_SERVER are ignored, and the activity stays open.
		if (url == null || !url.startsWith(ENV.WEB_SERVER)) {
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = cookieManager
				.getCookie(RemoteUtil.QQ_WEIBO_LOGIN_URL);
		// An empty message stores nothing, but the activity still finishes.
		if (message != null && message.length() != 0) {
			ManfunSharePreference.username = message;
			extractJsessionId(cookieStr);
		}
		finish();
	}

	/**
	 * cookieStr must be non-null. Only the first piece containing the name is used: "
	 * JSESSIONID=abc" is trimmed and yields "abc".
	 */
	private void extractJsessionId(String cookieStr) {
		String[] cookies = cookieStr.split(";");
		for (String cookie : cookies) {
			if (cookie.contains(HttpHelper.JSESSIONID)) {
				// Cookies after the first follow "; ", so the piece is trimmed before the name is cut.
				ManfunSharePreference.updateJsessionId(this, cookie.trim()
						.substring(HttpHelper.JSESSIONID.length() + 1));
				return;
			}
		}

	}
}
