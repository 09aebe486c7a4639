/*
 * Storage contract for one preferences record and its last-modified time.
 */
package org.sysadex.manfun.dao;

import org.sysadex.manfun.domain.Preferences;

public interface PreferencesRepo {
	Preferences get();

	void update(long lastModified);
}
