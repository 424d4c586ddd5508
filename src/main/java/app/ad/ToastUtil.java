/*
 * Shows short centered toasts through one shared Toast. Its custom TextView, a rounded
 * semi-transparent black box with white 16sp text, is built on the first call and then reused, so
 * later calls only replace the text and show it again.
 */
package app.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import ad.DeviceUtils;

public class ToastUtil {

    /**
     * Created lazily by whichever overload runs first and never rebuilt, so its styling and the
     * Context it was made with persist.
     */
    private static Toast toast;

    public static void Toast(String text, Context context) {
        // Any exception is swallowed, and then no toast appears.
        try {
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                // Centered with a 50dp vertical offset; padding here is 11dp on top and 13dp on
                // the other sides, while the Spanned overload pads 11dp all round, so the look
                // depends on which overload ran first.
                toast.setGravity(Gravity.CENTER, 0, DeviceUtils.dipToPixel(context.getResources(), 50));

                int roundRadius = DeviceUtils.dipToPixel(context.getResources(), 6); // dp
                int fillColor = Color.parseColor("#dd000000");
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(fillColor);
                gd.setCornerRadius(roundRadius);
                TextView textView = new TextView(context);
                int padding = DeviceUtils.dipToPixel(context.getResources(), 13);
                textView.setPadding(padding, DeviceUtils.dipToPixel(context.getResources(), 11), padding, padding);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(16);
                textView.setBackgroundDrawable(gd);
                toast.setView(textView);
            }
            // The cast holds because the only view ever set on this toast is the TextView built
            // above.
            TextView tView = (TextView) toast.getView();
            tView.setText(text);
            toast.show();
        } catch (Exception e) {
        }
    }

    public static void Toast(Spanned text, Context context) {
        try {
            if (toast == null) {
                int roundRadius = DeviceUtils.dipToPixel(context.getResources(), 6); // dp
                int fillColor = Color.parseColor("#dd000000");
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(fillColor);
                gd.setCornerRadius(roundRadius);
                TextView textView = new TextView(context);
                int padding = DeviceUtils.dipToPixel(context.getResources(), 11);
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(16);
                textView.setBackgroundDrawable(gd);
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, DeviceUtils.dipToPixel(context.getResources(), 50));
                toast.setView(textView);
            }
            TextView tView = (TextView) toast.getView();
            tView.setText(text);
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public static void Toast(int id, Context context) {
        Toast(context.getResources().getString(id), context);
    }
}
