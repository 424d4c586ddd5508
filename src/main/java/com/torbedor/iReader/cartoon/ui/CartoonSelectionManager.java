/*
 * Keeps per-key lists of selected integer ids in one static map shared by all callers, and decides
 * whether to warn before using the network. Every access to the map holds the map's own lock.
 * getSelectedIds returns the stored list itself, which callers then use outside that lock.
 * tryShowNetAlertWindow reads the current network type and reports the outcome through a
 * NetAlertListener. It shows a confirmation dialog only on a non-Wi-Fi connection when the alert
 * setting is on and the activity is an ActivityBase.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CartoonSelectionManager {

    /**
     * LinkedHashMap keeps keys in the order they were first added.
     */
    private static final LinkedHashMap<String, ArrayList<Integer>> selectedIdsByKey = new LinkedHashMap<String, ArrayList<Integer>>();

    public static final String CARTOON_DOWNLOAD_EDIT = "Cartoon_Download_Edit";

    public static final String CARTOON_DOWNLOAD_CHAPTEREDIT = "Cartoon_Chapter_Edit";

    /**
     * For each tryShowNetAlertWindow call, exactly one of onNetInvalid, onNetWifi or
     * onChinaMobileNet fires first; onContinue or onCancle may follow later from the dialog.
     */
    public interface NetAlertListener {

        void onChinaMobileNet();

        void onNetWifi();

        void onCancle();

        void onNetInvalid();

        void onContinue();

    }

    public static final boolean contains(String key, int paintId) {
        synchronized (selectedIdsByKey) {
            boolean isFound = false;
            // An unknown key counts as not found rather than failing.
            if (selectedIdsByKey.containsKey(key)) {
                ArrayList<Integer> items = selectedIdsByKey.get(key);
                isFound = items.contains(paintId);
            }

            return isFound;
        }
    }

    public static final ArrayList<Integer> getSelectedIds(String key) {
        synchronized (selectedIdsByKey) {
            // Returns null for an unknown key.
            return selectedIdsByKey.get(key);
        }
    }

    public static final void add(String key, int paintId) {
        synchronized (selectedIdsByKey) {
            if (selectedIdsByKey.containsKey(key)) {
                ArrayList<Integer> items = selectedIdsByKey.get(key);
                // No duplicate check: adding the same id twice stores it twice, and one remove
                // call then drops only one copy.
                items.add(paintId);
            }
            else {
                ArrayList<Integer> items = new ArrayList<Integer>();
                items.add(paintId);
                selectedIdsByKey.put(key, items);
            }
        }
    }

    public static final void add(String key, ArrayList<Integer> list) {
        synchronized (selectedIdsByKey) {
            ArrayList<Integer> items;

            if (selectedIdsByKey.containsKey(key)) {
                items = selectedIdsByKey.get(key);
            }
            else {
                items = new ArrayList<Integer>();
            }

            items.clear();
            items.addAll(list);

            selectedIdsByKey.put(key, list);
        }
    }

    public static final void remove(String key, Integer paintId) {
        synchronized (selectedIdsByKey) {
            if (selectedIdsByKey.containsKey(key)) {
                ArrayList<Integer> items = selectedIdsByKey.get(key);
                // Passing an Integer selects ArrayList.remove(Object), so the first element equal
                // to paintId is removed rather than the element at that index; an absent id or key
                // changes nothing.
                items.remove(paintId);
            }
        }
    }

    public static final void clear(String key) {
        synchronized (selectedIdsByKey) {
            // Drops the whole list for the key, so a later getSelectedIds(key) returns null.
            selectedIdsByKey.remove(key);
        }
    }

    public static final void tryShowNetAlertWindow(Activity act, int btnTextArrayId, final NetAlertListener lis) {
        int netState = DeviceInfor.getNetType(APP.getAppContext());
        if (netState == HttpConstants.NET_TYPE_INVALID) {
            lis.onNetInvalid();
        }
        else {
            // With the alert setting off, a non-Wi-Fi connection falls through to onNetWifi, just
            // like Wi-Fi.
            if (netState != HttpConstants.NET_TYPE_WIFI && CartoonHelper.isNetworkAlertEnable()) {
                lis.onChinaMobileNet();
                // If the activity is not an ActivityBase, only onChinaMobileNet fires and no
                // dialog is shown.
                if (act != null && act instanceof ActivityBase) {
                    ViewGroup view = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.cartoon_window_net_alert, null);
                    Util.applyAlertDialogCenterMargin(view);

                    ((TextView) view.findViewById(R.id.delete_source_show)).setText(R.string.chapter_net_not_remind);

                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
                    checkbox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The view's selected flag tracks the tick state; while it is ticked,
                            // the network alert is turned off for later calls.
                            v.setSelected(!v.isSelected());
                            CartoonHelper.setNetworkAlertEnable(!v.isSelected());
                        }
                    });

                    ((ActivityBase) act).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int event, Object msg) {
                            if (lis != null) {
                                // Event 1 is ignored, event 11 continues, and any other event
                                // cancels.
                                if (event != 1) {
                                    boolean isContinue = event == 11;
                                    if (isContinue) {
                                        lis.onContinue();
                                    } else {
                                        lis.onCancle();
                                    }
                                }
                            }
                        }
                    });
                    ((ActivityBase) act).getAlertDialogController().showDialog(act, view, "", btnTextArrayId, false, false);
                }
            }
            else {
                lis.onNetWifi();
            }
        }
    }


}
