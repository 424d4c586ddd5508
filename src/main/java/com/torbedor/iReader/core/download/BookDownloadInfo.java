/*
 * Holds one book download's identity, URL and file name, checks them, and builds the local save
 * path.
 */
package com.torbedor.iReader.core.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public class BookDownloadInfo
{ // 图书下载信息
	public int     mBookID;          // 图书ID
	public String  mBookName;        // 图书名称
	public String  mDownloadURL;     // 下载地址
	public String  mFileName;        // 使用URL下载的文件名称
	public int     mResourceId;      //资源Id;
	public String  mResourceName;    //资源名称;
	public int     mResourceType;    //资源类型
	public int       mResourceVersion;   //资源版本号
	public boolean isValid()
	{
		return !TextUtils.isEmpty(mBookName)
			&& !TextUtils.isEmpty(mDownloadURL)
			&& !TextUtils.isEmpty(mFileName)
			&& mBookID > 0;
	}

	/**
	 * Keeps the extension from mFileName and falls back to ebk3; for example, mBookName "Tale"
	 * with no extension in mFileName gives the book dir plus "Tale.ebk3".
	 */
	public String getDefaultSavePath()
	{		
		String filetype = FILE.getExt(mFileName);
		if(TextUtils.isEmpty(filetype))
			filetype = "ebk3";
		return PATH.getBookDir() + mBookName + "." + filetype;
	}
}
