/*
 * Imports three books to the shelf through the local file manager, then checks what the
 * plugin-facing local search returns for parts of a name, for pinyin and for a miss. A second test
 * inserts a book hidden from the shelf straight into the database and expects no hit. Results are
 * compared as comma-joined names, in the order the search returns them.
 */
package com.torbedor.iReader.bookshelf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.torbedor.iReader.local.filelocal.LocalFileManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalBookSearcherTest {

    /**
     * The shelf search that plugins call finds imported books by a part of the name or of its pinyin, the
     * book whose match comes earliest first, and nothing for a text no book has.
     */
    @Test
    public void findsShelfBooksByNameAndPinyin() throws Exception {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        // Each file gets a few bytes of text, so the import sees a real, non-empty file.
        for (String name : new String[] {"三体.txt", "体育新闻.txt", "明朝那些事.epub"}) {
            File file = new File(PATH.getBookDir() + name);
            FileWriter writer = new FileWriter(file);
            writer.write("text");
            writer.close();
            items.add(new FileItem(file));
        }
        final CountDownLatch added = new CountDownLatch(1);
        LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback() {
            @Override
            public void startAdd() {
            }

            @Override
            public void successAdd(ArrayList<FileItem> result, int count) {
                added.countDown();
            }

            @Override
            public void addOne(FileItem item) {
            }
        }, true, false);
        // Only successAdd counts the latch down, so the searches run after the import has
        // finished, or the test fails after 10 seconds.
        assertTrue(added.await(10, TimeUnit.SECONDS));

        assertEquals("明朝那些事", names(PluginRely.searchLocalBook("那些")));
        assertEquals(PATH.getBookDir() + "明朝那些事.epub", PluginRely.searchLocalBook("明朝")[0].mBookPath);
        assertEquals("明朝那些事", names(PluginRely.searchLocalBook("mingchao")));
        // The earliest match comes first: 体 is at index 0 of 体育新闻 and at index 1 of 三体, so 体育新闻
        // comes before 三体.
        assertEquals("体育新闻,三体", names(PluginRely.searchLocalBook("体")));
        // In pinyin, ti starts tiyuxinwen at index 0 but comes at index 3 in santi, which gives
        // the same order.
        assertEquals("体育新闻,三体", names(PluginRely.searchLocalBook("ti")));
        // A text that matches no book gives null, not an empty array.
        assertNull(PluginRely.searchLocalBook("xiyouji"));
    }

    /** A book kept off the shelf is found neither by its name nor by its pinyin. */
    @Test
    public void skipsBooksHiddenFromTheShelf() throws Exception {
        BookItem hidden = new BookItem(PATH.getBookDir() + "红楼梦.epub");
        hidden.mShelfHide = true;
        DBAdapter.getInstance().insertBook(hidden);

        assertNull(PluginRely.searchLocalBook("红楼"));
        assertNull(PluginRely.searchLocalBook("honglou"));
    }

    /**
     * Joins the names with commas, in array order; an empty array gives an empty string.
     */
    private static String names(LocalSearchBookInfo[] found) {
        StringBuilder names = new StringBuilder();
        for (LocalSearchBookInfo info : found) {
            names.append(names.length() == 0 ? "" : ",").append(info.mBookName);
        }
        return names.toString();
    }
}
