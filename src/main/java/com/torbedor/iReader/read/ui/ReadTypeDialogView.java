/*
 * Builds a white vertical list of two centred text rows. Each row is tagged with its type and all
 * rows share one click listener, which passes the tag to ReadTypeListener.onSelected. The view
 * only reports the pick and closes nothing itself.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * Asks how to listen to the book: read aloud by the speech engine (type 1) or the audio book of
 * the same title (type 2).
 */
public class ReadTypeDialogView extends LinearLayout {

    public interface ReadTypeListener {
        void onSelected(int type);
    }

    public ReadTypeDialogView(Context context, final ReadTypeListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tag set in option() is the boxed type, so this cast gives back 1 or 2.
                    listener.onSelected((Integer) v.getTag());
                }
            }
        };
        option(context, R.string.read_type_tts, 1, click);
        option(context, R.string.win_tts_ting, 2, click);
    }

    private void option(Context context, int textId, int type, OnClickListener click) {
        TextView tv = new TextView(context);
        tv.setText(textId);
        tv.setTag(type);
        tv.setTextColor(0xFF333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER);
        int pad = Util.dipToPixel2(16);
        // The side padding is twice the top and bottom padding, which gives the row a wide tap
        // area.
        tv.setPadding(pad * 2, pad, pad * 2, pad);
        tv.setOnClickListener(click);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
