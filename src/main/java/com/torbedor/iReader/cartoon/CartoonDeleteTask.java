/*
 * Deletes several downloaded chapters of one comic on a background thread. For each chapter it
 * clears the files, the header cache entry, the selection state and any pending download. After
 * the loop it saves the header cache once and sends message 202 with the chapter indexes it
 * processed.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.cartoon.ui.CartoonSelectionManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

/**
 * 删除多个章节
 */
public class CartoonDeleteTask extends Thread
{
    /**
     * Checked before each chapter, so cancel() stops the loop between chapters; the chapter in
     * progress still finishes.
     */
    private boolean cancelled;
    private String cartoonId;// 当前漫画ID
    private ArrayList<Integer> items;// 要删除的章节

    public CartoonDeleteTask(String aCartoonId, ArrayList<Integer> aItems)
    {
        this.cartoonId = aCartoonId;
        this.items = aItems;
        this.cancelled = false;
    }

    public void cancel()
    {
        this.cancelled = true;
    }

    @Override
    public void run()
    {
        int size = items == null ? 0 : items.size();
        // 记录删除成功的章节，用于发给UI显示
        ArrayList<Integer> deleted = new ArrayList<Integer>();
        for (int i = 0, paintIndex; i < size && !cancelled; i++)
        {
            paintIndex = items.get(i);
            // 1.删除章节文件
            String paintDirPath = PATH.getPaintPath(cartoonId, String.valueOf(paintIndex));
            FILE.deleteFileSafe(new File(paintDirPath));
            // 2.清除缓存
            CartoonHeadCache.getInstance().clear(cartoonId, paintIndex);
            // 3.清除选择缓存
            CartoonSelectionManager.remove("Cartoon_Download_Edit", paintIndex);
            // 4.如果此章节在下载队列，移除掉，不下载了
            CartoonDownloadManager.getInstance().cancel(cartoonId, paintIndex);
            // The index is recorded whether or not the file deletion succeeded.
            deleted.add(paintIndex);
        }
        // 保存缓存信息
        CartoonHeadCache.getInstance().save(cartoonId);
        // The cache is saved and 202 is sent even after cancellation or when no items were given;
        // in that case the list may be partial or empty.
        APP.sendMessage(202, deleted);
    }
}
