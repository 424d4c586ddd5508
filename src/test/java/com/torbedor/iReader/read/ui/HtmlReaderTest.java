package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torbedor.iReader.read.Config.ConfigChanger;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlReaderTest {

    /**
     * An HTML file tapped on the shelf opens in the HTML reader, which shows it and the page it links through the local
     * server; after the rest time set in the settings, the reader's rest reminder opens.
     */
    @Test
    public void htmlFileOpensInTheHtmlReader() throws Exception {
        String page = "<html><body><h1>Notes</h1><p>An HTML book.</p><a href=\"more.html\">more</a></body></html>";
        File book = ShelfReader.file("notes.html", page);
        ShelfReader.file("more.html", "<html><body>The linked page.</body></html>");
        new ConfigChanger().restMindTimeTo(15);
        Activity reader = opened(book);
        String shown = Shadows.shadowOf(webView(reader)).getLastLoadedUrl();
        assertTrue(shown, shown.endsWith("/notes.html"));
        assertEquals(page, fetch(shown));
        assertEquals("The linked page.", fetch(shown.replace("notes.html", "more.html")).replaceAll("<[^>]*>", ""));
        StartApp.screenshot(reader, "target/reader-html.png");
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        Intent started;
        do {
            started = Shadows.shadowOf(reader).getNextStartedActivity();
        } while (started != null && !Activity_RestMinder.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("the rest reminder", started);
    }

    /**
     * After the HTML reader has shown an HTML book and gone back to the shelf (with the open-book animation on, the shelf
     * plays its return), a CHM book tapped on the shelf opens in the HTML reader at its first page, its pages served
     * from the book by the local server.
     */
    @Test
    public void chmBookOpensInTheHtmlReaderAfterAnHtmlBook() throws Exception {
        File book = new File(com.torbedor.iReader.app.PATH.getBookDir() + "lamp.chm");
        try (InputStream in = HtmlReaderTest.class.getResourceAsStream("lamp.chm")) {
            java.nio.file.Files.copy(in, book.toPath());
        }
        File html = ShelfReader.file("notes.html", "<html><body><h1>Notes</h1></body></html>");
        new ConfigChanger().disableAnimation(true); // the switch as the shelf reads it: true plays the open and the return
        ShelfReader.importBooks(book, html);
        Activity shelf = StartApp.launch();
        Activity first = opened(shelf, html);
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Shadows.shadowOf(shelf).receiveResult(first.getIntent(), Shadows.shadowOf(first).getResultCode(), Shadows.shadowOf(first).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));

        Activity reader = opened(shelf, book);
        String shown = Shadows.shadowOf(webView(reader)).getLastLoadedUrl();
        assertTrue(shown, shown.endsWith("/index.html"));
        assertTrue(fetch(shown), fetch(shown).contains("<p>Nell carried the oil up the steps.</p>"));
        assertTrue(fetch(shown.replace("index.html", "two.html")).contains("<p>The sea lay still at dawn.</p>"));
        StartApp.screenshot(reader, "target/reader-chm.png");
    }

    /** The reader that a book tapped on the shelf opens, once its web view has loaded a page. */
    private static Activity opened(File book) throws Exception {
        ShelfReader.importBooks(book, ShelfReader.txt("other.txt"));
        return opened(StartApp.launch(), book);
    }

    private static Activity opened(Activity shelf, File book) throws Exception {
        ShelfReader.tapCover(shelf, book);
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivityForResult() != null);
        Intent open = Shadows.shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(Activity_BookBrowser_HTML.class.getName(), open.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performPause");

        Activity reader = Robolectric.buildActivity(Activity_BookBrowser_HTML.class, open).setup().get();
        StartApp.waitUntil(() -> Shadows.shadowOf(webView(reader)).getLastLoadedUrl() != null);
        return reader;
    }

    private static WebView webView(Activity reader) {
        return ShelfReader.findAll(reader.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
    }

    private static String fetch(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
