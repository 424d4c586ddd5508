/*
 * Walks an activity's view tree from the decor view down and stops each Animatable drawable that
 * is running, whether it is a view's background or an ImageView's image.
 */
package com.torbedor.iReader.ui.view.widget;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Stops what the widgets of a screen are playing when the screen is left: every running
 * drawable animation in the activity's views.
 */
public class WidgetHelper {

    public static void onStop(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // peekDecorView does not create the decor, so a window that never built one is left alone.
        View decor = activity.getWindow().peekDecorView();
        if (decor != null) {
            stop(decor);
        }
    }

    private static void stop(View view) {
        stop(view.getBackground());
        if (view instanceof ImageView) {
            stop(((ImageView) view).getDrawable());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                stop(group.getChildAt(i));
            }
        }
    }

    private static void stop(Drawable drawable) {
        // Drawables that are not running are left untouched.
        if (drawable instanceof Animatable && ((Animatable) drawable).isRunning()) {
            ((Animatable) drawable).stop();
        }
    }
}
