package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfShortcutTest {

    /**
     * More, then add to the desktop, pins a shortcut named after the book; the launcher's tap on it hands the
     * book's file to the app, which opens it in the reader; the manifest offers the app for another app's text file.
     */
    @Test
    public void desktopShortcutOpensTheBook() throws Exception {
        ShelfScreen.addBooks("apple.txt", "banana.txt");
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "apple"), 800);
        ShelfScreen.tap(root, "更多");
        ShelfScreen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "添加到桌面");
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("apple", pinned.get(0).getShortLabel());

        StartApp.launch(pinned.get(0).getIntent());
        Activity reader = APP.getCurrActivity();
        assertTrue(reader instanceof Activity_BookBrowser_TXT);
        assertEquals(PATH.getBookDir() + "apple.txt", reader.getIntent().getStringExtra("FilePath"));

        // Another app hands over a text file: the welcome screen is the one that takes it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(PATH.getBookDir() + "banana.txt")), "text/plain");
        List<ResolveInfo> takers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, takers.size());
        assertEquals("com.vellelor.iReader.ui.activity.WelcomeActivity", takers.get(0).activityInfo.name);
    }
}
