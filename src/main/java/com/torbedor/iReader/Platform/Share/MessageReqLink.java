package com.torbedor.iReader.Platform.Share;

/**
 * A share of a web page: its address, with the image as its thumbnail.
 */
public class MessageReqLink extends MessageReqImage {
}
