package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfSearchTest {

    /**
     * The toolbar's search opens the search plugin's page (shipped in the app); a keyword finds the shelf's
     * books by a part of the name or of its pinyin, and one that no book has gets the app's "nothing found".
     */
    @Test
    public void toolbarSearchFindsShelfBooksByNameOrPinyin() throws Exception {
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        ShelfScreen.addBooks("明朝那些事.txt", "三体.txt");
        ShelfScreen.tap(shelf.getWindow().getDecorView(), "搜索");
        ShelfScreen.run(1000);
        EditText keyword = ShelfScreen.find(shelf.getWindow().getDecorView(), EditText.class, null);

        search(keyword, "那些");
        assertNotNull(ShelfScreen.find(shelf.getWindow().getDecorView(), android.widget.TextView.class, "明朝那些事"));
        assertNull(ShelfScreen.find(shelf.getWindow().getDecorView(), android.widget.TextView.class, "三体"));
        StartApp.screenshot(shelf, "target/shelf-search-hit.png");
        search(keyword, "santi");
        assertNotNull(ShelfScreen.find(shelf.getWindow().getDecorView(), android.widget.TextView.class, "三体"));

        search(keyword, "xiyouji");
        assertNotNull(ShelfScreen.find(shelf.getWindow().getDecorView(), android.widget.TextView.class, "没有找到与“xiyouji”相关的书籍"));
        StartApp.screenshot(shelf, "target/shelf-search-none.png");
    }

    private static void search(EditText keyword, String word) throws Exception {
        keyword.setText(word);
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShelfScreen.run(500);
    }
}
