package org.sysadex.manfun;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import manga.MangaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.activity.PreloadActivity;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.notification.DownloadNotification;
import org.sysadex.manfun.notification.UpdateNotification;
import org.sysadex.manfun.provider.DownloadServiceProvider;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.tool.DownloadManagerHolder;
import org.sysadex.manfun.provider.SqliteDataBaseProvider;
import org.sysadex.manfun.utils.Dev_MountInfo;

/**
 * The host's part of a run under Robolectric: the stub server, mounted storage, permissions,
 * network, the running-task list, and the wait for the app's background work.
 */
public class ManfunHost {

	/**
	 * Public so tests can read what the stub received, such as suggestions.
	 */
	public static MangaServer server;
	/** The MainActivity of the last startApp, to move it through its lifecycle. */
	public static ActivityController<MainActivity> main;
	/**
	 * Picked once per JVM. restartServer reuses it, so the URLs in the system properties stay
	 * valid.
	 */
	private static int port;
	private static boolean running;
	private static final List<Runnable> heldTasks = new CopyOnWriteArrayList<Runnable>();

	/** Starts the stub server once and points the app at it before ENV loads. */
	public static synchronized MangaServer startServer() throws IOException {
		if (server == null) {
			// Port 0 gets a free port from the system. The socket is closed so MangaServer can
			// bind the same port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			restartServer();
			// Set only on the first call, so later restarts keep the same URLs.
			System.setProperty("manfun.server", "http://127.0.0.1:" + port + "/");
			System.setProperty("manfun.webServer", "http://127.0.0.1:" + port + "/");
		}
		return server;
	}

	/** Prepares a fresh device: SD card mounted, Wi-Fi, phone state readable, used by touch, no statics left over. */
	public static Application prepare() throws Exception {
		startServer();
		// Each test gets a fresh server reading the shipped data file, so nothing a previous test
		// sent to the stub remains.
		restartServer();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// A fixed device id, the same in every run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		setTopActivity("org.sysadex.manfun.activity.MainActivity");
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		resetProcess();
		return app;
	}

	/** What a new process starts with: the app keeps much of its state in static fields. */
	private static void resetProcess() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		SqliteDataBaseProvider.destroy();
		// The old instance is dropped first, so getInstance below builds a new one whose list is
		// then emptied.
		setStatic(AppFacade.class, "instance", null);
		AppFacade.getInstance().clearDownloadList();
		// These statics would otherwise hold on to the previous test's Context and notifications.
		for (Class<?> type : new Class<?>[] { DownloadNotification.class, UpdateNotification.class }) {
			for (String name : new String[] { "notificationManage", "notification", "contentIntent", "mContext" }) {
				setStatic(type, name, null);
			}
		}
		DownloadNotification.clearNotification();
		setStatic(DownloadServiceProvider.class, "mContext", null);
		setStatic(Dev_MountInfo.class, "dev", null);
		setStatic(WifiLockService.class, "wifiLock", null);
		// Concurrent collections, because the service's threads and the main thread share them.
		setStatic(DownLoadService.class, "downloadQueue", new ConcurrentLinkedQueue<Chapter>());
		setStatic(DownLoadService.class, "chapterStoping", new CopyOnWriteArrayList<Chapter>());
		setStatic(DownLoadService.class, "chapterDownloading", null);
		DownloadManagerHolder.booksDownloaded = null;
		DownloadManagerHolder.bookAndChapterIdsToDelete = new HashMap<String, List<String>>();
		// -1 is the value at process start. DownloadTest sets 0 on purpose.
		ENV.downloadedChaptersSize = -1;
		ManfunSharePreference.username = null;
		ManfunSharePreference.jsessionId = null;
		ManfunSharePreference.pageOperationNotice = false;
		ManfunSharePreference.recentReadNotice = false;
	}

	/** A second storage mount, as the system's vold.fstab lists a removable card. */
	public static void addMount(String path) throws Exception {
		Field infos = Dev_MountInfo.class.getDeclaredField("infos");
		infos.setAccessible(true);
		// Replaces the whole mount list with a mutable one holding only this path.
		infos.set(Dev_MountInfo.getInstance(), new ArrayList<String>(Collections.singletonList(path)));
	}

	/** Stops the stub server, as when the network or the server is down. */
	public static void stopServer() {
		server.stop();
		// Marked stopped so restartServer does not stop it a second time.
		running = false;
	}

	/** Starts the stub server (again) on its port, with the data file as shipped. */
	public static void restartServer() throws IOException {
		if (running) {
			server.stop();
		}
		// The path is relative to the working directory of the test run.
		server = new MangaServer(port, Paths.get("stubs/manga/catalogue.txt"));
		server.start();
		running = true;
	}

	/** Starts the app from its launcher activity and follows it into MainActivity. */
	public static MainActivity startApp() throws Exception {
		final PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
		// PreloadActivity finishes itself. The activity it starts is the MainActivity intent taken
		// next.
		waitFor(() -> preload.isFinishing());
		Intent next = shadowOf(preload).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		return main.get();
	}

	/** Taps a tab and returns the frame's view it brings in. */
	public static View clickTab(MainActivity main, int index) throws Exception {
		LinearLayout tab = (LinearLayout) ((LinearLayout) main.findViewById(R.id.tabBar)).getChildAt(index);
		tab.getChildAt(0).performClick();
		waitFor(() -> true);
		return ((ViewSwitcher) main.findViewById(R.id.bodyContainer)).getCurrentView();
	}

	/** Connects the given network and announces it, as the system does. */
	public static void setNetwork(int type, int subType) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
				NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(subType);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running-task list FrameActivity reads: one task holding one activity. */
	public static void setTopActivity(String className) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 1;
		task.topActivity = new ComponentName(app, className);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Lets time pass on the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round moves main-looper time on by 20 ms and sleeps 20 ms of real time so
			// background threads can progress. The condition is checked before the deadline, so
			// waitFor(() -> true) idles exactly once and never times out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			// The limit is wall-clock time, not looper time.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}

	/** Holds the app's AsyncTasks back, as a slow network does, until runHeldTasks. */
	public static void holdTasks() {
		// Tasks held by an earlier holdTasks are dropped.
		heldTasks.clear();
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	/**
	 * Runs the held tasks' background work to its end and leaves their results queued on the main
	 * looper; a task that dies or hangs fails the test. Later tasks run as usual.
	 */
	public static void runHeldTasks() throws Exception {
		// The default executor comes back first, so tasks the held ones start are not held in
		// turn.
		ShadowPausedAsyncTask.reset();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		List<Thread> threads = new ArrayList<Thread>();
		for (Runnable task : heldTasks) {
			Thread thread = new Thread(task);
			// An exception on another thread would not fail the test by itself, so it is collected
			// here.
			thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
			thread.start();
			threads.add(thread);
		}
		heldTasks.clear();
		for (Thread thread : threads) {
			// Each thread gets up to 10 s, so the total wait can grow with the number of held
			// tasks.
			thread.join(10000);
			if (thread.isAlive()) {
				throw new AssertionError("a background task hangs");
			}
		}
		if (!crashes.isEmpty()) {
			throw new AssertionError("a background task crashed", crashes.get(0));
		}
	}

	/** Sets a static field of an app class, for state a real process would have lost. */
	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that class, not inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
