package com.torbedor.iReader.online;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.vellelor.iReader.StartApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;

/**
 * A store page as its web view would have it: Robolectric's web view loads no page and runs no
 * script, so the page is fetched from the backend stand-in here and its buttons' bridge commands
 * are read from it, to be sent through the bridge as the page's script would.
 */
public final class StorePage {

    public final String url;
    public final String html;

    StorePage(String url, String html) {
        this.url = url;
        this.html = html;
    }

    /** The page that the shown web view of the screen last loaded. */
    public static StorePage shownIn(View root) throws Exception {
        for (CustomWebView web : views(root, CustomWebView.class, new ArrayList<CustomWebView>())) {
            String url = Shadows.shadowOf(web).getLastLoadedUrl();
            if (web.isShown() && url != null && url.startsWith("http")) {
                return load(url);
            }
        }
        return null;
    }

    /** The shelf's store tab, opened by its tab button: the page of its first channel. */
    public static StorePage storeTab(Activity shelf) throws Exception {
        View root = shelf.getWindow().getDecorView();
        views(root, NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(1).performClick();
        return BookLibraryFragmentTest.shownPage(root, "/zybk/channel/index?key=PR2688");
    }

    /** The shown web view that loaded this page. */
    public CustomWebView shownBy(View root) {
        for (CustomWebView web : views(root, CustomWebView.class, new ArrayList<CustomWebView>())) {
            if (web.isShown() && url.equals(Shadows.shadowOf(web).getLastLoadedUrl())) {
                return web;
            }
        }
        throw new AssertionError("no web view shows " + url);
    }

    /** The bridge of the web view that shows this page, which the page's script calls. */
    public JavascriptAction bridge(View root) {
        return (JavascriptAction) Shadows.shadowOf(shownBy(root)).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }

    /** The shelf's row of the store's book of this file name, once it is downloaded. */
    public static BookItem shelved(String fileName) throws InterruptedException {
        String path = PATH.getBookPath(fileName);
        StartApp.waitUntil(() -> {
            BookItem row = DBAdapter.getInstance().queryBook(path);
            return row != null && row.mDownStatus == 0 && FILE.isExist(path);
        });
        BookItem row = DBAdapter.getInstance().queryBook(path);
        if (row == null || row.mDownStatus != 0) {
            throw new AssertionError(fileName + " is not downloaded onto the shelf");
        }
        return row;
    }

    public static StorePage load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new StorePage(url, new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The bridge command of the page's button with this label whose command names the text. */
    public String command(String label, String naming) {
        Matcher button = Pattern.compile("data-command='([^']*)'[^>]*>" + Pattern.quote(label) + "<").matcher(html);
        while (button.find()) {
            String command = button.group(1).replace("&quot;", "\"").replace("&#39;", "'")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            if (command.contains(naming)) {
                return command;
            }
        }
        throw new AssertionError("no button " + label + " for " + naming + " on " + url);
    }

    public static <T extends View> List<T> views(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
        return into;
    }
}
