/*
 * Builds a titled dialog in code with a message, a "don't remind me" check box and two buttons
 * sharing one row. Both buttons dismiss the dialog, and only the obtain button then calls the
 * listener. The check box is read in the dismiss listener, so its choice is saved however the
 * dialog goes away, by either button or by cancelling, which also dismisses.
 */
package com.torbedor.iReader.ui.window;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.Util;

/**
 * Offers an idea-writing task while reading: take it, or close; "don't remind me" stops such
 * offers (the "key_idea_task_never_tip" setting).
 */
public class IdeaTaskDilaog extends Dialog {

    public IdeaTaskDilaog(Context context, String message, final IObtainListener listener) {
        super(context);
        setTitle("想法任务");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(20);
        root.setPadding(pad, pad, pad, pad);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextSize(15);
        root.addView(text);

        final CheckBox neverTip = new CheckBox(context);
        neverTip.setText("不再提示");
        root.addView(neverTip);

        LinearLayout buttons = new LinearLayout(context);
        Button close = new Button(context);
        close.setText("关闭");
        Button obtain = new Button(context);
        obtain.setText("领取任务");
        // Zero width with weight 1 splits the row evenly between the two buttons.
        buttons.addView(close, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(obtain, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        obtain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here also runs the dismiss listener, so a checked box is saved when
                // the task is taken too; a null listener just closes.
                dismiss();
                if (listener != null) {
                    listener.onObtain();
                }
            }
        });
        // Only true is ever written; an unchecked box leaves an earlier setting as it is.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                if (neverTip.isChecked()) {
                    SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip", true);
                }
            }
        });
    }

    /**
     * Called when the user takes the task, after the dialog is dismissed.
     */
    public interface IObtainListener {
        void onObtain();
    }
}
