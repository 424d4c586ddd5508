package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;

/**
 * The plain message view that dialogs show as their content.
 */
public class DefaultView {

    /**
     * A text view with the styled text when there is one, else the plain message.
     */
    public static View getDefaultContent(String msg, CharSequence styledMsg) {
        Activity activity = APP.getCurrActivity();
        Context context = activity != null ? activity : APP.getAppContext();
        TextView textView = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setLineSpacing(0, 1.2f);
        textView.setText(!TextUtils.isEmpty(styledMsg) ? styledMsg : msg);
        return textView;
    }
}
