package com.torbedor.iReader.online;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.online.ui.CustomWebView;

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
