package com.torbedor.iReader.Platform.Share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * One platform's share of one request. Share starts it: share at once when the platform session
 * is valid, else author() first. The outcome goes to the listener.
 */
public abstract class BaseShare {

    protected Context context;
    protected MessageReq request;
    protected ShareStatus mListener;

    public BaseShare(Context context, MessageReq req) {
        this.context = context;
        this.request = req;
    }

    public void setListener(ShareStatus listener) {
        mListener = listener;
    }

    /** The app may share to the platform without authorizing first. */
    public abstract boolean isSessionValid();

    public abstract void onShare();

    /** Authorizes the app with the platform, then shares. */
    public abstract void author();

    /** Starts the share: edit the text first unless the request hides that step. */
    public void start() {
        if (!isSessionValid()) {
            author();
        } else if (!request.isHideEdit) {
            onEdit();
        } else {
            onShare();
        }
    }

    /** Lets the user edit the text, then shares it. */
    protected void onEdit() {
        final EditText editText = new EditText(context);
        editText.setText(request.mContent);
        new AlertDialog.Builder(context)
                .setTitle(request.mTitle)
                .setView(editText)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.mContent = editText.getText().toString();
                        onShare();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .show();
    }

    /** A timeline share was built and goes out now; it is counted by where it started. */
    protected void afterFriendShare() {
        BEvent.event("share_weixin_friend", request.mPos == null ? "" : request.mPos);
    }

    protected void onSuccess() {
        if (mListener != null) {
            mListener.onShareStatus(request, 0, "");
        }
        release();
    }

    protected void onCancel() {
        if (mListener != null) {
            mListener.onShareStatus(request, 1, "");
        }
        release();
    }

    protected void onFail(int status, String msg) {
        if (mListener != null) {
            mListener.onShareStatus(request, status, msg);
        }
        release();
    }

    protected void release() {
        mListener = null;
    }
}
