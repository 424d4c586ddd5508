package com.torbedor.iReader.read.ui;

/**
 * The reader of a book, as the book browser activity and its parts see it.
 */
public interface ZyBookBrowser {
}
