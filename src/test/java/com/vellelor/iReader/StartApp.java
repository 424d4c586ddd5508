package com.vellelor.iReader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.account.Account;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.AccountEndpoints;
import stubs.server.BackendServer;

/**
 * The start command (README): runs the manifest's Application and launcher activity under Robolectric,
 * with the backend stand-in of stubs/ on loopback, follows the activities that the launcher starts,
 * and draws the last one to target/start.png. The welcome screen's permissions are granted first;
 * its setup runs on a thread, so its hand-off to the shelf is waited for in real time; a screen
 * started for a result (the guide of a first start, which skips itself after a countdown) is
 * waited for until it closes, and its result goes back to the screen that started it.
 * Its name keeps it out of the plain test run; `mvn -q test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static final String LAUNCHER = "com.vellelor.iReader.ui.activity.WelcomeActivity";

    /** The permissions that the welcome screen asks for before it goes on (PermissionUtils.NECESSARY_PERMISSIONS). */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /** Real time given to the welcome screen's hand-off and to a screen started for a result. */
    static final long WAIT_MS = 20000;

    @Test
    public void start() throws Exception {
        screenshot(launch(), "target/start.png");
    }

    /** Draws the activity's window to a PNG file (a test class needs native graphics for a real picture). */
    public static void screenshot(Activity shown, String file) throws Exception {
        screenshot(shown.getWindow(), file);
    }

    /** Draws a window (an activity's or a dialog's) to a PNG file. */
    public static void screenshot(android.view.Window window, String file) throws Exception {
        View root = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Starts the app as a launcher does, with the backend stand-in on loopback, follows the screens that the
     * launcher opens (closing those started for a result once they finish) and returns the last one shown.
     */
    public static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app as the intent does (a launcher's, or another app's link to it); as {@link #launch()} otherwise. */
    public static Activity launch(Intent launch) throws Exception {
        Class<? extends Activity> launcher = Class.forName(LAUNCHER).asSubclass(Activity.class);
        // A run that names a token key is a second install on another run's stand-in; else a port in use is
        // still held by the JVM of the test class before, which ends in a moment (slowly on a loaded machine).
        boolean second = System.getProperty(Account.PROPERTY_TOKEN_KEY) != null;
        for (long end = System.currentTimeMillis() + WAIT_MS; ; Thread.sleep(200)) {
            try {
                System.out.println("Backend stand-in on port " + BackendServer.start(BackendServer.port()));
                break;
            } catch (java.net.BindException e) {
                if (second || System.currentTimeMillis() > end) {
                    System.out.println("Backend stand-in: port " + BackendServer.port() + " is already served in this run");
                    break;
                }
            }
        }
        // The app checks its login tokens with the key of the account server that it talks to (the one of
        // the run that serves the port, when a run names it).
        System.setProperty(Account.PROPERTY_TOKEN_KEY, System.getProperty(Account.PROPERTY_TOKEN_KEY, AccountEndpoints.tokenKey()));
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        launch.setClassName(RuntimeEnvironment.getApplication(), LAUNCHER);
        Activity shown = open(launcher, launch);
        final ShadowActivity welcome = Shadows.shadowOf(shown);
        waitUntil(() -> welcome.peekNextStartedActivity() != null);
        for (int hops = 0; hops < 5; hops++) {
            ShadowActivity shadow = Shadows.shadowOf(shown);
            Intent next = shadow.peekNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            shadow.getNextStartedActivity();
            final Activity opened = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            if (forResult != null && forResult.requestCode >= 0) {
                waitUntil(() -> opened.isFinishing());
                shadow.receiveResult(next, Shadows.shadowOf(opened).getResultCode(), Shadows.shadowOf(opened).getResultIntent());
                System.out.println("Closed " + opened.getClass().getName() + ", back to " + shown.getClass().getName());
                idle();
            } else {
                shown = opened;
            }
        }
        return shown;
    }

    /** Runs the main looper while real time passes, until done or WAIT_MS is over. */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("Opened " + type.getName() + (controller.get().isFinishing() ? " (finished)" : ""));
        return controller.get();
    }
}
