package com.torbedor.iReader.voice;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.InputStream;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.CloudEndpoints;

/**
 * What the audio book tests share: the catalog's album bought on the cloud shelf, put on the shelf and
 * opened from there; the device's media player; the system's part in starting the app's services.
 */
public final class Listening {

    public static final int ALBUM = 70001;
    public static final String ALBUM_NAME = "The Lighthouse at Gull Point (audio)";
    public static final String[] CHAPTERS = {"Part One: The Keeper", "Part Two: The Storm", "Part Three: The Wreck", "Part Four: The Light"};

    /** The media players that the app made, in order. */
    public static final List<MediaPlayer> PLAYERS = new ArrayList<MediaPlayer>();

    private static ServiceController<VoiceService> sService;

    private Listening() {
    }

    /**
     * The device: on Wi-Fi, with free storage, and its media player through Robolectric's shadow as it documents: a source's
     * length is read from its WAV header (a file, or an address fetched from the server); a source that
     * can't be read fails as it loads, as the device's player does.
     */
    public static void device() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
                byte[] header = in.readNBytes(44);
                if (header.length < 44 || header[0] != 'R' || header[8] != 'W') {
                    throw new java.io.IOException("not a WAV file");
                }
                long bytesPerSecond = int32(header, 28);
                return new ShadowMediaPlayer.MediaInfo((int) (int32(header, 40) * 1000 / bytesPerSecond), 100);
            } catch (Exception e) {
                ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 100);
                broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return broken;
            }
        });
    }

    private static long int32(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (long) (bytes[at + 3] & 0xFF) << 24;
    }

    /** The last media player that the app made, once one plays or fails. */
    public static MediaPlayer player() {
        return PLAYERS.isEmpty() ? null : PLAYERS.get(PLAYERS.size() - 1);
    }

    /** Starts the app, signs the phone's user in and lets the user have bought the album (the cloud shelf lists it). */
    public static Activity signedInWithAlbum(String phone) throws Exception {
        device();
        Activity shelf = CloudFragmentTest.signIn(phone);
        CloudEndpoints.putAlbum(Account.getInstance().getUserName(), ALBUM, ALBUM_NAME, "Mara Ellison", 26, System.currentTimeMillis() / 1000);
        return shelf;
    }

    /** Opens the cloud shelf's albums from the mine tab's my books; returns the page once it lists the album. */
    public static View cloudAlbums(Activity shelf) throws Exception {
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();
        ActivityBase base = (ActivityBase) shelf;
        StartApp.waitUntil(() -> base.getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
        View cloud = base.getCoverFragmentManager().getTopFragment().getView();
        LoginActivityTest.find(cloud, TextView.class, "听书").performClick();
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, ALBUM_NAME) != null);
        assertNotNull(LoginActivityTest.find(cloud, TextView.class, ALBUM_NAME));
        return cloud;
    }

    /** Puts the album on the shelf from the cloud shelf's albums and goes back to the shelf. */
    public static void shelveAlbum(Activity shelf) throws Exception {
        View cloud = cloudAlbums(shelf);
        LoginActivityTest.find(cloud, TextView.class, "加入书架").performClick();
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, "打开") != null);
        assertNotNull(LoginActivityTest.find(cloud, TextView.class, "打开"));
        shelf.onBackPressed();
        shelf(shelf);
    }

    /** Back from the cloud shelf, the shelf's tab shows the album's cover. */
    public static void shelf(Activity shelf) throws Exception {
        StartApp.waitUntil(() -> !(((ActivityBase) shelf).getCoverFragmentManager().getTopFragment() instanceof CloudFragment));
        LoginActivityTest.find(shelf.getWindow().getDecorView(),
                com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout.class, null).getTabView(0).performClick();
        StartApp.waitUntil(() -> cover(shelf) != null);
    }

    /** The album's cover on the shelf. */
    public static BookImageView cover(Activity shelf) {
        for (BookImageView cover : all(shelf.getWindow().getDecorView(), BookImageView.class, new ArrayList<BookImageView>())) {
            if (cover.getChildHolderAt(0) != null && cover.getChildHolderAt(0).mBookId == ALBUM) {
                return cover;
            }
        }
        return null;
    }

    /** Taps the album on the shelf; returns the player that it opens once its chapters are listed. */
    public static ClubPlayerActivity openFromShelf(Activity shelf) throws Exception {
        StartApp.waitUntil(() -> !ShelfSyncManager.getInstance().isDataChanged());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // A user's pace: the shelf takes no tap soon after another.
        Thread.sleep(600);
        tap(shelf, cover(shelf));
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        return listed((ClubPlayerActivity) LoginActivityTest.next(shelf, ClubPlayerActivity.class));
    }

    /** The player once it lists the album's chapters. */
    public static ClubPlayerActivity listed(ClubPlayerActivity player) throws Exception {
        StartApp.waitUntil(() -> text(player, CHAPTERS[0]) != null);
        assertNotNull("the player lists the chapters", text(player, CHAPTERS[0]));
        return player;
    }

    /** A tap in the middle of the view, as a finger gives it. */
    public static void tap(Activity activity, View view) {
        tap(activity, view, 0.5f);
    }

    /** A tap at this fraction of the view's width, halfway down. */
    public static void tap(Activity activity, View view, float fx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The shown text view of the activity's window with this text. */
    public static TextView text(Activity activity, String text) {
        return LoginActivityTest.find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    /**
     * The system's part: the services that the app started get their commands, in order, on one running
     * audio service.
     */
    public static VoiceService services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (!VoiceService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            if (sService == null) {
                sService = Robolectric.buildService(VoiceService.class, started).create();
            }
            sService.withIntent(started).startCommand(0, 1);
        }
        return sService == null ? null : sService.get();
    }

    public static <T extends View> ArrayList<T> all(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
