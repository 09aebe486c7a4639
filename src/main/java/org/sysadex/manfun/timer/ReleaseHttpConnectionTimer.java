/*
 * Each run closes connections in the shared HTTP connection manager that have been idle longer
 * than twenty seconds.
 */
package org.sysadex.manfun.timer;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.sysadex.manfun.net.HttpConnectionManager;

/**
 * 释放空闲超过20秒的HTTP连接
 *
 */
public class ReleaseHttpConnectionTimer extends TimerTask {

	@Override
	public void run() {
		HttpConnectionManager.connectionManager.closeIdleConnections(20, TimeUnit.SECONDS);
	}

}
