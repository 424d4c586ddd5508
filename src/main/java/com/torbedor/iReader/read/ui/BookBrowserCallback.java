package com.torbedor.iReader.read.ui;

/**
 * Callbacks from the parts of the reader to the book browser.
 */
public interface BookBrowserCallback {
}
