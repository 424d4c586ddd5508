package com.torbedor.iReader.online.ui.booklist.detail;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsActivityDetailTest {

    /** A list of more than a page of books, scrolled to its end on the edit screen, shows each of its books once. */
    @Test
    public void aLongListScrolledToItsEndShowsEachBookOnce() throws Exception {
        String[] books = {"30001", "30002", "30003", "30004", "30005", "30006", "40001", "50001", "50002", "50003", "50004", "50005"};
        AbsActivityDetail edit = (AbsActivityDetail) ActivityDetailEditTest.openEdit("13800002325", "Long list", books);
        ListView list = edit.findViewById(R.id.listView_lv);
        StartApp.waitUntil(() -> shown(list).size() > 0);
        for (int drags = 0; drags < 5 && shown(list).size() < books.length; drags++) {
            dragUp(edit, list);
        }
        assertEquals(Arrays.asList(books), shown(list));
    }

    /** The ids of the books in the list's rows, in order. */
    private static List<String> shown(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof AbsBeanDetail) {
                shown.add(((AbsBeanDetail) list.getItemAtPosition(i)).mBookId);
            }
        }
        return shown;
    }

    /** A finger drags the list up by its height, slowly, and lifts. */
    private static void dragUp(AbsActivityDetail edit, ListView list) throws Exception {
        long start = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 100, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 1100, MotionEvent.ACTION_UP, x, 0, 0));
        StartApp.waitUntil(() -> !edit.mIsLoading);
    }
}
