/*
 * Lifecycle and context-menu callbacks that the host passes to a frame, which also acts as a
 * ViewSwitcher view factory.
 */
package org.sysadex.core.frame;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ViewSwitcher;

public interface Frame extends ViewSwitcher.ViewFactory {

	void create(Context context);

	void pause();

	void resume();

	void restart();

	void stop();
	
	void destroy();
	
	boolean onContextItemSelected(MenuItem item);
}
