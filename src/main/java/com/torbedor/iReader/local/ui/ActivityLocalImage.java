/*
 * Reuses the local-file browser of ActivityLocalBase for pictures. It sets the image extension
 * filter, opens the remembered path or the storage directory, and loads that folder. A tapped
 * header calls the label callback, a tapped folder saves the scroll position and descends, and a
 * tapped picture is written into the reading config as a user-theme background before the activity
 * finishes with RESULT_OK. Loaded lists arrive as message 802.
 */
package com.torbedor.iReader.local.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.FileLocalListAdapter;
import com.torbedor.iReader.local.filelocal.FileLocalListView;
import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.ArrayList;

import app.book.FileExtFilters;

/**
 * 选阅读背景图：浏览手机目录里的图片，点一张就把它设为阅读页的自定义背景并返回。
 * 扫描面板可以在整个存储里搜图片。
 */
public class ActivityLocalImage extends ActivityLocalBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base hands this flag to its path popup and scan panel, which then offer pictures.
        recursiveEnabled = true;
        setContentView(R.layout.local_image_browser);
        extFilter = FileExtFilters.EXTFILTER_IMG;
        // Falls back to the storage directory when the remembered path is empty or no longer a
        // directory.
        if (TextUtils.isEmpty(currentPath) || !new File(currentPath).isDirectory()) {
            currentPath = StorageUtil.getStorageDir();
        }
        initViews();
        listView = (FileLocalListView) findViewById(R.id.file_browser_list_id);
        // Starts with no items and no highlighted book; rows appear once the 802 message is
        // handled.
        fileAdapter = new FileLocalListAdapter(this, getHandler(), null, null);
        listView.setAdapter(fileAdapter);
        // The activity itself receives header taps through the label-call interface.
        listView.setListenerLabelCall(this);
        setListOnItemListener();
        loadPath(currentPath, extFilter, false);
    }

    @Override
    public void setSelection(int position) {
        listView.setSelection(position);
    }

    @Override
    public void setListOnItemListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = fileAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (item.isLabel()) {
                    onLabelCallBack();
                } else if (item.isDirectory()) {
                    // The first visible row is stored under the path of the folder being left, so
                    // it can be looked up on return.
                    positionMap.put(currentPath, listView.getFirstVisiblePosition());
                    loadPath(item.getFullPath(), extFilter, false);
                } else {
                    chooseImage(item.getFullPath());
                }
            }
        });
    }

    /** 阅读页换成自定义主题，以这张图为背景；阅读页在 onActivityResult 里应用 */
    private void chooseImage(String path) {
        ConfigChanger changer = new ConfigChanger();
        // The changes go through ConfigChanger in this order: user theme, then the image path,
        // then turning the background image on.
        changer.themeTo(BgThemeConfig.THEME_USER);
        changer.bgImgTo(path);
        changer.useBgImg(true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 802) {
            hideProgress();
            @SuppressWarnings("unchecked")
            ArrayList<FileItem> items = (ArrayList<FileItem>) msg.obj;
            showItems(items);
            return true;
        }
        // Every other message goes to the base handler.
        return super.handleMessage(msg);
    }
}
