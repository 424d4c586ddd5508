/*
 * Callback interface that receives a single JSON string.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface MagazineJsCallback {
    public void onIJSBkrdMazineCallBack(String jsonStr);
}
