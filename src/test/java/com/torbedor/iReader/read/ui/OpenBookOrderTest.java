package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenBookOrderTest {

    /** A store order of another book while a book is open in the reader downloads at once, and the open book stays when the reader comes back. */
    @Test
    public void anotherBooksOrderLeavesTheOpenBook() throws Exception {
        File book = ShelfReader.txt("reading.txt");
        ShelfReader reader = ShelfReader.open(book, ShelfReader.txt("other.txt")).shown();
        // Robolectric's StatFs reports no free space unless told.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        StorePage channel = StorePage.storeTab(reader.shelf);
        JavascriptAction bridge = channel.bridge(reader.shelf.getWindow().getDecorView());

        // A store page over the reader orders another book.
        ReflectionHelpers.callInstanceMethod(Activity.class, reader.reader, "performPause");
        bridge.do_command(channel.command("Add to shelf", "\"FileId\":30005"));
        StorePage.shelved("Small Essays on Rain.ebk3");

        ReflectionHelpers.callInstanceMethod(Activity.class, reader.reader, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        ShelfReader.idle();
        assertFalse(reader.reader.isFinishing());
        assertTrue(book.exists());
        assertTrue(DBAdapter.getInstance().queryBook(book.getPath()) != null);
    }
}
