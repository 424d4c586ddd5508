/*
 * Callback interface that receives a single JSON string.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface BookshelfJsCallback {
	public void onIJSBksfCallBack(String jsonStr);
}
