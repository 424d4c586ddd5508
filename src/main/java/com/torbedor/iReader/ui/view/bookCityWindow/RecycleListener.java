/*
 * Listener that BookShelfAddWindow calls once, after its popup view is removed.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**回收view**/
public interface RecycleListener {
	void onRecyle();
}
