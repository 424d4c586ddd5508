/*
 * Writes a note on a selected line and follows it through the empty-note refusal, the saved
 * highlight row, the drawing, the contents' notes list, an unchanged re-save and a reopened book.
 * It also holds text(), which HighlightMenuTest and IdeaTest use to find a dialog's view by its
 * exact text.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighlightNoteTest {

    /**
     * A long press selects the line; the highlight menu's note opens the idea dialog, which refuses
     * an empty note with the editor's message and saves a written one: the highlight is drawn,
     * listed in the contents' notes tab, and still there when the book is opened again.
     */
    @Test
    public void noteOnASelectedLineIsSavedDrawnListedAndKept() throws Exception {
        File book = ShelfReader.txt("story.txt");
        ShelfReader r = ShelfReader.open(book, ShelfReader.txt("other.txt")).shown();
        r.longPress(0.5f, 0.3f);
        String line = r.page.mCore.getHighlightContent(-1, 0);
        // Checks that the press landed on a text line of story.txt rather than on empty space. The
        // line is also the assertion message, so a failure shows what was selected.
        assertTrue(line, line.startsWith("Line "));
        r.screenshot("reader-selection");

        r.tapText(r.reader.getString(R.string.win_hl_note));
        Dialog idea = ShadowDialog.getLatestDialog();
        assertTrue(idea.isShowing());
        // Submitting before any text is entered must be refused.
        ShelfReader.tap(idea, text(idea, r.reader.getString(R.string.editor_submit)), 0.5f, 0.5f);
        assertEquals(r.reader.getString(R.string.editor_content_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) idea.findViewById(R.id.share_edit_note)).setText("A thought: fish &amp; chips,  twice");
        ShelfReader.tap(idea, text(idea, r.reader.getString(R.string.editor_submit)), 0.5f, 0.5f);

        ArrayList<BookHighLight> notes = DBAdapter.getInstance().queryHighLightsList(r.page.mBook.getBookItem().mID);
        assertEquals(1, notes.size());
        // The saved row keeps the selected line as its summary.
        assertEquals(line, notes.get(0).summary);
        assertTrue(notes.get(0).remark, notes.get(0).remark.contains("A thought"));
        // Asked with the saved row's id and 1, the core returns the line, so the highlight is now
        // part of the drawn page.
        assertEquals(line, r.page.mCore.getHighlightContent((int) notes.get(0).id, 1));
        r.screenshot("reader-note");

        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_marks));
        r.tapText(r.reader.getString(R.string.read_bz));
        // The notes tab fills asynchronously, so the test polls until the line appears.
        StartApp.waitUntil(() -> r.text(line) != null);
        r.screenshot("reader-notes-list");
        // Opened again from the list (a finger held on its row) and saved unchanged, the note is as it was.
        ShelfReader.longPress(r.reader, r.text(line), 0.5f, 0.5f);
        Dialog menu = ShadowDialog.getLatestDialog();
        ShelfReader.tap(menu, text(menu, r.reader.getString(R.string.notes_rename)), 0.5f, 0.5f);
        Dialog edit = ShadowDialog.getLatestDialog();
        ShelfReader.tap(edit, text(edit, r.reader.getString(R.string.editor_submit)), 0.5f, 0.5f);
        // The remark compared here was read before the re-save, so an unchanged submit must leave
        // it as it was.
        assertEquals(notes.get(0).remark, DBAdapter.getInstance().queryHighLightsList(r.page.mBook.getBookItem().mID).get(0).remark);
        // Closes the contents so that leave() starts from the reading page.
        r.key(android.view.KeyEvent.KEYCODE_BACK);

        r.leave();
        ShelfReader again = ShelfReader.tapOnShelf(r.shelf, book).shown();
        // The same id still returns the line after reopening, so the highlight was restored from
        // storage and not just from memory.
        assertEquals(line, again.page.mCore.getHighlightContent((int) notes.get(0).id, 1));
    }

    /**
     * Walks every TextView under the dialog's decor view and returns the first whose text equals
     * the given text exactly. Text that only contains the given text does not match, and null text
     * compares as "null". When nothing matches it throws AssertionError, so the calling test fails
     * at once.
     */
    static android.widget.TextView text(Dialog dialog, String text) {
        for (android.widget.TextView view : ShelfReader.findAll(dialog.getWindow().getDecorView(), android.widget.TextView.class,
                new ArrayList<android.widget.TextView>())) {
            if (text.equals(String.valueOf(view.getText()))) {
                return view;
            }
        }
        throw new AssertionError("no " + text);
    }
}
