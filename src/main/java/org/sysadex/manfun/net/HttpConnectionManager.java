package org.sysadex.manfun.net;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One pooled, thread-safe connection manager shared by every request through one client.
 */
public class HttpConnectionManager {

	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 30 * 1000;
	private static final int LONG_SO_TIMEOUT = 10 * 60 * 1000;

	public static final PoolingClientConnectionManager connectionManager;
	private static final DefaultHttpClient httpClient;

	static {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		connectionManager = new PoolingClientConnectionManager(registry);
		connectionManager.setMaxTotal(20);
		connectionManager.setDefaultMaxPerRoute(10);
		httpClient = new DefaultHttpClient(connectionManager, makeParams(SO_TIMEOUT));
	}

	public static HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Parameters for the APK download, whose reads may pause for long.
	 */
	public static HttpParams makeDefaultParamsForLongSoTimeOut() {
		return makeParams(LONG_SO_TIMEOUT);
	}

	private static HttpParams makeParams(int soTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		return params;
	}
}
