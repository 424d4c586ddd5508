package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The settings tests' way in, as a user goes: the launcher, the mine tab, its settings row; then a
 * row by its text, and the screen that it opens.
 */
public final class SettingRun {

    private SettingRun() {
    }

    /** Starts the app and opens the settings screen from the mine tab. */
    public static Activity openSettings() throws Exception {
        return openSettings(StartApp.launch());
    }

    /** Opens the settings screen from the mine tab of this shelf. */
    public static Activity openSettings(Activity shelf) throws Exception {
        find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(3).performClick();
        StartApp.waitUntil(() -> MainTabConfig.sPosition == 3);
        Thread.sleep(300); // a user's second tap, not one the tabs drop as a double click
        shelf.findViewById(R.id.me_list_item_setting).performClick();
        return next();
    }

    /** Taps the row (or switch) showing this text and returns it. */
    public static TextView tap(Activity screen, int text) {
        TextView row = find(screen.getWindow().getDecorView(), TextView.class, screen.getString(text));
        if (row == null) {
            throw new AssertionError("no row " + screen.getString(text) + " on " + screen.getClass().getSimpleName());
        }
        row.performClick();
        idle();
        return row;
    }

    /** Opens the activity that the app asked for last, as the system would; null when none was asked for. */
    public static Activity next() {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A TXT book with this title on the shelf, opened from there; returns the reader once its page is in. */
    public static Activity openBook(Activity shelf, String title) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            for (int i = 0; i < 60; i++) {
                writer.write(title + ": line " + i + " of the story.\n");
            }
        }
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        items.add(new FileItem(file));
        final CountDownLatch added = new CountDownLatch(1);
        LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback() {
            public void startAdd() {
            }

            public void successAdd(ArrayList<FileItem> result, int count) {
                added.countDown();
            }

            public void addOne(FileItem item) {
            }
        }, true, false);
        added.await(10, TimeUnit.SECONDS);
        BookOpener.openBook(shelf, file.getAbsolutePath());
        Activity reader = next();
        final BookBrowserFragment page = (BookBrowserFragment) ((ActivityBase) reader).getCoverFragmentManager().getTopFragment();
        StartApp.waitUntil(() -> page.mCore.getPageContent() != null && page.mCore.getPageContent().length() > 0);
        return reader;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Draws the screen, with the dialog it shows and the windows that lie over other apps on top, to target/NAME.png. */
    public static void shot(Activity screen, String name) throws Exception {
        idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        Object windows = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (((WindowManager.LayoutParams) overlay.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlay.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
                overlay.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
                overlay.draw(canvas);
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static <T extends View> T find(View view, Class<T> type, CharSequence text) {
        return com.torbedor.iReader.local.LocalScreen.find(view, type, text);
    }
}
