/*
 * Drives the import page's folder tab end to end under Robolectric. The test writes files into
 * external storage, opens the page through the shelf's add menu with LocalScreen's helpers, and
 * then checks the path label, the file list, the book database and the page's search results.
 * Between steps it lets the app's threads and main looper settle with run or StartApp.waitUntil,
 * so each assertion sees the finished effect of the tap before it.
 */
package com.torbedor.iReader.local.filelocal;

import static com.torbedor.iReader.local.LocalScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import ui.filepicker.LocalPathPopup;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalBookFolderTabTest {

    /**
     * The title's menu switches to the folder tab; its path popup goes up a level and its back button to the
     * storage root; a folder tapped into lists its books but not a picture; select all adds them into a shelf
     * folder named like the directory, and they are marked; sorted by size the bigger comes first. Back on the
     * scan tab, the page's filter finds a book by a part of its name and tells when nothing matches.
     */
    @Test
    public void folderTabAddsAFoldersBooksIntoAShelfFolder() throws Exception {
        // The assertTrue fails when the folder already exists, since mkdirs then returns false.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/novels");
        assertTrue(dir.mkdirs());
        for (String name : new String[] {"长篇.txt", "photo.jpg"}) {
            // Both files hold 12 KB of zeros. The epub below gets 20 KB, so that sorting by size
            // later puts it ahead of 长篇.txt (20 KB against 12 KB).
            Files.write(new File(dir, name).toPath(), new byte[12 * 1024]);
        }
        Files.write(new File(dir, "short.epub").toPath(), new byte[20 * 1024]);
        ActivityBookShelf shelf = openFromAddMenu("本机导入");
        LocalBookFragment page = (LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment();
        // The returned list is not kept here. The call only waits until the scan tab has filled
        // before the tab is switched.
        scanList(page);
        View root = page.getView();
        tap(root.findViewById(R.id.titlebar_stub), "智能导入");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "手机目录");
        TextView path = (TextView) root.findViewById(R.id.local_path);
        // The folder tab opens on the app's own books folder, shown relative to the storage root.
        assertEquals("目录：/midu/books/", path.getText().toString());
        path.performClick();
        run(300);
        ListView levels = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.file_local_path_list_id);
        // The loop does not stop at the match, so every row named midu is tapped.
        for (int i = 0; i < levels.getCount(); i++) {
            if ("midu".equals(((LocalPathPopup.PathItem) levels.getItemAtPosition(i)).itemName)) {
                levels.performItemClick(null, i, i);
            }
        }
        run(500);
        assertEquals("目录：/midu", path.getText().toString());
        // 上一级 then climbs one more level, from /midu to the root.
        tap(root, "上一级");
        assertEquals("目录：/", path.getText().toString());

        // The list is looked up from the path label's grandparent. This finds the list beside this
        // label, not another view with the same id, such as the scan tab's list found by scanList.
        ListView files = (ListView) ((View) path.getParent().getParent()).findViewById(R.id.file_browser_list_id);
        open(files, "Download");
        open(files, "novels");
        assertEquals("目录：/Download/novels", path.getText().toString());
        // photo.jpg is on disk but must not be listed; only the two books are.
        assertNull(row(files, "photo.jpg"));
        tap(root.findViewById(R.id.llBottom), "全选");
        tap(root.findViewById(R.id.llBottom), "加入书架");
        // The dialog's check box is ticked before confirming. The class check below expects the
        // books to be filed under the directory's name, novels.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, null).performClick();
        confirm();
        // Waits until the last file is in the database before reading the other book's class.
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBook(new File(dir, "short.epub").getPath()) != null);
        run(300);
        assertEquals("novels", DBAdapter.getInstance().queryBook(new File(dir, "长篇.txt").getPath()).mClass);
        assertTrue(row(files, "short.epub").findViewById(R.id.tvinclude).isShown());
        shot(shelf.getWindow().getDecorView(), "local-folder");
        // Before sorting, 长篇.txt sits at index 1. After 按大小, the 20 KB short.epub must be at index
        // 0, ahead of the 12 KB file.
        assertEquals("长篇.txt", ((FileItem) files.getItemAtPosition(1)).mFile.getName());
        tap(root.findViewById(R.id.titlebar_stub), "排序");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "按大小");
        assertEquals("short.epub", ((FileItem) files.getItemAtPosition(0)).mFile.getName());

        // The title's menu now reads 手机目录, and its dialog offers 智能导入 to return to the scan tab
        // before searching there.
        tap(root.findViewById(R.id.titlebar_stub), "手机目录");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "智能导入");
        root.findViewById(R.id.titlebar_stub).findViewById(R.id.menu_local_search_id).performClick();
        run(500);
        EditText search = (EditText) root.findViewById(R.id.search_edit_id);
        // "长" matches only 长篇 among the scanned books, so the results hold exactly one row.
        search.setText("长");
        run(300);
        ListView results = (ListView) root.findViewById(R.id.lv_search_books);
        assertEquals(1, results.getCount());
        assertNotNull(row(results, "长篇"));
        // A query matching no file shows the empty message, which quotes the query.
        search.setText("西游");
        run(300);
        assertTrue(find(root, TextView.class, "没有找到与“西游”相关的书籍").isShown());
        shot(shelf.getWindow().getDecorView(), "local-filter");
    }
}
