package com.torbedor.iReader.app;

import android.net.Uri;

import com.torbedor.iReader.account.Account;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Pages that were loaded for another user: their address carries an old "usr" parameter, so they
 * are to be reloaded with the current account's parameters. {@link #clear()} runs when the
 * account changes, after which every page is checked again.
 */
public class CacheCleaner {

    private static final String[] USER_PARAMS = {"usr", "rgt", "zysid", "zyeid", "p1", "ku", "kt"};
    private static final Set<String> sReloaded = Collections.synchronizedSet(new HashSet<String>());

    /** True when url was loaded for a user other than the current one. */
    public static boolean isUpdateUsr(String url) {
        if (url == null || sReloaded.contains(url)) {
            return false;
        }
        String usr;
        try {
            usr = Uri.parse(url).getQueryParameter("usr");
        } catch (Exception e) {
            return false;
        }
        return usr != null && !usr.equals(Account.getInstance().getUserName());
    }

    /** url with the current account's parameters in place of the old user's. */
    public static String get(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        if (index < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, index + 1));
        for (String pair : url.substring(index + 1).split("&")) {
            if (pair.length() == 0 || isUserParam(pair)) {
                continue;
            }
            sb.append(pair).append('&');
        }
        String account = Account.getInstance().getUrlParam();
        if (account != null) {
            sb.append(account.startsWith("&") ? account.substring(1) : account);
        }
        return sb.toString();
    }

    private static boolean isUserParam(String pair) {
        for (String name : USER_PARAMS) {
            if (pair.startsWith(name + "=")) {
                return true;
            }
        }
        return false;
    }

    /** Marks url as reloaded, so that it is not reloaded again. */
    public static void remove(String url) {
        if (url != null) {
            sReloaded.add(url);
        }
    }

    public static void clear() {
        sReloaded.clear();
    }
}
