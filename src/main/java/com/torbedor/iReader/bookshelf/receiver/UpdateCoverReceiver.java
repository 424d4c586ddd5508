/*
 * Listens for the cover-update broadcast and applies the image path it carries in one of two ways,
 * chosen by the string given to the constructor. When that string is non-empty, it is used to look
 * up a book whose stored cover path is then replaced. Otherwise the image becomes a full-screen
 * background and the user reading theme is switched to it. The optional listener receives each
 * path after updateCover has returned.
 */
package com.torbedor.iReader.bookshelf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.BitmapUtil;

import java.io.IOException;

/**
 * 更新书籍封面广播接受者
 */

public class UpdateCoverReceiver extends BroadcastReceiver {
    public static final String ACTION_UPDATE_COVER = "action_bookshelf_update_cover";

    /**
     * Key handed to DBAdapter.queryBook; a null or empty value selects the background branch of
     * updateCover.
     */
    private String bookCover;
    private Context context;
    private OnUpdateCoverListener listener;

    public UpdateCoverReceiver(Context context, String coverImagePath) {
        this.context = context;
        this.bookCover = coverImagePath;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and broadcasts whose key_cover_path extra is missing or empty, are
        // ignored, so neither updateCover nor the listener runs for them.
        if (null != intent && ACTION_UPDATE_COVER.equals(intent.getAction())) {
            String bookCoverPath = intent.getStringExtra("key_cover_path");
            if (!TextUtils.isEmpty(bookCoverPath)) {
                updateCover(bookCoverPath);
                if (null != listener)
                    listener.onSuccess(bookCoverPath);
            }
        }
    }

    /**
     * onReceive only passes non-empty paths, so the fallback to the default cover derived from the
     * book file applies only to direct calls.
     */
    protected void updateCover(String coverImagePath) {
        if (bookCover != null && !bookCover.equals("")) {
            BookItem item = DBAdapter.getInstance().queryBook(bookCover);
            if (coverImagePath != null && !coverImagePath.equals(""))
                item.mCoverPath = coverImagePath;
            else {
                item.mCoverPath = PATH.getCoverPathName(item.mFile);
            }
            DBAdapter.getInstance().updateBook(item);
        } else {
            ConfigChanger configChanger =  new ConfigChanger();
            if (coverImagePath != null && !coverImagePath.equals("")) {
                int nowWidth = PluginRely.getDisplayWidth();
                int nowHeigth = PluginRely.getDisplayHeight();
                String destPath = PATH.getSkinDir() + "user_Reader_theme_bg";
                String createBackgroundImg = "";
                try {
                    // Renders the chosen image for the current screen size, passing height before
                    // width; an IOException leaves the result empty, which skips every theme
                    // change below.
                    createBackgroundImg = BitmapUtil.createReadBG(context.getApplicationContext(), coverImagePath, destPath, nowHeigth, nowWidth);
                } catch (IOException e) {
                    createBackgroundImg = "";
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(createBackgroundImg)){
                    // Any bitmap cached under the returned path is recycled before the user theme
                    // is pointed at that path.
                    Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(createBackgroundImg);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // The user theme is loaded, given the new image, marked to use it, and then
                    // applied by themeTo.
                    BgThemeConfig bgThemeConfig = BgThemeConfig.load("theme_user");
                    bgThemeConfig.setImgPath(createBackgroundImg);
                    bgThemeConfig.setUseBgImg(true);
                    configChanger.themeTo("theme_user");
                }
            } else {
                // 换背景
                configChanger.bgImgTo(null);
            }
        }
    }

    public void setOnUpdateCoverListener(OnUpdateCoverListener listener) {
        this.listener = listener;
    }

    public interface OnUpdateCoverListener {
        public void onSuccess(String path);
    }
}
