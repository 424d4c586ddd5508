/*
 * Declares the services the host app gives a plugin: app and device facts, plugin folders, the
 * shelf's local books, cover images, web pages, chapter downloads, sign-in and event reporting.
 * Books go both ways as LocalSearchBookInfo. searchLocalBook and getLocalBook return them, and
 * getLocalBookCover and openLocalBook take them back, the latter with a ClearInvalidBookListener.
 * Capture and login calls accept an Activity or a support Fragment, so a plugin can start them
 * from either.
 */
package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.fileDownload.DownloadStatusListener;

import java.util.HashMap;

/**
 * What the app offers a plugin: its context and folders, the local books, covers, web pages,
 * downloads, sign-in and event reporting. The app's PlatForm implements it and hands it to each
 * plugin it loads.
 */
public interface IPlatform {

    int getAppVersion();

    String getHostVersion();

    boolean isDebug();

    boolean isPackageInstalled(String packageName);

    boolean installPackage(String location);

    void sendMessage(int what, String json);

    void showToast(String text);

    Context getAPPContext();

    String getPlugDir();

    String getPlugDir(String pluginId);

    String getPlugLibsDir(String pluginId);

    int getDisplayWidth();

    int getDisplayHeight();

    LocalSearchBookInfo[] searchLocalBook(String text);

    LocalSearchBookInfo getLocalBook(int bookId, String bookPath);

    String getLocalBookSortInfosByFuzzyKey(String bookFuzzyKeyStr);

    Drawable getLocalBookCover(LocalSearchBookInfo bookInfo);

    void openLocalBook(LocalSearchBookInfo bookInfo, ClearInvalidBookListener listener);

    /**
     * There are two forms; the longer one takes the same five arguments plus a drawable already
     * shown and the view that holds it.
     */
    Drawable getCoverDrawable(Context context, int resId, String bookName, String localPath, String onlineCoverPath);

    Drawable getCoverDrawable(Context context, int resId, String bookName, String localPath, String onlineCoverPath,
                              Drawable old, View holdView);

    void startCaptureActivity(Fragment fm);

    void startCaptureActivity(Activity activity);

    void openWebView2Url(String url, int naviIndex, String rightBtnStr);

    void openWebView2UrlInNewWeb(String url, int naviIndex, String rightBtnStr);

    String appendURLParam(String url);

    void invokeJavascriptActionDoCommend(String command);

    void downloadEbk3(int chapterID, String strSavePath, int downloadType, String fileRemotePath, boolean start,
                      HashMap<String, Object> mapTask);

    void setBookDownloadStatusChangedListener(DownloadStatusListener listener);

    void login(Fragment fragment, int requestCode);

    boolean isLoginSuccess();

    /**
     * Five overloads send an event name alone or with an int, a string or a map of string pairs;
     * the last also takes an isTop flag.
     */
    void event(String event);

    void event(String event, int i);

    void event(String event, String s);

    void event(String event, HashMap<String, String> map);

    void event(String event, HashMap<String, String> map, boolean isTop);
}
