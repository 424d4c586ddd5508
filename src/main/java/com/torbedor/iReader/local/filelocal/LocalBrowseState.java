/*
 * Starts with no directory, the shown path '/' and mIsRoot false.
 */
package com.torbedor.iReader.local.filelocal;

/**
 * 本地文件浏览的位置：当前目录、显示给用户的相对路径，以及是否停在存储卷列表上
 */
public class LocalBrowseState {
	/** 路径栏的前缀 */
	public static final String DIR = "目录：";

	public String mFilePath = "";
	public String mShowPath = "/";
	public boolean mIsRoot;
}
