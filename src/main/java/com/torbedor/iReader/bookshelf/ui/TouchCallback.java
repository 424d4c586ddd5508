/*
 * Single-method callback; implementers run OnTouchCallBack, which takes no arguments.
 */
package com.torbedor.iReader.bookshelf.ui;

public interface TouchCallback {
    public void OnTouchCallBack();
}
