/*
 * Callback that reports a View together with an Aliquot value.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

import com.torbedor.iReader.View.box.Aliquot;

public interface OnAliquotListener {
	
	void onAliquot(View view, Aliquot aliquot);
	
}
