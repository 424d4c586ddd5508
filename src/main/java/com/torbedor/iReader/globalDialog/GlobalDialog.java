/*
 * Shows a prompt asking the user to correct the phone's system time. It appears at most once each
 * time needShowDialog is set true, and never after the user ticks the don't-remind box.
 * check2ShowDialog resolves a fragment, falling back to the current activity's top cover fragment,
 * and posts showDialog to the UI thread only when the main tab is the only fragment on the cover
 * stack. showDialog steps aside for any other global dialog or a queued bookshelf popup, then
 * shows the dialog through the activity's AlertDialogController and clears needShowDialog. Clicks
 * and the exposure are sent as tracking events.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import app.popup.PopupQueue;

/**
 * 修改系统时间提示弹窗
 */
public class GlobalDialog {

    /**
     * Preference key for the don't-remind choice; the checkbox writes it and check2ShowDialog
     * reads it, defaulting to false.
     */
    public static final String SP_TIP_NEVER = "phone_time_tip_never";

    //是否需要展示修改系统时间弹窗
    public static boolean needShowDialog = false;
    /**
     * Set true once the dialog is shown, and set back to false by its dismiss listener.
     */
    public static boolean isShowingDialog = false;

    public static void check2ShowDialog(BaseFragment fragment) {
        if (needShowDialog) {
            boolean neverTip = SPHelperTemp.getInstance().getBoolean(SP_TIP_NEVER, false);//用户是否勾选`不再提示`
            if (neverTip) {
                return;
            } else {
                // With no fragment given, the current activity's top cover fragment stands in; if
                // the activity is not an ActivityBase or its stack is empty, nothing is shown.
                if (fragment == null) {
                    Activity activity = APP.getCurrActivity();
                    if (activity instanceof ActivityBase) {
                        fragment = ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
                    }
                    if (fragment == null) {
                        return;
                    }
                }
                // Passes only with MainTabFragment on top and a count of at most 1. A page pushed
                // over the main tab (count 2) blocks the prompt.
                if ((fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment) &&
                        fragment.getCoverFragmentManager().getFragmentCount() <= 1) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog();
                        }
                    });
                }
            }
        }
    }

    public static void showDialog() {

        // Another global dialog already on screen wins; needShowDialog stays set, so a later check
        // can try again.
        if (GlobalFieldRely.isShowingGlobalDialog) return;

        //书架页面展示弹窗时，判断弹窗队列中是否有弹窗
        if (MainTabConfig.isInBookShelf() && (PopupQueue.getInstance().isShowWindow() || PopupQueue.getInstance().hasWindowShow())) {
            return;
        }

        final Activity activity = APP.getCurrActivity();
        if (activity == null || !(activity instanceof ActivityBase)) return;

        final AlertDialogController dialogControl = ((ActivityBase) activity).getAlertDialogController();

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.alert_phone_time_tip, null);
        Util.applyAlertDialogCenterMargin(view);

        CheckBox checkBox = view.findViewById(R.id.delete_source_checkbox);
        // Each toggle saves the state at once, so unticking the box turns prompting back on.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPHelperTemp.getInstance().setBoolean(SP_TIP_NEVER, isChecked);
                trackClickEvent("prompt_no");
            }
        });

        final IDefaultFooterListener l = new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object message) {
                // Code 11 opens the system date settings screen, code 12 only logs a cancel, and
                // any other code is ignored.
                switch (what) {
                    case 11:
                        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);//系统时间设置界面
                        activity.startActivity(intent);
                        //埋点
                        trackClickEvent("set_time");
                        break;
                    case 12:
                        //埋点
                        trackClickEvent("cancel");
                        break;
                }
            }
        };
        dialogControl.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object extInfo) {
                isShowingDialog = false;
            }
        });
        dialogControl.setListenerResult(l);
        dialogControl.showDialog(activity, view, activity.getString(R.string.ask_tital),
                activity.getString(R.string.btn_cancel), activity.getString(R.string.phone_time_modify), true, false);
        isShowingDialog = true;
        needShowDialog = false;//弹窗关闭后不需要再次弹出
        //埋点
        trackExposeEvent();
    }


    /**
     * Reports a click on the time prompt with the given result type; trackExposeEvent sends the
     * same fields as a show event with type expose.
     */
    private static void trackClickEvent(String cli_res_type) {
        EventMapData event = new EventMapData();
        event.page_type = "window";
        event.cli_res_type = cli_res_type;
        event.block_type = "window";
        event.block_name = "修改时间弹窗";
        Util.clickEvent(event);
    }

    private static void trackExposeEvent() {
        EventMapData event = new EventMapData();
        event.page_type = "window";
        event.cli_res_type = "expose";
        event.block_type = "window";
        event.block_name = "修改时间弹窗";
        Util.showEvent(event);
    }
}
