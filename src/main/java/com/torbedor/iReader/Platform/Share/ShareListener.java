package com.torbedor.iReader.Platform.Share;

/**
 * The listener of a web page's share.
 */
public class ShareListener extends ShareStatus {
}
