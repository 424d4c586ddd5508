package com.torbedor.net;

/**
 * {@link HttpEventListener2}的别名
 */
public interface OnHttpEventListener extends HttpEventListener2 {
}
