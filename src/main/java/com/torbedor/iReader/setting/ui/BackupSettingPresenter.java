/*
 * Drives the backup section of the settings screen. It opens list dialogs for local database
 * backup, restore and reset to defaults, and for bookshelf sync upload and download. Local backup
 * and restore run on a BackupRestoreThread. Reset is done inline and then calls
 * applyThemeSettings. handleMessage reacts to handler codes by reloading config or re-applying the
 * theme. The nightMode field is captured in onCreate, and lastReaderSkin is captured just before a
 * restore or reset. applyThemeSettings compares the current config against both, so it only acts
 * when night mode or the reader skin has changed.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.PDF.ui.PdfReaderHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackupSettingPresenter extends FragmentPresenter<FragmentSettingBackup> {

    /**
     * Set by whichever dialog builder ran last, so onConfigurationChanged can dismiss that dialog.
     */
    private ListDialogHelper listDialogHelper;
    /**
     * Night flag as last applied, used by applyThemeSettings to detect a change in the config.
     */
    private boolean nightMode;
    /**
     * Reader skin name recorded just before a restore or reset, and null until one happens.
     * applyThemeSettings compares against it and falls back to it when the new skin's file is
     * missing.
     */
    private String lastReaderSkin;
    /**
     * The list dialog currently shown; backupItemListener dismisses it before acting, so
     * backUpDialog must have set it first.
     */
    private AlertDialog dialog;

    public BackupSettingPresenter(FragmentSettingBackup view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Baseline for applyThemeSettings; without it the first comparison would be against false
        // rather than the real setting.
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    /**
     * Returns true for the three codes handled here and otherwise defers to the superclass. For
     * example, code 2004 reloads config, re-inits the theme version with the reader skin, then
     * starts or stops the screen filter according to mProtectEyes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 2004:
                // Reload first so the skin and protect-eyes values read below come from the
                // freshly loaded config.
                ConfigMgr.getInstance().load();
                APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);

                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                    ScreenFilterService.startService(APP.getAppContext());
                else
                    ScreenFilterService.stopService(APP.getAppContext());
                break;
            case 910037:
                applyThemeSettings();
                break;
            //检测版本更新时回掉
            case 1111113:
                SoftUpdateManager.showUpdate(getView().getActivity());
                break;
            default:
                ret = false;
                break;
        }
        // Because || short-circuits, the superclass only sees messages this switch did not handle.
        return ret || super.handleMessage(msg);
    }

    private void applyThemeSettings() {
        // Copying the new value into nightMode before posting means a second call with no config
        // change sends nothing.
        if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            // Posts code 910029 to the view's handler with the new night flag boxed as msg.obj,
            // then tells global observers about the change.
            Message msg = getView().getHandler().obtainMessage();
            msg.what = 910029;
            msg.obj = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            getView().getHandler().sendMessage(msg);
            GlobalObserver.getInstance().notifyNightChange();
        }
        // With lastReaderSkin still null, any non-empty skin is unequal to it, so this branch
        // runs. For example, skin "A" with lastReaderSkin null: "A".equals(null) is false, so the
        // skin is re-applied.
        if (TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) || !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(lastReaderSkin)) {
            PluginRely.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The default skin switches to theme mode 0 with no path. Any other name,
                    // including an empty one, needs a zy.skin file under its unzip directory to
                    // use mode 4; if the file is absent, the config is reverted to lastReaderSkin.
                    if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME)) {
                        ThemeManager.getInstance().setThemeMode(0, null, null);

                    } else {
                        String path = FileDownloadConfig.getSkinUnzipDstPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) + File.separator + "zy.skin";
                        if (FILE.isExist(path))
                            ThemeManager.getInstance().setThemeMode(4, path, null);
                        else
                            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(lastReaderSkin);
                    }

                }
            });
        }
    }

    /**
     * The keys 2, 3 and 4 are the ids backupItemListener switches on. LinkedHashMap keeps them in
     * insertion order.
     */
    public void backUpDialog() {
        Map<Integer, String> data = new LinkedHashMap<Integer, String>();
        data.put(2, APP.getString(R.string.setting_soft_backUp));
        data.put(3, APP.getString(R.string.setting_soft_recovery));
        data.put(4, APP.getString(R.string.setting_data_reset));
        listDialogHelper = new ListDialogHelper(getView().getActivity(), data);
        dialog = listDialogHelper.buildDialogSys(getView().getActivity(), backupItemListener);
        dialog.show();
    }

    /**
     * Dismisses the list dialog, logs a "backup" event with the chosen id as "set", and then
     * branches on that id.
     */
    private OnZYItemClickListener backupItemListener = new OnZYItemClickListener() {
        @Override
        public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
            dialog.dismiss();
            ArrayMap<String, String> argsMap = new ArrayMap<>();
            argsMap.put("set", id + "");
            BEvent.event("backup", argsMap);
            switch ((int) id) {
                case 2:// 备份
                    BEvent.event("mu050401");// 备份提交
                    File dbFileBak = new File(PATH.getBackupDir() + "iReader.db");
                    // An existing backup triggers a confirmation that shows its last-modified
                    // time, formatted through the shared Util.mDate. With no backup yet, the
                    // backup thread starts at once.
                    if (dbFileBak.exists()) {
                        Util.mDate.setTime(dbFileBak.lastModified());
                        APP.showDialog(APP.getString(R.string.backup_information), APP.getString(R.string.confirm_cover_curr_backup)
                                + "\n" + Util.mDateFormatter.format(Util.mDate) + "\n" + APP.getString(R.string.confirm_curr_backup), new IDefaultFooterListener() {
                            public void onEvent(int which, Object info) {
                                // Only footer code 11 counts as confirmation; any other code
                                // leaves the existing backup untouched.
                                boolean isClick = (which == 11);
                                if (info == "bak" && isClick) {
                                    // 备份线程
                                    ConfigMgr.getInstance().mBakDBBookOpening = true;// 正在备份标记
                                    // The first argument is true here and false in the restore
                                    // branch, and the tag string is passed through as the last
                                    // argument.
                                    BackupRestoreThread thread_BackAndRestore = new BackupRestoreThread(true, PATH.getBackupDir(), (String) info);
                                    thread_BackAndRestore.start();
                                }
                            }
                        }, "bak");
                    } else {
                        ConfigMgr.getInstance().mBakDBBookOpening = true;// 正在备份标记
                        BackupRestoreThread thread_BackAndRestore = new BackupRestoreThread(true, PATH.getBackupDir(), "bak");
                        thread_BackAndRestore.start();
                    }
                    break;
                case 3:// 恢复
                    BEvent.event("mu050501");// 恢复提交
                    File dbFileRst = new File(PATH.getBackupDir() + "iReader.db");
                    // With no backup file there is nothing to restore, so the method shows a toast
                    // and returns without starting a thread.
                    if (!dbFileRst.exists()) {
                        Util.mDate.setTime(System.currentTimeMillis());
                        APP.showToast(R.string.confirm_curr_backUp_exsit);
                        return;
                    }
                    Util.mDate.setTime(dbFileRst.lastModified());
                    APP.showDialog(APP.getString(R.string.setting_soft_recovery), APP.getResources().getString(R.string.curr_backup_now) + " \n"
                            + Util.mDateFormatter.format(Util.mDate), new IDefaultFooterListener() {
                        public void onEvent(int which, Object info) {
                            boolean isClick = (which == 11);
                            if (info == "restore" && isClick) {
                                // Recorded before the restore thread starts, so applyThemeSettings
                                // can later detect a skin change or fall back to this skin.
                                lastReaderSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
                                BackupRestoreThread thread_BackAndRestore = new BackupRestoreThread(false, PATH.getBackupDir(), (String) info);
                                thread_BackAndRestore.start();
                            }
                        }
                    }, "restore");
                    break;
                case 4: //恢复默认设置
                    BEvent.event("mu0507");//点击恢复默认设置入口
                    APP.showDialog(APP.getString(R.string.reset_default_setting), APP.getString(R.string.tip_reset),
                            new IDefaultFooterListener() {
                                public void onEvent(int which, Object data) {
                                    boolean isConfirm = (which == 11);
                                    if (isConfirm) {
                                        // Captured before reset() so applyThemeSettings at the end
                                        // can compare against the pre-reset skin.
                                        lastReaderSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
                                        // 显示提示信息
                                        APP.showToast(R.string.tip_hint_resetting);
                                        // 执行reset操作
                                        ConfigMgr.getInstance().getGeneralConfig().reset();
                                        ConfigMgr.getInstance().getReadConfig().reset();
                                        // Both configs are reset before load(), so the values read
                                        // afterwards are the defaults.
                                        ConfigMgr.getInstance().load();
                                        APP.appIsLock = false;
                                        // Any Throwable from unregistering is swallowed, so a
                                        // receiver that is not registered cannot abort the reset
                                        // halfway.
                                        try {
                                            if (APP.receiver != null)
                                                APP.getAppContext().unregisterReceiver(APP.receiver);
                                        } catch (Throwable e) {
                                        }
                                        APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                        // The settings activity is finished here, but the rest of
                                        // the reset, including the screen filter calls that still
                                        // use this activity, carries on.
                                        getView().getActivity().finish();
                                        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                                            ScreenFilterService.startService(getView().getActivity());
                                        else
                                            ScreenFilterService.stopService(getView().getActivity());

                                        PdfReaderHelper.getInstance().restore();

                                        OpenModeManager.getInstance().clearOpenModeAC();
                                        APP.showToast(R.string.tip_reset_state);
                                        // Runs last, after config, screen filter, PDF and
                                        // open-mode state are reset, so night mode and skin are
                                        // applied from the reset config.
                                        applyThemeSettings();
                                    }
                                }
                            }, "reset");
                default:
                    break;
            }
        }

    };

    /**
     * 书架备份入口
     */
    public void shelfBackUpDialog() {
        // The keys 1 and 2 are the ids the item listener below switches on.
        Map<Integer, String> data = new LinkedHashMap<Integer, String>();
        data.put(1, APP.getString(R.string.setting_shelf_data_backup));
        data.put(2, APP.getString(R.string.setting_shelf_data_restore));
        listDialogHelper = new ListDialogHelper(getView().getActivity(), data);
        OnZYItemClickListener itemListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {
                    case 1: //备份
                        ArrayMap<String, String> map = null;
                        // The first time, a tip dialog is shown and the upload happens only on
                        // footer code 11. The flag is set right after showing, so the tip appears
                        // once even if declined; later clicks upload directly.
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_TIP", false)) {
                            final String title = APP.getString(R.string.bookshelf_sync_tip_title);
                            final String content = APP.getString(R.string.bookshelf_sync_tip_content);
                            APP.showDialog(title, content, R.array.shelf_sync_tip, new IDefaultFooterListener() {
                                public void onEvent(int which, Object data) {
                                    if (which == 11) {
                                        ShelfSyncManager.getInstance().uploadSyncData(false);
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_TIP", true);
                        } else {
                            ShelfSyncManager.getInstance().uploadSyncData(false);
                        }
                        // The click event is logged whether or not the upload actually started.
                        map = new ArrayMap<>();
                        map.put("page_type", "backup_set");
                        map.put("page_name", "书籍备份设置");
                        map.put("cli_res_type", "backup");
                        map.put("block_name", "书籍备份弹窗");
                        map.put("block_type", "window");
                        map.put("status", "click");
                        BEvent.clickEvent(map, true, null);
                        break;
                    case 2: //恢复
                        // This mirrors backup, with its own one-time tip flag, so seeing the
                        // backup tip does not suppress the restore tip.
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false)) {
                            final String restoreTitle = APP.getString(R.string.bookshelf_sync_restore_title);
                            final String restoreContent = APP.getString(R.string.bookshelf_sync_restore_content);
                            APP.showDialog(restoreTitle, restoreContent, R.array.shelf_sync_tip, new IDefaultFooterListener() {
                                public void onEvent(int which, Object data) {
                                    if (which == 11) {
                                        ShelfSyncManager.getInstance().downloadSyncData(false);
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
                        } else {
                            ShelfSyncManager.getInstance().downloadSyncData(false);
                        }
                        ArrayMap<String, String> restoreMap = new ArrayMap<>();
                        restoreMap.put("page_type", "backup_set");
                        restoreMap.put("page_name", "书籍备份设置");
                        restoreMap.put("cli_res_type", "recovery");
                        restoreMap.put("block_type", "window");
                        restoreMap.put("block_name", "书籍备份弹窗");
                        restoreMap.put("status", "click");
                        BEvent.clickEvent(restoreMap, true, null);
                        break;
                }
            }
        };
        // Overwrites the dialog field, which backupItemListener relies on, with this shelf dialog.
        dialog = listDialogHelper.buildDialogSys(getView().getActivity(), itemListener);
        dialog.show();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only in multi-window mode, and only once a list dialog has been built, is the dialog
        // dismissed on a configuration change.
        if (APP.isInMultiWindowMode && listDialogHelper != null) {
            listDialogHelper.tryDimissAlertDialog();
        }
    }
}
