/*
 * Signs request content; AdManager sends the result as the sign value.
 */
package com.torbedor.ad;

public interface Signer {

	String sign(String content);
}
