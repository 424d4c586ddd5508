/*
 * Holds data for a book delivered by push: its name and id, download address, update text, file
 * name and resource fields. getFileBookPath builds the local path where the book is stored.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

public class PushBookInfo {
    public String mBookName;

    public int mBookID;

    /**
     * 下载地址
     */
    public String mDownloadURL;

    /**
     * 书籍更新详情
     */
    public String mUpdateInfo;

    /**
     * 下载书籍的文件名字
     */
    public String mFileName;

    /**
     * 资源ID
     */
    public int mResourceId;

    /**
     * 资源名
     */
    public String mResourceName;

    /**
     * 资源类型
     */
    public int mResourceType;

    /**
     * 资源版本号
     */
    public int mResourceVersion;

    /**
     * Takes the extension from mFileName, makes mBookName file-safe with Util.getLegalFileName,
     * and joins both under PATH.getBookDir().
     */
    public String getFileBookPath() {
        String filetype = FILE.getExt(mFileName);
        if (TextUtils.isEmpty(filetype)) {
            filetype = ".ebk3";
        }

        String path = PATH.getBookDir() + Util.getLegalFileName(mBookName) + "." + filetype;
        return path;
    }
}
