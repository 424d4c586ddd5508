/*
 * Callbacks that each report a max, a progress and a minimum adjust range.
 */
package com.torbedor.iReader.View.box.listener;

public interface OnSeekListener {
	
	void onAliquot_Seek(int max,int progress,int minAdjustRange);
	void onAdjustSeek(int max,int progress,int minAdjustRange);
	
}
