/*
 * Callbacks reporting that a download started, finished or failed.
 */
package com.torbedor.iReader.core.ebk3;

public interface EbkDownloadListener {

	public void downloadStart();

	public void downloadFinish();

	public void downloadError();
}
