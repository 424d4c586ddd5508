/*
 * Holds at most one platform AlertDialog at a time: every overload funnels into show, which
 * dismisses the previous dialog, builds the new one and keeps it in mDialog until its dismiss
 * listener clears it. Button clicks and cancels go to the footer listener, and each dismissal goes
 * to the dismiss listener with a null parameter. Both listeners are read when an event arrives, so
 * they can be changed while a dialog is up.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds and shows the app's alert dialogs: a title, a message or a content view, and up to three
 * footer buttons. The buttons report to the {@link IDefaultFooterListener}: the right button sends
 * {@link IDefaultFooterListener#EVENT_OK} (11), the left one {@link IDefaultFooterListener#EVENT_LEFT}
 * (12), the middle one {@link IDefaultFooterListener#EVENT_MIDDLE} (13), and cancelling the dialog
 * without a button sends {@link IDefaultFooterListener#EVENT_CANCEL} (1).
 * <p>
 * A button array resource lists the labels from left to right: one label is a single right button,
 * two are left and right, three are left, middle and right. An empty label leaves its button out.
 */
public class AlertDialogController {

    private IDefaultFooterListener mListenerResult;
    private IDismissListener mDismissListener;
    /**
     * The dialog this controller shows now; null before the first show and after that dialog is
     * dismissed.
     */
    private AlertDialog mDialog;

    public void setListenerResult(IDefaultFooterListener listener) {
        mListenerResult = listener;
    }

    public void setDismissListener(IDismissListener listener) {
        mDismissListener = listener;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showDialog(Context context, String msg, String title) {
        // Message dialogs given no button set get the platform's Cancel on the left and OK on the
        // right, and can be cancelled.
        show(context, msg, null, title, defaultButtons(context), true, false);
    }

    public void showDialog(Context context, View content, String title) {
        show(context, null, content, title, defaultButtons(context), true, false);
    }

    public void showDialog(Context context, String msg, String title, int btnArrayId) {
        showDialog(context, msg, title, btnArrayId, true);
    }

    public void showDialog(Context context, String msg, String title, int btnArrayId, boolean cancelable) {
        show(context, msg, null, title, context.getResources().getStringArray(btnArrayId), cancelable, false);
    }

    public void showDialog(Context context, View content, String title, int btnArrayId, boolean cancelable,
                           boolean showTitleIcon) {
        show(context, null, content, title, context.getResources().getStringArray(btnArrayId), cancelable,
                showTitleIcon);
    }

    /**
     * No footer: the content view carries its own controls.
     */
    public void showDialog(Context context, View content, String title, boolean cancelable, boolean showTitleIcon) {
        // An empty button array adds no footer buttons at all.
        show(context, null, content, title, new String[0], cancelable, showTitleIcon);
    }

    public void showDialog(Context context, View content, String title, String leftBtn, String rightBtn,
                           boolean cancelable) {
        showDialog(context, content, title, leftBtn, rightBtn, cancelable, false);
    }

    public void showDialog(Context context, View content, String title, String leftBtn, String rightBtn,
                           boolean cancelable, boolean showTitleIcon) {
        show(context, null, content, title, new String[]{leftBtn, rightBtn}, cancelable, showTitleIcon);
    }

    public void showDialog(Context context, String msg, String title, String leftBtn, String rightBtn,
                           boolean cancelable, boolean showTitleIcon) {
        show(context, msg, null, title, new String[]{leftBtn, rightBtn}, cancelable, showTitleIcon);
    }

    public void showDialog(Context context, String msg, String title, String leftBtn, String middleBtn,
                           String rightBtn, boolean cancelable, boolean showTitleIcon) {
        show(context, msg, null, title, new String[]{leftBtn, middleBtn, rightBtn}, cancelable, showTitleIcon);
    }

    /**
     * Like the three-button dialog with a content view, but nothing happens while this controller's
     * dialog is still showing.
     */
    public void showDialogSingle(Context context, View content, String title, String leftBtn, String middleBtn,
                                 String rightBtn, boolean cancelable, boolean showTitleIcon) {
        // Unlike the other overloads, which replace a showing dialog, this one keeps it and drops
        // the request.
        if (isShowing()) {
            return;
        }
        show(context, null, content, title, new String[]{leftBtn, middleBtn, rightBtn}, cancelable, showTitleIcon);
    }

    private static String[] defaultButtons(Context context) {
        return new String[]{context.getString(android.R.string.cancel), context.getString(android.R.string.ok)};
    }

    private void show(Context context, CharSequence msg, View content, String title, String[] buttons,
                      boolean cancelable, boolean showTitleIcon) {
        // A null context or a finishing activity gets no dialog and no listener call.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // The previous dialog goes first, so this controller never has two up at once.
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
            // The icon is only added together with a non-empty title.
            if (showTitleIcon) {
                builder.setIcon(android.R.drawable.ic_dialog_info);
            }
        }
        if (content != null) {
            // A content view still attached elsewhere, such as from an earlier show, is removed
            // from its parent, because a view can have only one.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            builder.setView(content);
        } else if (msg != null) {
            builder.setMessage(msg);
        }

        String left = null;
        String middle = null;
        String right = null;
        // Labels fill from the right: {"Cancel", "OK"} makes Cancel the left button (event 12) and
        // OK the right one (event 11); with three, the middle one sends 13, and labels past the
        // third are ignored.
        if (buttons.length == 1) {
            right = buttons[0];
        } else if (buttons.length == 2) {
            left = buttons[0];
            right = buttons[1];
        } else if (buttons.length >= 3) {
            left = buttons[0];
            middle = buttons[1];
            right = buttons[2];
        }
        // Right maps to the positive button, left to the negative and middle to the neutral one;
        // an empty or null label adds no button.
        if (!TextUtils.isEmpty(right)) {
            builder.setPositiveButton(right, new ButtonListener(IDefaultFooterListener.EVENT_OK));
        }
        if (!TextUtils.isEmpty(left)) {
            builder.setNegativeButton(left, new ButtonListener(IDefaultFooterListener.EVENT_LEFT));
        }
        if (!TextUtils.isEmpty(middle)) {
            builder.setNeutralButton(middle, new ButtonListener(IDefaultFooterListener.EVENT_MIDDLE));
        }
        // One flag covers both the back key here and outside touches below.
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only cancelling sends EVENT_CANCEL; a button click dismisses the dialog without
                // it.
                if (mListenerResult != null) {
                    mListenerResult.onEvent(IDefaultFooterListener.EVENT_CANCEL, null);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The field is cleared only if it still holds this dialog, so a replaced dialog's
                // late dismiss cannot drop the newer one; the dismiss listener is still told for
                // both.
                if (mDialog == dialog) {
                    mDialog = null;
                }
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(d, null);
                }
            }
        });
        // Stored before show so isShowing and dismiss reach it from now on.
        mDialog = dialog;
        dialog.show();
    }

    /**
     * Each button holds the event id it sends; the platform's which argument is not used.
     */
    private class ButtonListener implements DialogInterface.OnClickListener {
        private final int mEvent;

        ButtonListener(int event) {
            mEvent = event;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mListenerResult != null) {
                mListenerResult.onEvent(mEvent, null);
            }
        }
    }
}
