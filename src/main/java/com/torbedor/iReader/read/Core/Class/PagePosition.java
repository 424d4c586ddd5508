package com.torbedor.iReader.read.Core.Class;

/**
 * Where a web-page book (CHM, HTML) is read: the page's address and the scroll offsets on it.
 */
public class PagePosition {

    public String url;
    public float xPos;
    public float yPos;
}
