package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.vellelor.iReader.StartApp;

import java.io.FileOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps of the message tests through the app's screens: tabs, rows, dialogs and the screens they open. */
public class MessageScreens {

    /** Presses the shelf's mine tab. */
    public static void mineTab(Activity shelf) throws InterruptedException {
        find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(3).performClick();
        settle();
    }

    /** Taps the view showing the text, or the row of a list that holds it. */
    public static void tap(Activity screen, String text) throws InterruptedException {
        View view = find(screen.getWindow().getDecorView(), TextView.class, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Confirms the dialog that the screen shows. */
    public static void confirm() throws InterruptedException {
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), TextView.class, "确定").performClick();
        settle();
    }

    /** The system's part when the screen on top of this one closes: this one is paused and resumed. */
    public static void backInFront(Activity screen) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        settle();
    }

    /** Opens the screen that the given one started, as the system would. */
    public static Activity next(Activity from) throws InterruptedException {
        final ShadowActivity shadow = Shadows.shadowOf(from);
        StartApp.waitUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        Activity opened;
        try {
            opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        return opened;
    }

    /** Runs the main looper for a second of real time, for the network replies and what they start. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    public static boolean shows(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), TextView.class, text);
        return view != null && view.isShown();
    }

    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the screen to target/NAME.png. */
    public static void screenshot(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
