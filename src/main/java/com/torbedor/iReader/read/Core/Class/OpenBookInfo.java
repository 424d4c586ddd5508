package com.torbedor.iReader.read.Core.Class;

/**
 * Why opening a book failed: the failure code (0 while nothing failed) and its message.
 */
public class OpenBookInfo {

    public int failCode;
    public String failMessage;
}
