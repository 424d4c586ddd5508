/*
 * Mutable record of one book resource's ids, name, types, version, download URL and file name, all
 * left at their defaults.
 */
package com.vellelor.iReader.ui.activity.SelectBook;


public class BookInfo {
    public int mResourceId;
    public String mResourceName;
    public int mResourceType;
    public int bookId;
    public String mDownloadUrl;
    public boolean isEpubSerial;
    public int bookType;
    public int mResourceVersion;
    public String fileName;


    public BookInfo () {
    }

}
