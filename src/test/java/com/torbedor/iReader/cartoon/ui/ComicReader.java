package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The comic tests' steps: the app from its start on Wi-Fi, the store tab's first channel page and
 * its bridge, and the comic reader that a command of that page opens.
 */
final class ComicReader {

    static final int COMIC = 40001;

    final Activity shelf;
    final StorePage page;
    final JavascriptAction bridge;

    ComicReader() throws Exception {
        wifi(true);
        shelf = StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        StorePage.views(root, NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(1).performClick();
        page = BookLibraryFragmentTest.shownPage(root, "/zybk/channel/index?key=PR2688");
        JavascriptAction found = null;
        for (CustomWebView web : StorePage.views(root, CustomWebView.class, new ArrayList<CustomWebView>())) {
            if (web.isShown() && page.url.equals(Shadows.shadowOf(web).getLastLoadedUrl())) {
                found = (JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
            }
        }
        bridge = found;
    }

    /** The device on Wi-Fi, or with no network at all. */
    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The comic's Read button on the store page: the reader that it starts, built and shown. */
    ActivityController<ActivityCartoon> read() throws Exception {
        bridge.do_command(page.command("Read", "\"FileId\":" + COMIC));
        return opened(shelf, ActivityCartoon.class);
    }

    /** The screen that the activity started, built and shown over it, as the system does it. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) throws Exception {
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(Activity.class, from, "performPause");
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The intent that the activity started goes to the reader below it (a single top screen). */
    static void back(Activity from, ActivityController<ActivityCartoon> reader) throws InterruptedException {
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        reader.newIntent(Shadows.shadowOf(from).getNextStartedActivity());
        reader.resume();
    }

    /** The reader shows the page of this chapter and number, drawn. */
    static CartoonPageView shown(ActivityCartoon reader, int chapter, int page) throws InterruptedException {
        StartApp.waitUntil(() -> shownPage(reader, chapter, page) != null);
        CartoonPageView shown = shownPage(reader, chapter, page);
        assertNotNull("page " + page + " of chapter " + chapter + " drawn", shown);
        return shown;
    }

    private static CartoonPageView shownPage(ActivityCartoon reader, int chapter, int page) {
        View pager = reader.findViewById(R.id.cartoon_content_vp);
        for (CartoonPageView view : StorePage.views(reader.getWindow().getDecorView(), CartoonPageView.class, new ArrayList<>())) {
            CartoonPaintHead.CartoonPage item = (CartoonPaintHead.CartoonPage) view.getTag(R.id.tag_key);
            // In page mode, the page that the pager shows fills it from its left edge.
            if (view.isShown() && view.getLeft() == pager.getScrollX() && item != null && item.mChapter != null
                    && item.mChapter.mChapID == chapter && item.mIndex == page && view.getPageBitmap() != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The reader closes as the back key closes it on a device, by its finish() (Robolectric's
     * Activity.onBackPressed only marks an activity finishing); a first read from the store asks
     * to keep the comic on the shelf: yes. The reader ends and the shelf comes to the front again.
     */
    void leave(ActivityController<ActivityCartoon> controller) throws InterruptedException {
        ActivityCartoon reader = controller.get();
        reader.finish();
        StartApp.waitUntil(() -> reader.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        if (!reader.isFinishing()) {
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        }
        StartApp.waitUntil(reader::isFinishing);
        controller.pause().stop().destroy();
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The comic's cover on the shelf tapped: the reader that the shelf starts. */
    ActivityController<ActivityCartoon> tapOnShelf() throws Exception {
        StorePage.views(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(0).performClick();
        StartApp.waitUntil(() -> cover() != null);
        // A user's pace: the shelf takes no tap while it reads its books again, nor one soon after another.
        StartApp.waitUntil(() -> !ShelfSyncManager.getInstance().isDataChanged());
        Thread.sleep(600);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull("the comic on the shelf", cover());
        touch(shelf, cover(), 0.5f, 0.5f);
        return opened(shelf, ActivityCartoon.class);
    }

    private BookImageView cover() {
        for (BookImageView cover : StorePage.views(shelf.getWindow().getDecorView(), BookImageView.class, new ArrayList<>())) {
            if (cover.isShown() && cover.getChildHolderAt(0) != null && cover.getChildHolderAt(0).mBookId == COMIC) {
                return cover;
            }
        }
        return null;
    }

    /** A user's pace: the app drops a tap that comes within 1.5 s of the one before (Util.inQuickClick). */
    static void userPace() throws InterruptedException {
        Thread.sleep(1500);
    }

    /** Taps the shown text in the view, waiting for it to show. */
    static void tap(View root, String text) throws InterruptedException {
        StartApp.waitUntil(() -> shownText(root, text) != null);
        assertNotNull(text + " shown", shownText(root, text));
        shownText(root, text).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static TextView shownText(View root, String text) {
        for (TextView view : StorePage.views(root, TextView.class, new ArrayList<>())) {
            if (view.isShown() && text.equals(String.valueOf(view.getText()))) {
                return view;
            }
        }
        return null;
    }

    /** A real tap in the activity's window at fractions of the view's width and height. */
    static void touch(Activity activity, View view, float fx, float fy) {
        com.torbedor.iReader.read.ui.ShelfReader.tap(activity, view, fx, fy);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** A swipe across the reader's page, from one fraction of its width to another. */
    static void swipe(Activity reader, float fromX, float toX) {
        View root = reader.getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() * fromX, y, 0));
        for (int i = 1; i <= 8; i++) {
            float x = root.getWidth() * (fromX + (toX - fromX) * i / 8);
            reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, i < 8 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
        }
        // The pager settles on the page as frames are drawn (its computeScroll); Robolectric draws none, so the test does.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(frame));
        }
    }

    /** The read menu's contents, opened from the shown page, and the chapter of this name chosen there for the reader. */
    static void choose(ActivityController<ActivityCartoon> reader, View page, String chapter) throws Exception {
        touch(reader.get(), page, 0.5f, 0.5f);
        tap(reader.get().getWindow().getDecorView(), "目录");
        ActivityCartoonChapters contents = opened(reader.get(), ActivityCartoonChapters.class).get();
        View root = contents.getWindow().getDecorView();
        StartApp.waitUntil(() -> shownText(root, chapter) != null);
        touch(contents, shownText(root, chapter), 0.5f, 0.5f);
        back(contents, reader);
    }
}
