/*
 * Callback for a double tap, given the tap's x and y coordinates.
 */
package com.torbedor.iReader.cartoon.view;

public interface OnDoubleClickListener {

	public void onDoubleClick(int x, int y);
}
