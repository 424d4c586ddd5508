/*
 * Finds where a header row sits in the local file list so a quick-jump tap can scroll there.
 * isExist compares each header's title character with the given name, ignoring case, and returns
 * the first matching index, or -1 when nothing matches or no adapter was set.
 */
package com.torbedor.iReader.local.fileindex;

import android.content.Context;


import java.util.ArrayList;

public class FileIndexLocalBrowser extends FileIndexBaseAdapter {

    private FileIndexAdapter localAdapter;//本地浏览

    public FileIndexLocalBrowser(Context context) {
        super(context);
    }


    @Override
    public int isExist(String name) {
        //文件浏览首字母判定
        if (localAdapter != null && localAdapter.getCount() > 0) {
            ArrayList<FileIndexItem> list = localAdapter.getFileIndexList();
            for (int i = 0; i < list.size(); i++) {
                FileIndexItem item = list.get(i);
                String s = String.valueOf(item.mTitle);
                if (s.equalsIgnoreCase(name) && item.isTitle()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setAdapterLocalFile(FileIndexAdapter adapterLocalFile) {
        this.localAdapter = adapterLocalFile;
    }
}
