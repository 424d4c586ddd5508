/*
 * Abstract ImageView that is also a Runnable: subclasses decide how the zoomed image is saved and
 * to which path, while the base only holds the gesture listener set through setListener_Zoom.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

public abstract class AbsZoomView extends ImageView implements Runnable {
	protected GestureEventListener listener;
	public static final byte ZOOM_VIEW_INIT = 0;
	public static final byte ZOOM_VIEW_REMOVE = 2;

	public AbsZoomView(Context context) {
		super(context);
	}

	public static AbsZoomView createViewFromAbsPaintBlock(final Context cxt, Point pt) {
		return null;
	}

	public void setListener_Zoom(final GestureEventListener listener) {
		this.listener = listener;
	}

	public abstract boolean save2Sdcard(final String path);

	public abstract String zoomSavePath(final String path);
}
