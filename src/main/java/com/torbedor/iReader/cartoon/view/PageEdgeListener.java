/*
 * Callback for scrolling past the first page or the last page.
 */
package com.torbedor.iReader.cartoon.view;

public interface PageEdgeListener {

	public void overScrollFirstPage();
	
	public void overScrollLastPage();
	
}
