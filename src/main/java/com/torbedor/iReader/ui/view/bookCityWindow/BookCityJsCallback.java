/*
 * Callback taking a message string and an int, with codes 1 and 2 for showing and dismissing.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface BookCityJsCallback {

    public static final int SHOW_CITY_WIDOW = 1;
    public static final int DISMISS_CITY_WIDOW = 2;

	public void onJSBkctCallBack(String msg, int data);

}
