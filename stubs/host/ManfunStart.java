/*
 * Stand-in for the device that hosts the app: the start command. It runs the program under
 * Robolectric as a user would start it, prints what the main screen shows and saves a screenshot.
 * Run with: mvn -q test -Dtest=ManfunStart
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.sysadex.core.frame.TabBar;
import org.sysadex.manfun.ManfunHost;
import org.sysadex.manfun.R;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.activity.PreloadActivity;
import org.sysadex.manfun.service.CheckBookNewChapterService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManfunStart {

	@Test
	public void start() throws Exception {
		ManfunHost.prepare();
		System.out.println("stub server: " + System.getProperty("manfun.server"));
		final PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
		ManfunHost.waitFor(() -> preload.isFinishing());
		Intent next = shadowOf(preload).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Robolectric.buildService(CheckBookNewChapterService.class).create();
		ManfunHost.waitFor(() -> true);

		TabBar tabBar = main.findViewById(R.id.tabBar);
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			TextView tab = (TextView) ((LinearLayout) tabBar.getChildAt(i)).getChildAt(0);
			System.out.println("tab " + i + ": " + tab.getText() + (tab.isSelected() ? "  [selected]" : ""));
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/manfun-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/manfun-start.png");
		ManfunHost.server.stop();
	}
}
