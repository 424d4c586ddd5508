package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.torbedor.iReader.app.APP;

/**
 * A waiting dialog with a spinner and a message. Cancelling it (back key) tells the listener set
 * with {@link #setDialogListener}, with the tag given there.
 */
public class ProgressDialogHelper {

    private final Activity mActivity;
    private ProgressDialog mDialog;
    private APP.ProgressDialogListener mListener;
    private Object mTag;

    public ProgressDialogHelper(Activity activity) {
        mActivity = activity;
    }

    public void setDialogListener(APP.ProgressDialogListener listener, Object tag) {
        mListener = listener;
        mTag = tag;
    }

    /**
     * Creates the dialog, or updates the one there is, without showing it.
     */
    public void buildDialog(String msg, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(mActivity);
            mDialog.setIndeterminate(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    APP.ProgressDialogListener listener = mListener;
                    if (listener != null) {
                        listener.onCancel(mTag);
                    }
                }
            });
        }
        mDialog.setMessage(msg);
        mDialog.setCancelable(cancelable);
        mDialog.setOnDismissListener(dismissListener);
    }

    public void showDialog(String msg, DialogInterface.OnDismissListener dismissListener) {
        showDialog(msg, true, dismissListener);
    }

    public void showDialog(String msg, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        buildDialog(msg, cancelable, dismissListener);
        show();
    }

    /** Shows the built dialog with a new message. */
    public void show(String msg) {
        if (mDialog == null) {
            buildDialog(msg, true, null);
        } else {
            mDialog.setMessage(msg);
        }
        show();
    }

    private void show() {
        if (mActivity != null && !mActivity.isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /** Hides the dialog and keeps it for the next show. */
    public void hide() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }

    /** Closes the dialog and forgets it and its listener. */
    public void dismissDialog() {
        hide();
        mDialog = null;
        mListener = null;
        mTag = null;
    }
}
