/*
 * Covers the avatar upload. The first test writes a photo file and registers Photos under the
 * media store's authority so the album screens list it. It then drives settings, the profile
 * page's avatar command, the chooser dialog, the ActivityUploadIcon album grid and the
 * ActivityUploadIconEdit crop. Each screen's result is passed back by hand with receiveResult,
 * innermost first, and the test then checks the avatar the server keeps and the one the mine tab
 * shows. The second test sends hand-built multi-touch events to the crop view and compares its
 * image matrix before and after. fingers builds those events; shownWeb and tap wait for a shown
 * page or grid tile before acting.
 */
package com.torbedor.iReader.uploadicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityUploadIconTest {

    /** The device's photo library: one picture in the Camera album, as the system's media store lists it. */
    public static class Photos extends ContentProvider {
        /**
         * Static so the test can set it before the provider is queried; query reads it for every
         * row.
         */
        static File sPhoto;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; only the external images address gets
            // a row, and any other address gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Each requested column is filled by name, and any column not named here gets
                    // 7; for projection {"_id", "_data"} the row is {7, the photo's path}.
                    row[i] = column.equals("_data") ? sPhoto.getPath() : column.equals("_size") ? sPhoto.length()
                            : column.equals("bucket_display_name") ? "Camera" : column.equals("mime_type") ? "image/jpeg"
                            : column.equals("title") ? "sea" : 7;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Settings → 个人资料: the page's avatar button offers camera or album; a photo from the album, cropped on
     * the edit screen, goes to the page's upload address; the account server keeps it as the user's avatar, the
     * page loads again showing it, and the mine tab's head shows it.
     */
    @Test
    public void anAlbumPhotoCroppedBecomesTheAvatar() throws Exception {
        // The file sits in DCIM/Camera, matching the bucket name the provider reports.
        Photos.sPhoto = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/sea.jpg");
        Photos.sPhoto.getParentFile().mkdirs();
        Bitmap sea = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        sea.eraseColor(Color.rgb(30, 120, 200));
        // A fixed seed gives the same noise on every run; the noise covers only the left 100
        // columns, and the rest stays the solid blue erased above.
        java.util.Random waves = new java.util.Random(1);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 300; y++) {
                // OR-ing in 0xFF000000 gives each noise pixel full alpha.
                sea.setPixel(x, y, waves.nextInt() | 0xFF000000); // a shore of pebbles: a photo's size, not a blank one's
            }
        }
        try (FileOutputStream out = new FileOutputStream(Photos.sPhoto)) {
            sea.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registering under MediaStore.AUTHORITY routes the app's media queries to Photos.
        Robolectric.buildContentProvider(Photos.class).create(MediaStore.AUTHORITY);

        Activity shelf = StartApp.launch();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000024");
        Activity settings = SettingRun.openSettings(shelf);
        SettingRun.tap(settings, R.string.setting_user_info);
        Activity screen = SettingRun.next();
        // The profile page opens either in a new screen or inside settings itself; host is
        // whichever screen holds it.
        Activity host = screen == null ? settings : screen;
        CustomWebView web = shownWeb(host);
        StorePage info = StorePage.load(Shadows.shadowOf(web).getLastLoadedUrl());
        ((JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                .do_command(info.command("更换头像", "upfile"));
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView items = StorePage.views(choice.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Clicks the entry whose adapter id is 2, passing that id to the click as well.
            if (items.getAdapter().getItemId(i) == 2) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, 2);
            }
        }

        // The pick request is kept so its result can later be handed back to host.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ActivityUploadIcon.class.getName(), pick.intent.getComponent().getClassName());
        Activity album = Robolectric.buildActivity(ActivityUploadIcon.class, pick.intent).setup().get();
        // The album tile must be tapped first; only then does the grid show photo tiles.
        tap(album, Album.SHOW_ALUME_STYLE);
        tap(album, Album.SHOW_PHOTO_STYLE);
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(album).getNextStartedActivityForResult();
        Activity edit = Robolectric.buildActivity(ActivityUploadIconEdit.class, crop.intent).setup().get();
        SettingRun.idle();
        SettingRun.shot(edit, "avatar-crop");
        SettingRun.tap(edit, R.string.menu_icon_use);
        // Using the crop finishes the edit screen, so the wait ends when the upload step is done.
        StartApp.waitUntil(edit::isFinishing);
        assertTrue("the crop was uploaded", edit.isFinishing());

        // The edit result goes to the album first, which finishes on receiving it; the album's own
        // result then goes to host.
        Shadows.shadowOf(album).receiveResult(crop.intent, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        assertTrue(album.isFinishing());
        // Blanking the view makes the following wait succeed only once the page loads its address
        // again; otherwise the last URL would already match.
        web.loadUrl("about:blank");
        Shadows.shadowOf(host).receiveResult(pick.intent, Shadows.shadowOf(album).getResultCode(), Shadows.shadowOf(album).getResultIntent());
        StartApp.waitUntil(() -> info.url.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertEquals("the page loads again", info.url, Shadows.shadowOf(web).getLastLoadedUrl());
        StorePage after = StorePage.load(info.url);
        // (?s) lets . cross line breaks, and the greedy prefix takes the src of the last
        // single-quoted img; "a&amp;b" becomes "a&b". If no img is present, the whole HTML is left
        // unchanged.
        String avatar = after.html.replaceAll("(?s).*<img src='([^']*)'.*", "$1").replace("&amp;", "&");
        assertTrue(after.html, avatar.contains("/avatar?usr=" + Account.getInstance().getUserName()));

        // The picture kept is the crop: the sea's blue, 300 pixels square.
        Bitmap kept = android.graphics.BitmapFactory.decodeStream(new java.net.URL(avatar).openStream());
        // 300 pixels wide is the square crop, not the 400 by 300 photo.
        assertEquals(300, kept.getWidth());
        int middle = kept.getPixel(150, 150);
        // The blue fill is rgb(30, 120, 200), so blue exceeds red by 170; the pixel's hex is the
        // failure message.
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > Color.red(middle) + 100);

        // Finishing the profile screen lets the mine tab be opened on the shelf.
        host.finish();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        ImageView face = StorePage.views(head, ImageView.class, new ArrayList<>()).get(0);
        // The cast assumes the head image holds a BitmapDrawable by the time the wait polls.
        StartApp.waitUntil(() -> ((BitmapDrawable) face.getDrawable()).getBitmap() != null);
        assertEquals("the mine tab's head shows the avatar", 300, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
        StartApp.screenshot(shelf, "target/avatar-mine.png");
    }

    /** On the crop screen, a photo zoomed with two fingers and then dragged by the finger that stays moves by that finger's way, not by its gap to the lifted one. */
    @Test
    public void aZoomedPhotoFollowsTheFingerThatStays() throws Exception {
        // Reuses the first test's path; the picture's content doesn't matter here, only that a 400
        // by 300 file exists.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/sea.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StartApp.launch();
        Activity edit = Robolectric.buildActivity(ActivityUploadIconEdit.class,
                new Intent().putExtra("Album", Uri.parse(photo.getPath()))).setup().get();
        SettingRun.idle();
        ImageView view = edit.findViewById(R.id.iv_photo);
        float[] start = new float[9];
        view.getImageMatrix().getValues(start);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Finger id 0 goes down at x - 100.
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, y, 0, x - 100));
        // Shifting 1 into the pointer index bits (1 << 8) marks pointer index 1, the second
        // finger, as the one going down, at x + 100; the gap is 200.
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), y, 0, x - 100, x + 100));
        // Each step spreads the fingers 20 px further each way; at step 5 they are at x - 200 and
        // x + 200, a gap of 400, twice the start.
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(fingers(time + step * 20, MotionEvent.ACTION_MOVE, y, 0, x - 100 - step * 20, x + 100 + step * 20));
        }
        // With no index bits set, pointer index 0 (id 0, at x - 200) is the one lifted.
        view.dispatchTouchEvent(fingers(time + 120, MotionEvent.ACTION_POINTER_UP, y, 0, x - 200, x + 200));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        // Only id 1 remains, moved from x + 200 to x + 190, so the expected shift is -10 px.
        view.dispatchTouchEvent(fingers(time + 140, MotionEvent.ACTION_MOVE, y, 1, x + 190));
        float[] dragged = new float[9];
        view.getImageMatrix().getValues(dragged);
        // Doubling the finger gap should scale the picture by more than 1.5 times its start.
        assertTrue("zoomed", zoomed[Matrix.MSCALE_X] > 1.5f * start[Matrix.MSCALE_X]);
        assertEquals("the picture moves 10 px left with the finger", -10f, dragged[Matrix.MTRANS_X] - zoomed[Matrix.MTRANS_X], 0.5f);
    }

    /** One event of fingers at these x, all at height y, their ids counted from the first. */
    private static MotionEvent fingers(long time, int action, float y, int first, float... xs) {
        // Each pointer gets id first + i, x from xs and the shared y; the pointer count is
        // xs.length.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = first + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = y;
        }
        // The event's down time and event time are both the given time; meta state, buttons,
        // device, edge flags, source and flags are 0, and precision is 1.
        return MotionEvent.obtain(time, time, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Waits for a shown CustomWebView that has loaded an address and returns the first in tree
     * order; if the wait ends with none, get(0) throws.
     */
    private static CustomWebView shownWeb(Activity screen) throws Exception {
        List<CustomWebView> webs = new ArrayList<>();
        StartApp.waitUntil(() -> {
            webs.clear();
            for (CustomWebView web : StorePage.views(screen.getWindow().getDecorView(), CustomWebView.class, new ArrayList<CustomWebView>())) {
                if (web.isShown() && Shadows.shadowOf(web).getLastLoadedUrl() != null) {
                    webs.add(web);
                }
            }
            return !webs.isEmpty();
        });
        return webs.get(0);
    }

    /** Taps the first grid tile of an album or a photo (Album's image type), once the grid shows one. */
    private static void tap(Activity screen, int type) throws Exception {
        // Each poll rebuilds the list from tiles tagged with an Album of the requested type,
        // clicks the first in tree order and idles so the click's work runs.
        List<RelativeLayout> tiles = new ArrayList<>();
        StartApp.waitUntil(() -> {
            tiles.clear();
            for (RelativeLayout tile : StorePage.views(screen.getWindow().getDecorView(), RelativeLayout.class, new ArrayList<RelativeLayout>())) {
                if (tile.getTag() instanceof Album && ((Album) tile.getTag()).mImageType == type) {
                    tiles.add(tile);
                }
            }
            return !tiles.isEmpty();
        });
        assertTrue("a tile of type " + type, !tiles.isEmpty());
        tiles.get(0).performClick();
        SettingRun.idle();
    }
}
