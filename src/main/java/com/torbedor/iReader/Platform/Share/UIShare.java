/*
 * A bottom dialog that lists the share targets in ShareUtil.SHARE_TYPES order, labeled from
 * share_type_names. Callers set the request (optionally with a view and a status listener), then
 * call show(). A tap dismisses the dialog, reports the position to OnShareListener, then runs
 * share(). share() snapshots the view into the request's image, sends OTHER through the system
 * chooser and passes every other target to Share.onShare. Cancelling through the Cancel label or
 * the back key reports onCancel instead.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The share picker: a bottom dialog with the share targets. Picking one shares the request there;
 * a view handed with the request is shared as its picture.
 */
public class UIShare {

    /**
     * Told which cell was tapped, before the share starts; separate from the ShareStatus that
     * hears the outcome.
     */
    public interface OnShareListener {
        /** A target was picked, by its position in the picker. */
        void onShare(int position);

        void onCancel();
    }

    private final Activity activity;
    private final Dialog dialog;
    private MessageReq request;
    private View shareView;
    /**
     * When null, Share.onShare gets a plain ShareStatus, so failure toasts still show.
     */
    private ShareStatus shareStatus;
    private OnShareListener onShareListener;

    public UIShare(Activity activity) {
        this.activity = activity;
        // The title must be removed before setContentView, or Android throws.
        dialog = new Dialog(activity, R.style.DialogYesDimEnabled);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createContent());
        // Runs for dialog.cancel(), back and outside taps, but not for the dismiss() after a pick,
        // so a pick never also reports a cancel.
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface d) {
                if (onShareListener != null) {
                    onShareListener.onCancel();
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.Animation_menuAnim);
        }
    }

    private View createContent() {
        int padding = Util.dipToPixel(activity, 16);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, 0);

        final List<ShareType> types = new ArrayList<ShareType>();
        String[] names = activity.getResources().getStringArray(R.array.share_type_names);
        // Stops at the shorter array, so a grid position always indexes both types and
        // SHARE_TYPES.
        for (int i = 0; i < names.length && i < ShareUtil.SHARE_TYPES.length; i++) {
            types.add(new ShareType(ShareUtil.SHARE_TYPES[i], names[i]));
        }
        GridView grid = new GridView(activity);
        // Four columns: the six targets fill one row of four and one of two.
        grid.setNumColumns(4);
        grid.setVerticalSpacing(padding);
        grid.setAdapter(new ShareTypeAdapter(types, activity));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss(), not cancel(), so the cancel listener stays silent.
                dialog.dismiss();
                if (onShareListener != null) {
                    onShareListener.onShare(position);
                }
                share(types.get(position).mType);
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = new TextView(activity);
        cancel.setText(R.string.cancel);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, padding, 0, padding);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * With no view, the request's own image is shared.
     */
    public void setShareData(MessageReq req) {
        setShareData(null, req);
    }

    public void setShareData(View view, MessageReq req) {
        shareView = view;
        request = req;
    }

    /**
     * Wraps the listener: the base toasts stay and status 0 calls onShareSuccesss. This replaces
     * any status listener set before; a null listener leaves it unchanged.
     */
    public void setShareData(View view, MessageReq req, final OnShareSuccessListener listener) {
        setShareData(view, req);
        if (listener != null) {
            setShareStatus(new ShareStatus() {
                @Override
                public void onShareStatus(MessageReq req, int status, String msg) {
                    super.onShareStatus(req, status, msg);
                    if (status == 0) {
                        listener.onShareSuccesss();
                    }
                }
            });
        }
    }

    public void setShareStatus(ShareStatus status) {
        shareStatus = status;
    }

    public void setOnShareListener(OnShareListener listener) {
        onShareListener = listener;
    }

    public void show() {
        // A dialog cannot be shown for an activity that is finishing.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void share(String type) {
        if (request == null) {
            return;
        }
        // Only image requests take the snapshot; if it cannot be drawn or saved, mImageURL keeps
        // its earlier value.
        if (shareView != null && request instanceof MessageReqImage) {
            // The view is shared as it shows now.
            Bitmap bitmap = BitmapUtil.getPicture(shareView);
            String path = PATH.getCacheDir() + "share_" + System.currentTimeMillis() + ".jpg";
            if (bitmap != null && BitmapUtil.compress(bitmap, path)) {
                ((MessageReqImage) request).mImageURL = path;
            }
        }
        ShareEnum target = ShareEnum.fromType(type);
        // OTHER goes out as plain text through the system chooser, without the image.
        if (target == ShareEnum.OTHER) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, request.mTitle);
            // The content, else the summary, with the link appended after a space: content "A" and
            // link L give "A L"; with no text only the link is sent.
            String text = request.mContent == null ? request.mSummary : request.mContent;
            if (request instanceof MessageReqImage && ((MessageReqImage) request).mLinkURL != null) {
                text = (text == null ? "" : text + " ") + ((MessageReqImage) request).mLinkURL;
            }
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(intent, request.mTitle));
            if (shareStatus != null) {
                // Reported as done once the chooser opens; whether the user finishes there is not
                // known here.
                shareStatus.onShareStatus(request, 0, "");
            }
            return;
        }
        // Every SHARE_TYPES entry maps to a ShareEnum, so target is never null here.
        Share.getInstance().onShare(activity, target, request, shareStatus == null ? new ShareStatus() : shareStatus);
    }
}
