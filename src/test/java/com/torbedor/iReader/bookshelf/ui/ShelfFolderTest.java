package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfFolderTest {

    /**
     * A book dragged onto another makes a folder of both, which is renamed from its open page; a book
     * dragged out of the folder goes back on the shelf; the bottom bar moves a book into a folder and
     * into a new one; sorted by name, folders sit by their names.
     */
    @Test
    public void foldersByDragAndByTheBottomBar() throws Exception {
        ShelfScreen.addBooks("apple.txt", "banana.txt", "cherry.txt", "damson.txt");
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "apple"), 800, ShelfScreen.cover(root, "banana"));
        assertEquals("damson,cherry,文件夹1[apple,banana]", ShelfScreen.shelf());

        ShelfScreen.press(shelf, ShelfScreen.cover(root, "文件夹1"), 0);
        ShelfScreen.tap(root, "文件夹1");
        EditText name = ShelfScreen.find(root, EditText.class, "文件夹1");
        name.setText("Fruit");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShelfScreen.run(1000);
        assertEquals("damson,cherry,Fruit[apple,banana]", ShelfScreen.shelf());
        StartApp.screenshot(shelf, "target/shelf-folder-renamed.png");

        ShelfScreen.press(shelf, ShelfScreen.cover(root, "apple"), 800, ShelfScreen.find(root, View.class, "已选择1本"));
        assertEquals("damson,cherry,apple,Fruit[banana]", ShelfScreen.shelf());
        StartApp.screenshot(shelf, "target/shelf-folder-dragged-out.png");

        ShelfScreen.tap(root, "移动到");
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "Fruit"), 0);
        ShelfScreen.run(1000);
        assertEquals("Fruit[apple,banana],damson,cherry", ShelfScreen.shelf());
        StartApp.screenshot(shelf, "target/shelf-folder-moved-in.png");

        ShelfScreen.tap(root, "完成");
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "cherry"), 800);
        ShelfScreen.tap(root, "移动到");
        ShelfScreen.tap(root, "新建文件夹");
        Dialog ask = ShadowDialog.getLatestDialog();
        ShelfScreen.find(ask.getWindow().getDecorView(), EditText.class, null).setText("Stone");
        ShelfScreen.tap(ask.getWindow().getDecorView(), "确定");
        ShelfScreen.run(1500);
        assertEquals("Stone[cherry],Fruit[apple,banana],damson", ShelfScreen.shelf());

        // By name, the renamed folder and the new one sit by their names among the books.
        ShelfScreen.tap(root, "完成");
        ShelfScreen.tap(root, "排序");
        ShelfScreen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "按书名");
        ShelfScreen.run(1500);
        assertEquals("damson,Fruit[apple,banana],Stone[cherry]", ShelfScreen.shelf());
        StartApp.screenshot(shelf, "target/shelf-folders-sorted-by-name.png");
    }
}
