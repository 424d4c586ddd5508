package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.IdeaManager;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ReaderEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdeaTest {

    static final String BOOK = "The Lighthouse at Gull Point";

    /**
     * On a store book, a signed-in reader writes a public idea on the page; the page counts its
     * ideas, another reader's from the server among them; a tap on the count lists them; the
     * contents' notes list the book's best notes, where the other reader's idea is praised.
     */
    @Test
    public void ideaWrittenCountedListedAndPraised() throws Exception {
        File book = storeBook();
        ShelfReader.importBooks(book, ShelfReader.txt("other.txt"));
        Activity shelf = StartApp.launch();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000011");
        otherReadersIdea("reader2", OTHERS, 0.02);
        ShelfReader.shelfTab(shelf);
        ShelfReader r = ShelfReader.tapOnShelf(shelf, book).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.win_idea));
        Dialog idea = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) idea.findViewById(R.id.share_edit_note)).setText("Nell is brave.");
        // An idea for everyone (a store book's ideas are, unless the reader chose otherwise).
        if (r.reader.getString(R.string.booklist_detail_for_self).contentEquals(((TextView) idea.findViewById(R.id.tv_for_permission)).getText())) {
            ShelfReader.tap(idea, idea.findViewById(R.id.ll_for_permission), 0.5f, 0.5f);
        }
        ShelfReader.tap(idea, HighlightNoteTest.text(idea, r.reader.getString(R.string.editor_submit)), 0.5f, 0.5f);
        // After the account server's check of the right to post.
        StartApp.waitUntil(() -> app.idea.db.IdeaManager.getInstance().queryList(r.page.mBook.getBookItem().mID, 1, 0, 1).size() == 1);
        assertEquals(1, app.idea.db.IdeaManager.getInstance().queryList(r.page.mBook.getBookItem().mID, 1, 0, 1).size());

        // The page's count, under the menu that is still open: the other reader's idea and this one.
        r.key(android.view.KeyEvent.KEYCODE_BACK);
        RectF count = ReflectionHelpers.getField(r.page.mCore, "mIdeaRect");
        r.screenshot("reader-idea-count");
        IdeaManager ideas = ReflectionHelpers.getField(r.page, "mIdeaManager");
        StartApp.waitUntil(() -> ideas.getPercentIdeaNum(1, r.page.mCore.getPageMinPercentInChapter(), r.page.mCore.getPageMaxPercentInChapter()) == 2);
        assertEquals(2, ideas.getPercentIdeaNum(1, r.page.mCore.getPageMinPercentInChapter(), r.page.mCore.getPageMaxPercentInChapter()));
        ShelfReader.tap(r.reader, r.page.mBookView, count.centerX() / r.page.mBookView.getWidth(), count.centerY() / r.page.mBookView.getHeight());
        StartApp.waitUntil(() -> r.text(OTHERS) != null);
        r.screenshot("reader-idea-list");

        // The contents' notes: the book's best notes, where the other reader's idea is praised.
        r.key(android.view.KeyEvent.KEYCODE_BACK);
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_marks));
        r.tapText(r.reader.getString(R.string.read_bz));
        // Below the reader's own notes, once they came: scrolled to the last.
        StartApp.waitUntil(() -> {
            for (android.support.v7.widget.RecyclerView list : ShelfReader.findAll(r.reader.getWindow().getDecorView(),
                    android.support.v7.widget.RecyclerView.class, new ArrayList<android.support.v7.widget.RecyclerView>())) {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            }
            ShelfReader.idle();
            return r.text(OTHERS) != null;
        });
        r.screenshot("reader-idea-best");
        android.view.View note = (android.view.View) r.text(OTHERS).getParent();
        while (note.findViewById(R.id.like_root) == null) {
            note = (android.view.View) note.getParent();
        }
        ShelfReader.tap(r.reader, note.findViewById(R.id.like_root), 0.5f, 0.5f);
        String praiser = com.torbedor.iReader.account.Account.getInstance().getUserName();
        StartApp.waitUntil(() -> ReaderEndpoints.praisesOf("reader2:0.02_reader2").contains(praiser));
        assertTrue(ReaderEndpoints.praisesOf("reader2:0.02_reader2").contains(praiser));
    }

    static final String OTHERS = "The lamp is the real hero.";

    /** The store's book 30001 as an EPUB, its store id its identifier. */
    static File storeBook() throws Exception {
        File file = new File(com.torbedor.iReader.app.PATH.getBookDir() + "lighthouse.epub");
        StringBuilder text = new StringBuilder("<html><body><h1>The Storm Lamp</h1>");
        for (int i = 0; i < 30; i++) {
            text.append("<p>Nell carried the oil up the steps, time ").append(i).append(".</p>");
        }
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            String[][] entries = {{"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>"},
                    {"content.opf", "<package><metadata><dc:identifier>30001</dc:identifier><dc:title>" + BOOK + "</dc:title>"
                            + "<dc:creator>Mara Ellison</dc:creator></metadata><manifest><item id=\"one\" href=\"one.xhtml\"/></manifest>"
                            + "<spine><itemref idref=\"one\"/></spine></package>"},
                    {"one.xhtml", text.append("</body></html>").toString()}};
            for (String[] entry : entries) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Another reader's public idea on the book, backed up to the server as the app backs ideas up. */
    static void otherReadersIdea(String usr, String remark, double percent) throws Exception {
        String json = "{\"usr\":\"" + usr + "\",\"books\":[{\"bookbase\":{\"name\":\"" + BOOK + "\",\"bookid\":\"" + usr + BOOK.length()
                + "\"},\"bookScaleNotes\":[{\"remark\":\"" + remark + "\",\"uniquecheck\":\"" + percent + "_" + usr + "\",\"marktime\":"
                + System.currentTimeMillis() + ",\"chapterId\":1,\"scale\":" + percent + ",\"notesType\":2}]}]}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection post = (HttpURLConnection) new java.net.URL(URL.URL_BACKUP).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(zipped.toByteArray());
        }
        assertEquals(200, post.getResponseCode());
    }
}
