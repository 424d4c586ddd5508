package com.torbedor.iReader.local.fileindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torbedor.iReader.DB.DBAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileIndexManagerTest {

    /**
     * The import page's scan of the storage finds a TXT and an EPUB in a folder, passes over a TXT under
     * 10K, puts the chosen books on the shelf, and the next scan shows them as imported.
     */
    @Test
    public void scanFindsBooksAndAddsTheChosenToTheShelf() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/novels");
        assertTrue(dir.mkdirs());
        File txt = new File(dir, "长篇.txt");
        File epub = new File(dir, "short.epub");
        Files.write(txt.toPath(), new byte[12 * 1024]);
        Files.write(epub.toPath(), new byte[2048]);
        Files.write(new File(dir, "note.txt").toPath(), new byte[300]);

        ArrayList<FileIndexItem> found = scan(dir);
        assertEquals(Arrays.asList(epub.getPath(), txt.getPath()),
                found.stream().map(item -> item.mFilePath).sorted().collect(Collectors.toList()));
        for (FileIndexItem item : found) {
            assertFalse(item.mIsImport);
            item.mSelect = true;
        }

        final BlockingQueue<Integer> added = new LinkedBlockingQueue<Integer>();
        FileIndexManager.getInstance().addFileIndex2Shelf(found, new FileIndexManager.AddCallback() {
            @Override
            public void successAdd(ArrayList<FileIndexItem> items, int count) {
                added.add(count);
            }

            @Override
            public void startAdd() {
            }
        }, false, false);
        assertEquals(Integer.valueOf(2), added.poll(10, TimeUnit.SECONDS));
        assertNotNull(DBAdapter.getInstance().queryBook(txt.getPath()));
        assertNotNull(DBAdapter.getInstance().queryBook(epub.getPath()));

        ArrayList<FileIndexItem> again = scan(dir);
        assertEquals(2, again.size());
        for (FileIndexItem item : again) {
            assertTrue(item.mIsImport);
        }
    }

    /** Runs the page's scan of every volume and keeps the books found in dir, without the title rows. */
    private static ArrayList<FileIndexItem> scan(File dir) throws InterruptedException {
        BlockingQueue<ArrayList<FileIndexItem>> result = new LinkedBlockingQueue<ArrayList<FileIndexItem>>();
        FileSearchTask.setSearchDataCallback(result::add);
        FileIndexManager.getInstance().createFileIndex(false, null);
        return result.poll(10, TimeUnit.SECONDS).stream()
                .filter(item -> item.mUIType == 0 && item.mFilePath.startsWith(dir.getPath() + File.separator))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
