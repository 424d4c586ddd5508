/*
 * Shows the app-update prompt as a modal dialog inside the FragmentWindow scheme. A caller passes
 * an Activity, a JSON array of change notes and a version string. showUpdate shows the dialog at
 * once, while postShowUpdate goes through the base class postShow. The posted flag records which
 * route was taken, so both click listeners close the dialog the same way. show inflates the
 * layout, bindContent fills the version title and the list of notes and wires the buttons, and the
 * resulting ZYDialog is kept so that dismiss and isShowing can act on it.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.popup.FragmentWindow;

public class SoftUpdateDialog extends FragmentWindow<BaseFragment> {

    /**
     * Held weakly so a queued dialog does not keep a finished Activity alive; show draws nothing
     * once the Activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    private String description;
    private String version;
    private ZYDialog dialog;
    /**
     * True after postShowUpdate; makes both listeners close through postDismiss instead of
     * dismiss, matching how the window was opened.
     */
    private boolean posted;

    public SoftUpdateDialog(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * Stores the arguments and shows at once. A null activity returns before anything is stored,
     * leaving earlier state untouched.
     */
    public void showUpdate(Activity activity, String des, String vserion) {
        if (activity == null)
            return;
        activityRef = new WeakReference<>(activity);
        description = des;
        version = vserion;
        show();
    }

    /**
     * Same as showUpdate, but marks the window as posted and hands display to the base class
     * postShow rather than calling show directly.
     */
    public void postShowUpdate(Activity activity, String des, String vserion) {
        if (activity == null)
            return;
        activityRef = new WeakReference<>(activity);
        description = des;
        version = vserion;
        posted = true;
        postShow();
    }

    private void bindContent(View view, String des, String version) {
        ImageView ivClose = (ImageView) view.findViewById(R.id.dialog_public_top_bar_title_close);
        TextView versionTitle = (TextView) view.findViewById(R.id.soft_update_title_version);
        Button submitBtn = (Button) view.findViewById(R.id.soft_update_submit);
        ListView listView = (ListView) view.findViewById(R.id.soft_update_listViewId);
        // des must be a JSON array of strings. If it fails to parse, the list stays empty, but the
        // title and buttons below are still bound.
        try {
            JSONArray array = new JSONArray(des);
            DescriptionAdapter baseAdapter = new DescriptionAdapter(array);
            listView.setAdapter(baseAdapter);
            baseAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The format string receives the app name from ApkInstaller and the version as its two
        // arguments.
        versionTitle.setText(String.format(APP.getString(R.string.soft_update_des_title), ApkInstaller.getApkName(APP.getAppContext()), version));
        // Both listeners are fields initialised at construction, so they already exist whenever
        // bindContent runs.
        submitBtn.setOnClickListener(downloadListener);
        ivClose.setOnClickListener(exitListener);
    }

    /**
     * Copies the JSON array into a list of strings once, at construction. Entries rejected by
     * StringUtil.isEmptyNull, or that fail to read, are dropped, so row positions need not match
     * array indexes.
     */
    private static class DescriptionAdapter extends BaseAdapter {

        private ArrayList<String> items = null;

        private DescriptionAdapter(JSONArray array) {
            int size = array == null ? 0 : array.length();
            items = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                try {
                    String tmp = array.getString(i);
                    if (!StringUtil.isEmptyNull(tmp)) {
                        items.add(tmp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? "" : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String des = (String) getItem(position);
            TextView tvDes;
            // View-holder pattern: a newly inflated row stores its TextView as the tag, and a
            // recycled row gets it back from the tag instead of searching the layout again.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.soft_update_des_item, null);
                tvDes = (TextView) convertView.findViewById(R.id.soft_update_des);
            } else {
                tvDes = (TextView) convertView.getTag();
            }
            tvDes.setText(des);
            convertView.setTag(tvDes);
            return convertView;
        }
    }

    private View.OnClickListener downloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Context ctx = v.getContext();
            SoftUpdateManager.doDownload(ctx);
            // The download starts before the dialog closes, and posted picks the dismiss path that
            // matches the show path.
            if (posted) {
                postDismiss();
            } else {
                dismiss();
            }
        }
    };

    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On a forced update, closing also ends the app through APP.onAppExit; the dismiss
            // below still runs afterwards.
            if (SoftUpdateManager.isForceUpdate()) {
                APP.onAppExit();
            }
            if (posted) {
                postDismiss();
            } else {
                dismiss();
            }
        }
    };

    @Override
    public boolean canShow() {
        // Blocks a second display while one is on screen and defers to ShelfSyncManager, which is
        // given this window to judge.
        return !isShowing() && ShelfSyncManager.getInstance().canShowUpdateWindow(this);
    }

    @Override
    public void show() {
        // activityRef is set only by showUpdate or postShowUpdate, so show must not run before one
        // of them.
        Activity activity = activityRef.get();
        if (activity != null) {
            View view = View.inflate(activity, R.layout.soft_update_des, null);
            bindContent(view, description, version);
            // The dialog cannot be cancelled by back or by touching outside, so only the two
            // buttons close it. Its height is two thirds of the display with integer division; for
            // example, 1920 px gives 1280.
            dialog =
                    ZYDialog.newDialog(activity).setTheme(R.style.DialogYesDimEnabled).setContent(view).setCanceledOnTouchOutside(false).setCancelable(false)
                            .setContentHeight(DeviceInfor.DisplayHeight() * 2 / 3).create();
            dialog.show();
        }

    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Clearing the reference makes isShowing return false afterwards, which lets canShow pass
        // again.
        dialog = null;
    }

    @Override
    public int getPriority() {
        return 4;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void postShow() {
        super.postShow();
    }

    @Override
    public void postDismiss() {
        super.postDismiss();
    }

    /**
     * Two dialogs are equal when description, version and posted all match, with two nulls
     * counting as equal; any other type falls back to the superclass equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SoftUpdateDialog) {
            SoftUpdateDialog other = (SoftUpdateDialog) o;
            return (description != null ? description.equals(other.description) : other.description == null) && (version != null ? version.equals(other.version) :
                    other.version == null) && posted == other.posted;
        }
        return super.equals(o);
    }
}
