/*
 * Callback interface with a single no-argument method, doDimiss.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface DismissCallback {
	void doDimiss();
}
