package com.torbedor.iReader.read.ui;

/**
 * Told of the gestures on a zoomed picture ({@link AbsZoomView}); the zoom views that use it say
 * what they report.
 */
public interface GestureEventListener {
}
