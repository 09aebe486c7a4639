package org.sysadex.manfun;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;

import manga.MangaServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.provider.SqliteDataBaseProvider;

/**
 * The host's part of a run under Robolectric: the stub server, mounted storage, permissions,
 * network, the running-task list, and the wait for the app's background work.
 */
public class ManfunHost {

	public static MangaServer server;

	/** Starts the stub server once and points the app at it before ENV loads. */
	public static synchronized MangaServer startServer() throws IOException {
		if (server == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			server = new MangaServer(port, Paths.get("stubs/manga/catalogue.txt"));
			server.start();
			System.setProperty("manfun.server", "http://127.0.0.1:" + port + "/");
			System.setProperty("manfun.webServer", "http://127.0.0.1:" + port + "/");
		}
		return server;
	}

	/** Prepares a fresh device: SD card mounted, Wi-Fi, phone state readable, no statics left over. */
	public static Application prepare() throws Exception {
		startServer();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		setTopActivity("org.sysadex.manfun.activity.MainActivity");
		SqliteDataBaseProvider.destroy();
		AppFacade.getInstance().clearBooks();
		return app;
	}

	public static void setNetwork(int type, int subType) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
				NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The running-task list FrameActivity reads: one task holding one activity. */
	public static void setTopActivity(String className) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 1;
		task.topActivity = new ComponentName(app, className);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}

	/** Sets a static field of an app class, for state a real process would have lost. */
	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
