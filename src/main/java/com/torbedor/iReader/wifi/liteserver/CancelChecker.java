/*
 * Callback that a long-running task polls to learn whether it has been cancelled.
 */
package com.torbedor.iReader.wifi.liteserver;

public interface CancelChecker {
	
	public boolean hasCanceled();

}
