package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.vellelor.xincao.midu.R;

/**
 * The warning shown before the app goes online: a title, its message, a "don't ask again" box,
 * cancel and OK. The listener gets the button's event, and with OK whether the box was ticked.
 */
public class NetWarnHelper {

    private static final String KEY_NET_CONFIRMED = "net_warn_confirmed";

    /** Confirmed in this run */
    public static boolean isNetWarnConfirm = false;

    public static AlertDialogController showNetWarnDialog(Activity activity, String title, String noPrompt,
                                                          String cancel, String ok,
                                                          final IDefaultFooterListener listener) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, 0);
        TextView text = new TextView(activity);
        text.setText(R.string.tip_net_warn);
        content.addView(text);
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(noPrompt);
        content.addView(checkBox);

        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object object) {
                listener.onEvent(type, type == 11 ? Boolean.valueOf(checkBox.isChecked()) : null);
            }
        });
        controller.showDialog(activity, content, title, cancel, ok, false);
        return controller;
    }

    /**
     * Remembers the "don't ask again" choice, so later starts skip the warning.
     */
    public static void confirmNetConnect() {
        SPHelper.getInstance().setBoolean(KEY_NET_CONFIRMED, true);
    }
}
