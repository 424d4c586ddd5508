/*
 * Holds the saved path, sizes and last-modified value of a downloaded file.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * 下载文件信息
 */
public class DATA_ON_FILE {
    public String lastModified;
    public String filePathName;
    public int fileSize;
    public int fileWriteLength;
}
