/*
 * Callback interface that receives a single JSON string.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface ReorderJsCallback {
    public void onJSReOrderCallbk(String jsonStr);
}
