package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.AbstractBook;

/**
 * Follows the links on the reader's pages: the full book of a trial ("iReaderEpub://book?bookid="),
 * web pages, a chapter advert ("iReaderChapAdv://" and its address), the gift links
 * ("iReaderGiftSend://1" and "2"), and places in the book itself.
 */
public class BookDataHolder {

    private static final String EPUB_BOOK = "iReaderEpub://book?bookid=";
    private static final String CHAP_ADV = "iReaderChapAdv://";
    private static final String GIFT_SEND = "iReaderGiftSend://";
    /** The gift page answers with this request code; the reader shows the gift sent. */
    private static final int REQUEST_GIFT = 8457;

    private AbstractBook mBook;
    private String mChapPageAdId;

    public void setBook(AbstractBook book) {
        mBook = book;
    }

    /** The advert on the chapter's last page; its link comes through doLinkChapAdvertise. */
    public void setChapPageAdId(String adId) {
        mChapPageAdId = adId;
    }

    public void gotoLink(Activity activity, AbstractBook book, String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        if (link.startsWith(EPUB_BOOK)) {
            OnlineUrlLauncher.startOnlineURL(activity, URL.URL_BOOK_ONLINE_DETAIL + link.substring(EPUB_BOOK.length()), false);
        } else if (isWeb(link)) {
            OnlineUrlLauncher.startOnlineURL(activity, link, false);
        } else {
            int scheme = link.indexOf("://");
            String target = scheme < 0 ? link : link.substring(scheme + 3);
            if (isWeb(target)) {
                OnlineUrlLauncher.startOnlineURL(activity, target, false);
            } else if (core.getPositionChapIndex(target) >= 0) {
                AbstractBook b = book != null ? book : mBook;
                if (b != null) {
                    b.setLastGotoPosition(b.getCurrReadPostion());
                    b.onGotoPosition(target);
                }
            }
        }
    }

    /** A chapter advert: the address after the scheme opens. */
    public void doLinkChapAdvertise(Activity activity, String link) {
        String target = link.startsWith(CHAP_ADV) ? link.substring(CHAP_ADV.length()) : link;
        if (isWeb(target)) {
            OnlineUrlLauncher.startOnlineURL(activity, target, false);
        }
    }

    /** Opens the gift page for the chapter; the digit after the scheme is where it was asked from. */
    public void handleGiftLink(Activity activity, String link, int bookId, String bookName, int chapIndex) {
        Bundle bundle = new Bundle();
        bundle.putString("id", String.valueOf(bookId));
        bundle.putInt("chapterId", chapIndex);
        bundle.putString("name", bookName);
        String from = link.substring(GIFT_SEND.length());
        bundle.putInt("fromType", from.startsWith("2") ? 2 : 1);
        UrlRouter.startActivityOrFragmentForResult(true, activity,
                UrlRouter.makePluginUrl("pluginwebdiff_freebookstore2") + "/SendGiftFragment", bundle, REQUEST_GIFT, true);
    }

    private static boolean isWeb(String link) {
        return link.startsWith("http://") || link.startsWith("https://");
    }
}
