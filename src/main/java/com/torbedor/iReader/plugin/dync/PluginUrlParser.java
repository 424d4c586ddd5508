package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

import app.webplugin.BookDetailPlugin;
import app.webplugin.BookStoreGroupPlugin;
import app.webplugin.BookStorePlugin;
import app.webplugin.BookshelfCardPlugin;
import app.webplugin.CirclePlugin;
import app.webplugin.ConfigPlugin;
import app.webplugin.WebPlugin;
import app.webplugin.MainPlugin;
import app.webplugin.SearchPlugin;

/**
 * The app's own table of which plugin page shows a URL, used when the config plugin can't be
 * asked: a plugin address (plugin://id/Page) names its plugin and page itself; for a web
 * address each matcher in turn is given the URL, and the first that knows it names the page.
 */
public class PluginUrlParser {

    /** The plugin page of the audio book player, which the app's own ClubPlayerActivity shows. */
    private static final String PLAYER_PAGE = "ClubPlayerFragment";

    private static final WebPlugin[] MATCHERS = {
            new MainPlugin(), new BookStorePlugin(), new BookStoreGroupPlugin(), new BookDetailPlugin(),
            new BookshelfCardPlugin(), new CirclePlugin(), new ConfigPlugin(), new SearchPlugin()};

    public static PluginHolder queryPluginFromUrl(String url, Bundle bundle) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if ("plugin".equalsIgnoreCase(uri.getScheme())) {
            return getPluginPage(uri, bundle);
        }
        for (WebPlugin matcher : MATCHERS) {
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
     * The page that a plugin address names; the player's page is the app's own screen. Its "url",
     * unless the caller gave a web address, is the server's web page of that plugin page, with the
     * address's query, the page's text and number arguments and the app's common parameters: the
     * page that the plugin loader opens where the plugin can't be had.
     */
    private static PluginHolder getPluginPage(Uri uri, Bundle bundle) {
        PluginHolder holder = new PluginHolder();
        holder.mPluginId = uri.getAuthority();
        holder.mPageName = TextUtils.isEmpty(uri.getPath()) ? "" : uri.getPath().substring(1);
        holder.mExtra = "";
        holder.bundle = bundle == null ? new Bundle() : bundle;
        if (PLAYER_PAGE.equals(holder.mPageName)) {
            holder.mPluginId = "main";
            holder.mPageName = ClubPlayerActivity.class.getName();
            return holder;
        }
        String url = holder.bundle.getString("url");
        if (url == null || !url.startsWith("http")) {
            Uri.Builder page = Uri.parse(URL.URL_BASE_PHP + "/plugin/" + holder.mPluginId + "/" + holder.mPageName)
                    .buildUpon().encodedQuery(uri.getEncodedQuery());
            for (String key : holder.bundle.keySet()) {
                Object value = holder.bundle.get(key);
                if (!"url".equals(key) && (value instanceof String || value instanceof Number)) {
                    page.appendQueryParameter(key, String.valueOf(value));
                }
            }
            holder.bundle.putString("url", URL.appendURLParam(page.build().toString()));
        }
        return holder;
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
