package com.vellelor.iReader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.BackendServer;

/**
 * The start command (README): runs the manifest's Application and launcher activity under Robolectric,
 * with the backend stand-in of stubs/ on loopback, follows the activities that the launcher starts,
 * and draws the last one to target/start.png.
 * Its name keeps it out of the plain test run; `mvn -q test -Dtest=StartApp` runs it.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static final String LAUNCHER = "com.vellelor.iReader.ui.activity.WelcomeActivity";
    static final String APPLICATION = "com.torbedor.iReader.app.IreaderApplication";

    /** Robolectric once the app's Application and launcher compile; until then a plain run that says so. */
    public static class Runner extends org.junit.runner.Runner {
        private final org.junit.runner.Runner delegate;

        public Runner(Class<?> test) throws org.junit.runners.model.InitializationError {
            delegate = ready() ? new RobolectricTestRunner(test) : new org.junit.runners.BlockJUnit4ClassRunner(test);
        }

        @Override
        public org.junit.runner.Description getDescription() {
            return delegate.getDescription();
        }

        @Override
        public void run(org.junit.runner.notification.RunNotifier notifier) {
            delegate.run(notifier);
        }
    }

    static boolean ready() {
        for (String name : new String[] {APPLICATION, LAUNCHER}) {
            try {
                Class.forName(name, false, StartApp.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("The app can't start yet: " + name + " doesn't compile yet (see README).");
                return false;
            }
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        if (!ready()) {
            return;
        }
        Class<? extends Activity> launcher = Class.forName(LAUNCHER).asSubclass(Activity.class);
        System.out.println("Backend stand-in on port " + BackendServer.start(BackendServer.DEFAULT_PORT));
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity shown = open(launcher, null);
        for (int hops = 0; hops < 5; hops++) {
            Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            shown = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + shown.getClass().getName() + ": target/start.png");
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("Opened " + type.getName() + (controller.get().isFinishing() ? " (finished)" : ""));
        return controller.get();
    }
}
