/*
 * Receives either the loaded bitmap or a failure signal.
 */
package org.sysadex.core.image;

import android.graphics.Bitmap;

public interface ImageContainer {
	public void setupImage(Bitmap bitmap);
	
	public void loadFailure();
}
