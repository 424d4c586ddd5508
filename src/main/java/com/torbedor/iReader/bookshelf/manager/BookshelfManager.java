/*
 * Parses the bundled internal_books XML once into a list of book ids. That list is used to find
 * which of those books the database already holds, and to tag their download URLs. The icon
 * methods go through the generated drawable class by reflection and write each matching image as a
 * PNG file into a directory taken from PATH. getInstance creates the singleton lazily, and the id
 * list is built under the instance lock on first use.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 书架的内置书与阅读页用到的本地图标：内置书（raw/internal_books 列出的书）的编号与下载参数，
 * 以及把随应用带的投票、礼物背景、作者排名图标放到阅读页模板读取的目录里。
 */
public class BookshelfManager {

    /**
     * Name prefixes: a drawable is copied when its field name starts with any prefix in the array.
     */
    private static final String[] CHAPTER_VOTE_ICONS = { "chap_vote_" };
    private static final String[] GIFT_BG_ICONS = { "gift_bg_" };
    private static final String[] RANK_ICONS = { "icon_best_selling", "icon_user_recommend", "icon_potential",
            "author_best_sell_tittle", "author_popular_tittle", "author_potential_tittle" };

    private static BookshelfManager instance;

    private List<Integer> internalBookIds;

    public static synchronized BookshelfManager getInstance() {
        if (instance == null) {
            instance = new BookshelfManager();
        }
        return instance;
    }

    /** 内置书中已在书架上的书的编号 */
    public List<Integer> getInsertBookIds() {
        // Each bundled id is checked against the database, so this costs one query per bundled
        // book.
        List<Integer> ids = new ArrayList<Integer>();
        for (int bookId : getInternalBookIds()) {
            if (DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
                ids.add(bookId);
            }
        }
        return ids;
    }

    /** 内置书的下载地址带上 internalBook=1，其他书的地址不变 */
    public String appendInternalBookParam(String url, int bookId) {
        // A null URL, or a book not in the bundled list, comes back unchanged.
        if (url == null || !getInternalBookIds().contains(bookId)) {
            return url;
        }
        return URL.replaceUrlParam(url, "internalBook", "1");
    }

    public void initChapterVoteIcon() {
        copyIcons(CHAPTER_VOTE_ICONS, PATH.getChapterVoteDir());
    }

    public void initGiftBgIcon() {
        copyIcons(GIFT_BG_ICONS, PATH.getChapGiftDir());
    }

    public void initRankBgIcon() {
        copyIcons(RANK_ICONS, PATH.getChapAdvDir());
    }

    private synchronized List<Integer> getInternalBookIds() {
        // The list is cached even when parsing fails, so a failed or partial parse is not retried
        // on later calls.
        if (internalBookIds == null) {
            internalBookIds = new ArrayList<Integer>();
            try {
                XmlPullParser parser = android.util.Xml.newPullParser();
                InputStream in = APP.getResources().openRawResource(R.raw.internal_books);
                try {
                    parser.setInput(in, "UTF-8");
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && "BookId".equals(parser.getName())
                                && parser.getAttributeCount() > 0) {
                            // Only the first attribute of each BookId element is read, as a
                            // decimal integer; a non-number throws and ends the parse, keeping the
                            // ids read so far.
                            internalBookIds.add(Integer.parseInt(parser.getAttributeValue(0)));
                        }
                    }
                } finally {
                    // The stream is closed whether the parse finishes or throws.
                    FILE.close(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return internalBookIds;
    }

    /** Every bundled drawable whose name starts with one of the prefixes is saved as a PNG under its own name. */
    private static void copyIcons(String[] prefixes, String dir) {
        // Reflection over R.drawable's fields lists the name of every bundled drawable.
        for (Field field : R.drawable.class.getFields()) {
            for (String prefix : prefixes) {
                if (field.getName().startsWith(prefix)) {
                    // The target path is dir followed directly by the field name, with no
                    // separator or extension added.
                    saveIcon(field, dir + field.getName());
                    // The break stops a name that matches more than one prefix from being saved
                    // twice.
                    break;
                }
            }
        }
    }

    private static void saveIcon(Field field, String path) {
        FileOutputStream out = null;
        try {
            // field.getInt(null) reads the static resource id; if decoding gives null, no file is
            // written.
            Bitmap bitmap = BitmapFactory.decodeResource(APP.getResources(), field.getInt(null));
            if (bitmap != null) {
                out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // On any failure the file is deleted, so a partly written PNG is not left behind.
            FILE.deleteFileSafe(path);
        } finally {
            FILE.close(out);
        }
    }
}
