/*
 * Talks to the server through HttpHelper.get: one overload fetches version data and the other
 * reports device details, with failures logged rather than thrown.
 */
package org.sysadex.manfun.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.ENV;
import org.json.JSONException;
import org.json.JSONObject;

public class NewVersionUpdate {

	public static JSONObject getUpdateVersion() {
		try {
			// Expects a JSON reply holding a "content" object; any failure yields null, so callers
			// must check for it.
			JSONObject json = new JSONObject(HttpHelper.get(ENV.SERVER + "version/"));
			return json.getJSONObject("content");
		} catch (JSONException e) {
			Logger.e(e);
		} catch (Exception e) {
			Logger.e(e);
		}

		return null;
	}
	
	public static void getUpdateVersion(String deviceId,String model,String release) { 
		try {
			if(paramsIsNull(deviceId,model,release)) return ;
			// Each value is URL-encoded, so a slash or space cannot split or break the path
			// segments; the response is ignored.
			String param = URLEncoder.encode(release,"utf-8") + "/"
					+ URLEncoder.encode(model,"utf-8") + "/" + URLEncoder.encode(deviceId,"utf-8");
			HttpHelper.get(ENV.SERVER + "login/" + param);
		} catch (UnsupportedEncodingException e) {
			Logger.e(e);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	private static boolean paramsIsNull(String deviceId,String model,String release){
		if(release == null || model == null || deviceId == null)
			return true;
		return false;
	}
}
