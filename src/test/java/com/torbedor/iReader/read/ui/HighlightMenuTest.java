/*
 * Drives the reader's highlight menu through one open book, long-pressing the same point before
 * each action so that every action works on the same selected line. Each action is checked in a
 * different place: the clipboard, the highlight rows that DBAdapter returns, the stub server's
 * reports, the latest toast and the latest dialog. The colour step has to come before the erase
 * step, because erase is checked by the highlight list going from one row to none.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.GridView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReaderEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighlightMenuTest {

    /**
     * The highlight menu over a selected line: copy puts the line on the clipboard; a colour marks
     * it in that colour; erase takes the mark away; an error report reaches the server; share ends
     * in the share service's refusal; the dictionary, which can't be had, offers its install.
     */
    @Test
    public void highlightMenuCopiesColoursErasesReportsSharesAndOffersTheDictionary() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        r.longPress(0.5f, 0.4f);
        // Read right after the press, this is the selected text that every later check compares
        // with.
        String line = r.page.mCore.getHighlightContent(-1, 0);
        r.tapText(r.reader.getString(R.string.win_hl_copy));
        ClipboardManager clipboard = (ClipboardManager) r.reader.getSystemService(Context.CLIPBOARD_SERVICE);
        // String.valueOf turns an empty clipboard into "null", so a copy that never happened fails
        // here instead of throwing.
        assertEquals(line, String.valueOf(clipboard.getText()));

        r.longPress(0.5f, 0.4f);
        // The swatches sit beside the view showing the check mark in the same parent, and index 1
        // picks the second swatch.
        ShelfReader.tap(r.reader, ((android.view.ViewGroup) r.text("\u2713").getParent()).getChildAt(1), 0.5f, 0.5f);
        ArrayList<BookHighLight> marks = DBAdapter.getInstance().queryHighLightsList(r.page.mBook.getBookItem().mID);
        assertEquals(1, marks.size());
        assertEquals(line, marks.get(0).summary);
        // The stored colour must equal exactly the value that the second swatch writes.
        assertEquals(-11093194, marks.get(0).color);

        r.longPress(0.5f, 0.4f);
        r.tapText(r.reader.getString(R.string.win_hl_delete));
        // The list is empty after erase, so the colour step's highlight was the only row and erase
        // removed it.
        assertTrue(DBAdapter.getInstance().queryHighLightsList(r.page.mBook.getBookItem().mID).isEmpty());

        r.longPress(0.5f, 0.4f);
        r.tapText(r.reader.getString(R.string.win_hl_error));
        Dialog kinds = ShadowDialog.getLatestDialog();
        // Choosing the content-error kind sends the report.
        ShelfReader.tap(kinds, HighlightNoteTest.text(kinds, r.reader.getString(R.string.book_error_content)), 0.5f, 0.5f);
        // The report is sent asynchronously, so the test waits for the confirming toast before it
        // looks at the server.
        StartApp.waitUntil(() -> r.reader.getString(R.string.feedback_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Reports are kept per book under its mBookID as a string, and element 1 of the first
        // report holds the quoted text.
        assertEquals(line, ReaderEndpoints.reports(String.valueOf(r.page.mBook.getBookItem().mBookID)).get(0)[1]);

        r.longPress(0.5f, 0.4f);
        r.tapText(r.reader.getString(R.string.win_hl_share));
        Dialog card = ShadowDialog.getLatestDialog();
        StartApp.screenshot(card.getWindow(), "target/reader-share-card.png");
        ShelfReader.tap(card, card.findViewById(R.id.tv_share), 0.5f, 0.5f);
        // The platform list is the first GridView in the dialog that opens from the share card,
        // and item 0 is its first platform.
        GridView platforms = ShelfReader.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class,
                new ArrayList<GridView>()).get(0);
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        // Lets the click's queued work run before the toast is read.
        ShelfReader.idle();
        assertEquals(r.reader.getString(R.string.WXAppInstalled_noSpace), ShadowToast.getTextOfLatestToast());

        r.longPress(0.5f, 0.4f);
        r.tapText(r.reader.getString(R.string.win_hl_dict));
        Dialog install = ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing());
        // The helper throws AssertionError when no view shows this text, so this call is the check
        // that the install offer is on screen.
        HighlightNoteTest.text(install, r.reader.getString(R.string.dict_dlg_notinstall_message));
    }
}
