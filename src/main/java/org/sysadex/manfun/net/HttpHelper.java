package org.sysadex.manfun.net;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.exception.HttpResponseFailedException;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.service.UpdateService;
import org.sysadex.manfun.storage.CacheManager;
import org.sysadex.manfun.utils.DateUtils;

public class HttpHelper {

	private static final Charset DEFAULT_CHARSET = Charset.forName("utf-8");

	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.8) Gecko/20100202 Firefox/3.5.8 (.NET CLR 3.5.30729)";
	/**
	 * Cookie name written before "=" and the session id in the Cookie header of the two JSON
	 * requests.
	 */
	public static String JSESSIONID = "JSESSIONID";

	private static final String HTTP = "http://";
	private static final String[] imanhuaDianxinHost = {"http://t4.mangafiles.com","http://t5.mangafiles.com","http://t6.mangafiles.com"};
	private static final String[] imanhuaWangtongHost = {"http://c5.mangafiles.com"};
	
	private static final String xindm_host = "http://www.xindm.cn";
	private static final String VSID_COOKIE = "virtualwall=vsid=";
	private static String XINDM_COOKIE = null;
	static Random random = new Random();
	/**
	 * dxCheck and wtCheck are set once each group has been probed; while both are set,
	 * fetchImanhuaImage only uses speedHost. changeHost sets both and recheckSpeedHost clears
	 * both.
	 */
	private static boolean dxCheck;
	private static boolean wtCheck;
	/**
	 * Measured rate of speedHost in bytes per millisecond, or -1 while no host is chosen.
	 */
	private static float speed = -1;
	private static String speedHost = null;
	/**
	 * Rate in bytes per millisecond for each host of an absolute source, keyed by extractHost
	 * output. A failed fetch stores -1, below LOWEST_SPEED, so getImageFromSeperateSource stops
	 * requesting that host. The wrapper synchronizes each single call, not the
	 * containsKey-then-get pairs.
	 */
	private static Map<String,Float> hostSpeedMap = Collections.synchronizedMap(new HashMap<String, Float>());
	/**
	 * A first probe faster than this fixes the chosen host and marks both groups as probed at
	 * once.
	 */
	private static final int NORMAL_SPEED = 50;
	/**
	 * Hosts whose recorded rate is below this are skipped: 25 bytes/ms is skipped, while 30 is
	 * still used.
	 */
	private static final int LOWEST_SPEED = 30;

	/**
	 * The body is always read as gzip, so an uncompressed answer makes the GZIPInputStream
	 * constructor throw and the method returns "". Lines are joined without separators because
	 * readLine drops them. A non-200 status or any exception also gives "", the same as an empty
	 * body.
	 */
	public static String get(String uri) {
		HttpClient client = HttpConnectionManager.getHttpClient();

		StringBuilder result = new StringBuilder();

		HttpGet get = new HttpGet(uri);
		get.addHeader("Accept-Encoding", "gzip");
		InputStream content = null;
		try {
			HttpResponse response = client.execute(get);

			// The stream is taken before the status check so the finally block closes it on every
			// path, including the abort.
			content = response.getEntity().getContent();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				get.abort();
				return "";
			}
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new GZIPInputStream(content), DEFAULT_CHARSET));

			String line = "";
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

			reader.close();
		} catch (Exception e) {
			return "";
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
				}
			}
		}

		return result.toString();
	}

	/**
	 * Same flow and "" on failure as get, with the session id sent as the JSESSIONID cookie and
	 * JSON accept and content-type headers.
	 */
	public static String getRequestWithCookie(String urlString, String sId) {
		HttpClient client = HttpConnectionManager.getHttpClient();

		StringBuilder result = new StringBuilder();

		HttpGet get = new HttpGet(urlString);
		get.setHeader("Cookie", (JSESSIONID + "=" + sId));
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-type", "application/json");
		get.addHeader("Accept-Encoding", "gzip");
		get.addHeader("Accept-Charse", "utf-8");
		InputStream content = null;
		try {
			HttpResponse response = client.execute(get);

			content = response.getEntity().getContent();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				get.abort();
				return "";
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new GZIPInputStream(content), DEFAULT_CHARSET));

			String line = "";
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

			reader.close();
		} catch (Exception e) {
			return "";
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
				}
			}
		}

		return result.toString();
	}

	/**
	 * Sends data as a UTF-8 JSON body with the session cookie and decodes the answer the same way
	 * get does.
	 */
	public static String postDataWithCookie(String urlString, String sId, String data) {
		HttpClient client = HttpConnectionManager.getHttpClient();

		StringBuilder result = new StringBuilder();
		
		HttpPost post = new HttpPost(urlString);
		post.setHeader("Cookie", (JSESSIONID + "=" + sId));
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json");
		post.addHeader("Accept-Encoding", "gzip");
		post.addHeader("Accept-Charse", "utf-8");

		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not reached in
			// practice.
			post.setEntity(new StringEntity(data, "utf-8"));
		} catch (UnsupportedEncodingException e1) {

		}
		InputStream content = null;
		try {
			HttpResponse response = client.execute(post);
			content = response.getEntity().getContent();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				post.abort();
				return "";
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new GZIPInputStream(content), DEFAULT_CHARSET));

			String line = "";
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

			reader.close();
		} catch (Exception e) {
			return "";
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {

				}
			}
		}
		return result.toString();
	}

	//////////////////////////// Download BEGIN //////////////////////////////////////

	public static void loadImage(String imageUrl, String chapterUrl, List<String> predownloadSources, String fileName) {

		// Pre-download sources are tried only when a file name is given. If none returns bytes,
		// imageUrl is requested directly with the chapter page as Referer. Both paths store into
		// the cache under imageUrl, and the task is then removed from AppFacade whether or not
		// anything was stored.
		boolean result = false;

		if(fileName != null) {
			result = loadImageFromSources(imageUrl, predownloadSources, fileName);
		}

		if(!result) {
			loadImageFromManfunService(imageUrl,chapterUrl);
		}

		AppFacade.getInstance().removeImageDownloadTask(imageUrl);
	}

	/**
	 * only download from manfun.com
	 */
	private static void loadImageFromManfunService(String uri, String referer) {
		// Returns nothing: a non-200 status ends silently, and exceptions, including
		// OutOfMemoryError while buffering, are only logged.
		HttpClient client = HttpConnectionManager.getHttpClient();
		HttpGet get = new HttpGet(uri);
		get.addHeader("Referer", referer);
		get.addHeader("Accept-Encoding", "gzip");

		InputStream content = null;

		try {
			HttpResponse response = client.execute(get);
			content = response.getEntity().getContent();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				get.abort();
				return;
			}

			// The body is decoded as gzip and streamed into the cache under the request URI.
			CacheManager.getInstance().store(uri, new BufferedInputStream(new GZIPInputStream(content)));

		} catch(OutOfMemoryError oom) {
			Logger.e(oom);
		} catch (Exception e) {
			Logger.e(e);
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Uses the same two-step order as loadImage but stores into the download folder for the book
	 * and chapter. Returns whether either step stored the image.
	 */
	public static boolean downloadImage(String bookName,
			String chapter, String uri, List<String> predownloadSources, String fileName) {

		boolean result = false;

		if(fileName != null) {
			result = downloadImageFromSources(bookName, chapter, uri, predownloadSources, fileName);
		}
		if(!result) {
			result = downloadFromManfun(bookName, chapter, uri);
		}

		return result;
	}

	private static boolean downloadImageFromSources(String bookName, String chapter, String imageUrl,
			List<String> predownloadSources, String fileName) {
		byte[] result = getImageFromAllSource(predownloadSources, fileName);
		if(result != null) {
			try {
				CacheManager.getInstance().storeInDownloadDir(bookName, chapter, imageUrl, result);
				return true;
			} catch (IOException e) {}
		}

		return false;
	}

	/**
	 * Sources are tried in list order and the loop stops at the first one that returns bytes; an
	 * empty list gives null.
	 */
	private static byte[] getImageFromAllSource(List<String> predownloadSources, String fileName) {

		byte[] result = null;

		for(String uri : predownloadSources) {
			result = getImageFromSeperateSource(fileName, uri);
			if(result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * The third argument is the file name handed down from loadImage, not a page URL.
	 */
	private static boolean loadImageFromSources(String uri, List<String> predownloadSources, String chapterUrl) {

		byte[] result = getImageFromAllSource(predownloadSources, chapterUrl);

		if(result != null) {
			CacheManager.getInstance().store(uri, result);
			return true;
		} else {
			return false;
		}

	}

	private static byte[] getImageFromSeperateSource(String chapterUrl,
			String uri) {

		byte[] result = null;

		if(!uri.startsWith(HTTP)) {
			result = fetchImanhuaImage(uri,chapterUrl);
		} else if(!uri.contains("dm5.com")){
			String host = extractHost(uri);
			if(host != null && hostSpeedMap.containsKey(host)) {
				float currentSpeed = hostSpeedMap.get(host);
				if(currentSpeed >= LOWEST_SPEED) {
					result = fetchNotImanhuaImage(uri,chapterUrl);
				}

			} else {
				result = fetchNotImanhuaImage(uri,chapterUrl);
			}
		}
		return result;
	}

	private static byte[] fetchNotImanhuaImage(String uri, String chapterUrl) {
		// Sources on this domain go through toFetchUUUDMImage, which re-encodes the URL. Neither
		// path uses the chapter URL.
		if(uri.contains("uuudm.com")) {
			return toFetchUUUDMImage(uri);
		}else {
			return toFetchImage(uri);
		}
	}

	/**
	 * Fetches the cookie first when none is cached. With a cached cookie, a 404 from
	 * toFetchFromXindm causes one cookie refresh and one retry. A 404 on the last try is swallowed
	 * and gives null.
	 */
	private static byte[] toFetchXindmImage(String uri, String chapterUrl) {
		byte[] result = null;
		try {
			if(XINDM_COOKIE == null) {
				System.out.println("cookie is null");
				getXindmCookie(xindm_host);
				result = toFetchFromXindm(uri,chapterUrl);
			} else {
				try {
					result = toFetchFromXindm(uri, chapterUrl);
				} catch (HttpResponseFailedException e) {
					getXindmCookie(xindm_host);
					result = toFetchFromXindm(uri,chapterUrl);
				}
			}
		} catch(HttpResponseFailedException e) {

		}
		return result;
	}

	/**
	 * On failure, retries once with every "/new/" replaced by "/old/", or every "/old/" by "/new/"
	 * when there is no "/new/". A URL with neither segment is requested a second time unchanged.
	 */
	private static byte[] fetchWiiyiImage(String fileName) {
		byte[] fileBytes = toFetchImage(fileName);

		if(fileBytes == null) {
			byte[] result = null;

			if(fileName.contains("/new/")) {
				result = toFetchImage(fileName.replace("/new/", "/old/"));
			} else {
				result = toFetchImage(fileName.replace("/old/", "/new/"));
			}

			if(result != null) {
				fileBytes = result;
			}
		}
		return fileBytes;
	}

	/**
	 * Each group is probed at most once until recheckSpeedHost clears its flag; after that only
	 * speedHost is used. With both flags set and no speedHost, the method returns null without
	 * making a request. The flags are read and written here outside the synchronized methods.
	 */
	private static byte[] fetchImanhuaImage(String fileName,String chapterUrl) {

		byte[] result = null;

		if(!dxCheck) {
			result = fetchImageAndCheckTime(fileName, chapterUrl, imanhuaDianxinHost[random.nextInt(imanhuaDianxinHost.length)]);
			// The flag is set even when the probe fails, so this group is not probed again until a
			// reset.
			dxCheck = true;
		}

		if(result == null && !wtCheck) {
			wtCheck = true;
			result = fetchImageAndCheckTime(fileName, chapterUrl, imanhuaWangtongHost[0]);
		}

		if(result == null && (speedHost != null)) {

			result = fetchImageAndCheckTimeFromSpeedHost(fileName,chapterUrl);
		}

		return result;
	}

	/**
	 * Keeps the chosen host while it delivers at least a third of its recorded rate. For example,
	 * with 90 bytes/ms recorded, 50000 bytes in 2000 ms gives 25, which is below 30, so the choice
	 * is reset and the next call probes both groups again. A failed fetch resets it too.
	 */
	private static byte[] fetchImageAndCheckTimeFromSpeedHost(String fileName,
			String chapterUrl) {
		long t1 = DateUtils.currentTimeMilliSeconds();
		// Read once: another thread may reset the speed host meanwhile.
		String host = speedHost;
		byte[] result = host == null ? null : toFetchImage(fileName,chapterUrl,host);
		if(result != null) {
			long t2 = DateUtils.currentTimeMilliSeconds();
			double caculatedSpeed = result.length  * 1.0 / (t2 - t1);
			if(caculatedSpeed < speed/3) {
				recheckSpeedHost();
			}
		} else {
			recheckSpeedHost();
		}
		return result;
	}

	private static byte[] fetchImageAndCheckTime(String fileName, String chapterUrl, String host) {

		long t1 = DateUtils.currentTimeMilliSeconds();
		byte[] result = toFetchImage(fileName,chapterUrl,host);
		if(result != null) {
			long t2 = DateUtils.currentTimeMilliSeconds();
			float caculatedSpeed = result.length  * 1.0F / (t2 - t1);
			changeHost(host,caculatedSpeed);
		}
		return result;
	}

	/**
	 * Because speed starts at -1, the first successful probe always becomes speedHost: 20 bytes/ms
	 * fails the first test, since it is not above 50, but passes 20 > -1. Only a first rate above
	 * NORMAL_SPEED also sets both flags; later, faster probes just replace the host and rate.
	 */
	private synchronized static void changeHost(String host,
			float caculatedSpeed) {

		if(speed == -1 && caculatedSpeed > NORMAL_SPEED) {
			speed = caculatedSpeed;
			speedHost = host;
			dxCheck = true;
			wtCheck = true;
		} else if (caculatedSpeed > speed) {
			speed = caculatedSpeed;
			speedHost = host;
		}

	}

	/**
	 * Returns to the unprobed state, so the next fetchImanhuaImage call probes both groups again.
	 */
	private synchronized static void recheckSpeedHost() {
		dxCheck = false;
		wtCheck = false;
		speedHost = null;
		speed = -1;
	}

	/**
	 * Drops the first "/" of the path and URL-encodes the rest as one unit, so inner slashes
	 * become %2F: "/a/b.jpg" turns into host + "/a%2Fb.jpg". Returns null on a non-200 status or
	 * IOException and records no rate; the callers do the timing.
	 */
	private static byte[] toFetchImage(String fileName,String chapterUrl,String host) {
		HttpClient client = HttpConnectionManager.getHttpClient();

		try {
			String uri = host + "/" + URLEncoder.encode(fileName.replaceFirst("/", ""), "utf-8");

			HttpGet request = new HttpGet(uri);

			request.setHeader(new BasicHeader("Referer", chapterUrl));

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toByteArray(response.getEntity());
			}
			// An unread answer keeps its pooled connection until aborted.
			request.abort();
		} catch (IOException e) {}
		return null;
	}

	/**
	 * Requests the absolute URL and records its host's rate. A success goes through
	 * modifySourceSpeed, while a non-200 status or IOException stores -1 directly and overrides
	 * any earlier rate.
	 */
	private static byte[] toFetchImage(String fileName) {
		HttpClient client = HttpConnectionManager.getHttpClient();
		// This local shadows the static field and stays -1 on every failure path.
		float speed = -1.0F;
		try {
			long t1 = DateUtils.currentTimeMilliSeconds();
			HttpGet request = new HttpGet(fileName);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] ret = EntityUtils.toByteArray(response.getEntity());
				long t2 = DateUtils.currentTimeMilliSeconds();
				// Rate in bytes per millisecond: 120000 bytes in 1500 ms gives 80.
				speed = ret.length  * 1.0F / (t2 - t1);
				modifySourceSpeed(fileName,speed);
				return ret;
			} else {
				request.abort();
				hostSpeedMap.put(extractHost(fileName),speed);
			}
		} catch (IOException e) {
			hostSpeedMap.put(extractHost(fileName),speed);
		}
		return null;
	}

	/**
	 * Rebuilds the URL with the multi-argument URI constructor, which quotes characters not legal
	 * in a URI, such as spaces, so such URLs can still be requested. Rate bookkeeping matches
	 * toFetchImage. A URISyntaxException is printed and gives null with no rate stored.
	 */
	private static byte[] toFetchUUUDMImage(String fileName) {
		HttpClient client = HttpConnectionManager.getHttpClient();
		float speed = -1.0F;
		try {
			long t1 = DateUtils.currentTimeMilliSeconds();
			URL url = new URL(fileName);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			
			HttpGet request = new HttpGet(uri);
			HttpResponse response = client.execute(request);
			int returnCode = response.getStatusLine().getStatusCode();
			if (returnCode == HttpStatus.SC_OK) {
				byte[] ret = EntityUtils.toByteArray(response.getEntity());
				long t2 = DateUtils.currentTimeMilliSeconds();
				speed = ret.length  * 1.0F / (t2 - t1);
				modifySourceSpeed(fileName,speed);
				return ret;
			} else {
				request.abort();
				hostSpeedMap.put(extractHost(fileName),speed);
			}
		} catch (IOException e) {
			hostSpeedMap.put(extractHost(fileName),speed);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A stored rate is replaced only when the new one is at most half or at least double it: with
	 * 40 stored, 25 is ignored, while 15 or 80 replaces it. A stored -1 is replaced by any
	 * non-negative rate, since that rate is at least -2. An unparsable host changes nothing.
	 */
	private static void modifySourceSpeed(String fileName, float sourceSpeed) {
		String host = extractHost(fileName);
		if(host != null) {

			if(hostSpeedMap.containsKey(host)){
				Float sSpeed = hostSpeedMap.get(host);
				if(sourceSpeed <= sSpeed/2 || sourceSpeed >= sSpeed*2) {
					hostSpeedMap.put(host, sourceSpeed);
				}
			} else {
				hostSpeedMap.put(host, sourceSpeed);
			}
		}
	}

	private static String extractHost(String fileName) {
		String host = null;
		try {
			int firstIndex = fileName.indexOf(HTTP);
			int lastIndex = fileName.indexOf("/", HTTP.length() + firstIndex);
			host = fileName.substring(HTTP.length() + firstIndex, lastIndex);
		} catch (IndexOutOfBoundsException e) {

		}
		return host;
	}

	/**
	 * Sends the image URI itself as Referer, decodes the body as gzip and streams it into the
	 * download folder. Returns false on a non-200 status, any exception or OutOfMemoryError.
	 */
	private static boolean downloadFromManfun(String bookName,
			String chapter, String uri) {
		HttpClient downloadImageClient = HttpConnectionManager.getHttpClient();
		InputStream content = null;
		try {
			HttpGet get = new HttpGet(uri);
			get.addHeader("Referer", uri);
			get.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = downloadImageClient.execute(get);
			content = response.getEntity().getContent();
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				get.abort();
				return false;
			}

			CacheManager.getInstance().storeInDownloadDir(bookName, chapter, uri, new BufferedInputStream(new GZIPInputStream(content)));

		} catch (Exception e) {
			Logger.e(e);
			return false;
		} catch(OutOfMemoryError oom) {
			Logger.e(oom);
			return false;
		} finally {
			if(content != null) {
				try{
					content.close();
				} catch(IOException e) {}
			}
		}
		return true;
	}

	/////////////////////////////// Download END /////////////////////////////////////

	public static boolean getLatestApk(String urlString, WeakReference<Handler> reference) {
		// Uses its own client with the long socket-timeout parameters instead of the shared one.
		// The finally block shuts down its connection manager on every path.
		HttpClient client = new DefaultHttpClient(HttpConnectionManager.makeDefaultParamsForLongSoTimeOut());

		HttpGet get = new HttpGet(urlString);
		try {

			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				get.abort();
				return false;
			}

			HttpEntity entity = response.getEntity();
			if(reference != null) {
				// The size message goes out before CacheManager starts reading the stream, so the
				// handler knows the total before any progress it is sent.
				startDownloadProgressBar(reference, entity);
			}

			CacheManager.getInstance().storeApkFile(entity.getContent(), reference);

		} catch(OutOfMemoryError e) {
			Logger.e(e);
			return false;
		} catch (ClientProtocolException e) {
			Logger.e(e);
			return false;
		} catch (IOException e) {
			Logger.e(e);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return true;
	}

	private static void startDownloadProgressBar(
			WeakReference<Handler> reference, HttpEntity entity) {
		// arg1 carries the entity's content length, which HttpEntity reports as -1 when unknown.
		// Nothing is sent once the handler has been collected.
		Handler handle = reference.get();
		if(handle != null) {
			Message msg = new Message();
			msg.arg1 = Integer.valueOf(entity.getContentLength() + "");
			msg.what = UpdateService.START_DOWNLOAD;
			handle.sendMessage(msg);
		}
	}

	/**
	 * Only the status matters, and the body is closed unread. A non-200 answer or any exception
	 * ends in HttpResponseFailedException.
	 */
	public static void send(String suggestUrl) throws HttpResponseFailedException {
		HttpClient client = HttpConnectionManager.getHttpClient();
		HttpGet get = new HttpGet(suggestUrl);
		get.addHeader("Accept-Charse", "utf-8");
		InputStream content = null;
		try {
			HttpResponse response = client.execute(get);
			content = response.getEntity().getContent();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpResponseFailedException();
			}
		} catch (Exception e) {
			throw new HttpResponseFailedException();
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Keeps only the "virtualwall=vsid=..." pair from the first Set-Cookie header carrying it:
	 * "a=1; virtualwall=vsid=x; path=/" becomes "virtualwall=vsid=x". On a non-200 status, no
	 * matching header or an IOException, the cached cookie is left as it was.
	 */
	public static void getXindmCookie(String urlString) {
		HttpClient client = HttpConnectionManager.getHttpClient();
		try {
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Header[] setCookies = response.getHeaders("Set-Cookie");
				for(Header header : setCookies) {
					String vsid_cookie = header.getValue();
					if(vsid_cookie.contains(VSID_COOKIE)) {
						XINDM_COOKIE = vsid_cookie.substring(vsid_cookie.indexOf(VSID_COOKIE));
						// The value runs to the next ";", or to the end when it comes last.
						int end = XINDM_COOKIE.indexOf(";");
						if (end >= 0) {
							XINDM_COOKIE = XINDM_COOKIE.substring(0, end);
						}
						break;
					}
				}
			}
			// The body is never read, so aborting frees the connection.
			request.abort();
		} catch (IOException e) {
		}
	}

	/**
	 * Sends the cached cookie when one exists. Only a 404 is thrown, which lets toFetchXindmImage
	 * refresh the cookie and retry. Other non-200 codes return null without touching hostSpeedMap,
	 * and an IOException stores -1 for the host.
	 */
	private static byte[] toFetchFromXindm(String fileName, String chapterUrl) throws HttpResponseFailedException {
		HttpClient client = HttpConnectionManager.getHttpClient();
		float speed = -1.0F;
		try {
			long t1 = DateUtils.currentTimeMilliSeconds();
			HttpGet request = new HttpGet(fileName);

			request.setHeader(new BasicHeader("Referer", chapterUrl));
			if(XINDM_COOKIE != null) {
				request.setHeader("Cookie",XINDM_COOKIE);
			}

			HttpResponse response = client.execute(request);
			int returnCode = response.getStatusLine().getStatusCode();
			if (returnCode == HttpStatus.SC_OK) {
				byte[] ret = EntityUtils.toByteArray(response.getEntity());
				long t2 = DateUtils.currentTimeMilliSeconds();
				speed = ret.length  * 1.0F / (t2 - t1);
				modifySourceSpeed(fileName,speed);
				return ret;
			} else {
				request.abort();
				if(returnCode == HttpStatus.SC_NOT_FOUND) {
					throw new HttpResponseFailedException();
				}
			}
		} catch (IOException e) {
			hostSpeedMap.put(extractHost(fileName),speed);
		}
		return null;
	}
}
