/*
 * Opens a book by id and resource type along one of three routes. Resource types 26 and 27 go to a
 * plugin player page through audioBookRead. Other types open from the local database record when
 * one exists, and otherwise fetch a command from onlineUrl through onlineRead. Both network routes
 * check the connection first and show a toast instead when there is none, so only the local route
 * works offline.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import app.jsbridge.BookDownloadProtocol;

/**
 * 支持在线和离线书的打开。
 *   1. 音频书，打开一个新的俱乐部播放页。
 *   2. 其它书，本地有则直接打开，否则在线阅读。
 */
public class BookOpener {

    /**
     * 打开书
     * @param bookId
     * @param resourceType
     * @param onlineUrl
     */
    public static void openBook(final int bookId, final int resourceType, final String onlineUrl) {

        // Types 26 and 27 skip the local database lookup and always need a connection.
        if(26 == resourceType || 27 == resourceType) {

            if(Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                APP.showToast(R.string.tip_net_error);
            } else {
                audioBookRead(bookId, resourceType);
            }
        }
        else {

            // The lookup uses both id and type, so the same id stored under another resource type
            // is not matched.
            BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, resourceType);

            if (bookItem != null) {
                // This is fully qualified because that class has the same simple name as this one;
                // the local opener takes the stored BookItem.
                com.torbedor.iReader.Entrance.BookOpener.openBook(bookItem);
            }
            else if(Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                APP.showToast(R.string.tip_net_error);
            } else {
                onlineRead(onlineUrl, bookId);
            }
        }
    }

    /**
     * Requests url with parameters appended unsigned, without signing. On a response whose code
     * field is the string "0", it hands the first non-empty cmd in body to the JavaScript bridge.
     * The method returns before the response arrives.
     */
    public static void onlineRead(String url, final int bookId) {
        HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest channel, int eventType, Object param) {
                // EVENT_ON_ERROR and a failed parse both send sendAddToShelfMsg(bookId, false);
                // any other event does nothing.
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR: {
                        BookDownloadProtocol.sendAddToShelfMsg(bookId, false);
                        break;
                    }
                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                        if (param != null) {
                            try {
                                String result = (String) param;
                                JSONObject json = new JSONObject(result);
                                String code = json.optString("code");
                                // Any other code ends silently, and no failure message is sent.
                                if ("0".equals(code)) {
                                    JSONArray body = json.getJSONArray("body");
                                    if (body != null) {
                                        // Only the first element with a non-empty cmd is run.
                                        // getString throws when an element has no cmd, and that
                                        // lands in the catch.
                                        for (int i = 0; i < body.length(); i++) {
                                            String cmd = ((JSONObject) body.get(i)).getString("cmd");
                                            if (!TextUtils.isEmpty(cmd)) {
                                                PluginRely.invokeJavascriptActionDoCommend(cmd);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                BookDownloadProtocol.sendAddToShelfMsg(bookId, false);
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        ch.getUrlString(URL.appendURLParamNoSign(url));
    }

    /**
     * Opens the player page under the plugin's URL, passing the book id as albumId and the
     * resource type as reqType. Nothing opens when no activity is current, and any exception is
     * only printed.
     */
    public static void audioBookRead(int bookId, int resourceType) {

        try {

            String homePage = "ClubPlayerFragment";
            String ROUTER_SUB_URL = "/" + homePage;
            String url = UrlRouter.makePluginUrl("pluginwebdiff_freebookstore") + ROUTER_SUB_URL;

            Bundle arguments = new Bundle();
            arguments.putInt("albumId", bookId); // 在线book id
            arguments.putInt("reqType", resourceType);
            Activity activity = APP.getCurrActivity();
            if(activity != null) {
                UrlRouter.startActivityOrFragment(activity, url, arguments);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
