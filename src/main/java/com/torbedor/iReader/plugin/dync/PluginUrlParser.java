package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.app.IreaderApplication;

import app.cydania.BookDetailPlugin;
import app.cydania.BookStoreGroupPlugin;
import app.cydania.BookStorePlugin;
import app.cydania.BookshelfCardPlugin;
import app.cydania.CirclePlugin;
import app.cydania.ConfigPlugin;
import app.cydania.CydaNiaPlugin;
import app.cydania.MainPlugin;
import app.cydania.SearchPlugin;

/**
 * The app's own table of which plugin page shows a URL, used when the config plugin can't be
 * asked: each matcher in turn is given the URL, and the first that knows it names the page.
 */
public class PluginUrlParser {

    private static final CydaNiaPlugin[] MATCHERS = {
            new MainPlugin(), new BookStorePlugin(), new BookStoreGroupPlugin(), new BookDetailPlugin(),
            new BookshelfCardPlugin(), new CirclePlugin(), new ConfigPlugin(), new SearchPlugin()};

    public static PluginHolder queryPluginFromUrl(String url, Bundle bundle) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        for (CydaNiaPlugin matcher : MATCHERS) {
            int type = matcher.match(url, uri);
            if (type != 0) {
                PluginHolder holder = matcher.getHolder(url, uri, bundle, type);
                if (holder != null) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * The app's version code, which tells the matchers what the pages of this version support.
     */
    public static int getVersionCode() {
        Context context = IreaderApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
