/*
 * Plain record of bytes received so far against the expected content length.
 */
package com.torbedor.net;

         public class ProgressInfo {
				public int recvLength;
				public int contentLength;
		}
