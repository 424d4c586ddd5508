package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * The top bar's search finds the words in the book, also where a line's end splits them; a
     * place from the list opens its page, the quick bar goes to the next place and back; words
     * that aren't there end in the window's own message.
     */
    @Test
    public void searchFindsJumpsAndSaysWhenNothingIsFound() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 2; c++) {
            text.append("第").append(c).append("章 Part ").append(c).append('\n');
            for (int i = 0; i < 30; i++) {
                text.append(i == 20 ? "Here lies a hidden trea\nsure of part " + c + ".\n" : "Line " + i + " of part " + c + ".\n");
            }
        }
        ShelfReader r = ShelfReader.open(ShelfReader.file("map.txt", text.toString()), ShelfReader.txt("other.txt")).shown();
        search(r, "treasure");
        StartApp.waitUntil(() -> r.text(r.reader.getString(R.string.win_search_count, 2)) != null);
        ListView places = ShelfReader.findAll(r.reader.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
        assertEquals(2, places.getAdapter().getCount());
        r.screenshot("reader-search");
        places.performItemClick(places.getChildAt(0), 0, 0);
        ShelfReader.idle();
        assertEquals(0, r.page.mCore.getChapIndexCur());
        assertTrue(r.page.mCore.getPageContent(), r.page.mCore.getPageContent().contains("trea\nsure of part 1"));
        r.screenshot("reader-search-found");

        r.tapText(r.reader.getString(R.string.win_search_next));
        assertEquals(1, r.page.mCore.getChapIndexCur());
        assertTrue(r.page.mCore.getPageContent().contains("trea\nsure of part 2"));
        r.tapText(r.reader.getString(R.string.win_search_prev));
        assertEquals(0, r.page.mCore.getChapIndexCur());

        r.tapText(r.reader.getString(R.string.win_search_list));
        search(r, "nowhere");
        StartApp.waitUntil(() -> r.text(r.reader.getString(R.string.win_search_none)) != null);
        assertTrue(r.text(r.reader.getString(R.string.win_search_none)).isShown());
    }

    /** The words typed into the search window, opened from the menu's top bar when it isn't open, and its search button. */
    private static void search(ShelfReader r, String words) throws Exception {
        if (ShelfReader.findAll(r.reader.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).isEmpty()) {
            r.tapPage(0.5f);
            r.tapText(r.reader.getString(R.string.win_search));
        }
        EditText input = ShelfReader.findAll(r.reader.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
        input.setText(words);
        // The window's search button, beside the input.
        ShelfReader.tap(r.reader, ((android.view.ViewGroup) input.getParent()).getChildAt(1), 0.5f, 0.5f);
    }
}
