/*
 * Checks app start. The splash activity finishes and starts the main screen, after creating the
 * download directory and storing the external path. The main screen opens with the first of its
 * five tabs selected. A second test destroys the splash before its held tasks run and checks that
 * nothing is started afterwards.
 */
package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.sysadex.core.frame.TabBar;
import org.sysadex.core.frame.TabBarItem;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.activity.PreloadActivity;
import org.sysadex.manfun.domain.Setting;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		ManfunHost.prepare();
	}

	@Test
	public void preloadOpensMainActivityWithRecentTabSelected() throws Exception {
		final PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
		// The splash finishes on its own; only then is its next started intent checked.
		waitFor(() -> preload.isFinishing());
		Intent next = shadowOf(preload).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(ENV.DOWNLOAD_DIR.isDirectory());
		assertEquals(ENV.EXTERNAL_DIR, Setting.getSetting().getExternalPath());
		waitFor(() -> ManfunHost.server.devices.size() > 0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabBar tabBar = main.findViewById(R.id.tabBar);
		// Each tab is a LinearLayout wrapping a TabBarItem, which tab() reaches.
		assertEquals(5, tabBar.getChildCount());
		assertTrue(tab(tabBar, 0).isSelected());
		ViewSwitcher body = main.findViewById(R.id.bodyContainer);
		// The first tab shows the view holding updateHistories; clicking tab 4 moves the selection
		// to it alone and shows the view holding aboutManfun.
		assertTrue(body.getCurrentView().findViewById(R.id.updateHistories) != null);

		tab(tabBar, 4).performClick();
		for (int i = 0; i < 5; i++) {
			assertEquals(i == 4, tab(tabBar, i).isSelected());
		}
		assertTrue(body.getCurrentView().findViewById(R.id.aboutManfun) != null);
	}

	@Test
	public void leavingTheSplashBeforeItsSetupEndsOpensNothingAndDoesNotCrash() throws Exception {
		// Holding tasks keeps the splash's setup work from running until after the activity is
		// destroyed.
		ManfunHost.holdTasks();
		ActivityController<PreloadActivity> preload = Robolectric.buildActivity(PreloadActivity.class).setup();
		preload.pause().stop().destroy();
		ManfunHost.runHeldTasks();
		waitFor(() -> ManfunHost.server.devices.size() > 0);
		assertNull(shadowOf(preload.get()).getNextStartedActivity());
	}

	private TabBarItem tab(TabBar tabBar, int index) {
		return (TabBarItem) ((LinearLayout) tabBar.getChildAt(index)).getChildAt(0);
	}
}
