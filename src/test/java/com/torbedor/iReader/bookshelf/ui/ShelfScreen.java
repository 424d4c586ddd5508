package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.StartApp;

import java.io.FileOutputStream;

/** What the shelf's tests share: the shelf started from the launcher, views found by type or text, screenshots. */
final class ShelfScreen {

    private ShelfScreen() {
    }

    /** The first view of the type (and, for a TextView, with the text) in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type, CharSequence text) {
        if (type.isInstance(view) && (text == null
                || (view instanceof TextView && text.toString().equals(String.valueOf(((TextView) view).getText()))))) {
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

    /** Taps the view with this text and lets the main looper run. */
    static void tap(View root, CharSequence text) throws Exception {
        View view = find(root, TextView.class, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        run(500);
    }

    /** Lets the main looper and the app's threads run for about this many milliseconds. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        StartApp.waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Draws the view (a window's decor view) to target/NAME.png. */
    static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
