/*
 * Copies the app's database and settings files between its private directories and a given folder
 * on a worker thread: backUp true copies them out to path, false copies them back in. path is
 * joined directly to file names, so it must end with a separator. A failed required copy shows a
 * failure toast and ends the run. On success the current screen's handler gets a message and a
 * success toast follows. Restore also re-initialises tables, resets configs whose files are absent
 * and may stop voice playback.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TableInitHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.ShelfTableCreator;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.io.File;

import app.book.FileDeleter;

/**
 * 备份/恢复线程
 */
public class BackupRestoreThread extends Thread {

    private String path;
    private boolean backUp;

    /**
     * "bak" or "restore" selects which toast texts are shown; any other value shows none, and it
     * must not be null since equals is called on it.
     */
    private String type;
    private Handler handler;

    public BackupRestoreThread(boolean backUp, String path, String type) {
        this.backUp = backUp;
        this.path = path;
        this.type = type;
        // Bound to the main looper so the voice player can be stopped on the main thread from this
        // worker thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        FileDeleter fileUtils = new FileDeleter();
        // Points at the backup copy; on restore it is read after being copied over the live
        // database, to check whether it holds the shelf table.
        String dbFilePath = path + "iReader.db";
        if (backUp) {
            File src = new File(PATH.getDataBaseDir() + "iReader.db");
            File dest = new File(path + "iReader.db");
            // The database copy is required: if it fails, nothing else is backed up.
            if (!fileUtils.copyFile(src, dest)) {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
                return;
            }

            //复制ReadSetting.xml
            src = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            dest = new File(path + "ReadSetting.xml");

            // Optional settings file: if the source exists its copy must succeed; if it is absent,
            // any older copy at the destination is deleted so a later restore does not bring back
            // stale settings.
            if (src.exists() && !fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            } else if (!src.exists()) {
                fileUtils.delete(dest);
            }

            //复制theme_user.xml
            src = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            dest = new File(path + "theme_user.xml");
            if (src.exists() && !fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            } else if (!src.exists()) {
                fileUtils.delete(dest);
            }

            //复制GeneralSetting.xml
            src = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            dest = new File(path + "GeneralSetting.xml");

            if (src.exists() && !fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            } else if (!src.exists()) {
                fileUtils.delete(dest);
            }

            // Bookmarks are copied only when the named plugin is installed; a failed copy here
            // does not stop the run.
            if (PluginManager.isInstall("pluginwebdiff_pdf")) {
                //本地书签
                src = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                dest = new File(path + "db_local_bookmarks");
                fileUtils.copyFile(src, dest);
            }

            // This local shadows the handler field; it targets the current screen and is null when
            // none is registered.
            Handler handler = APP.getCurrHandler();
            if (handler != null) {
                handler.sendEmptyMessage(2005);
            }
            showSuccessToast();
        } else {

            //复制数据库
            File dest = new File(PATH.getDataBaseDir() + "iReader.db");
            File src = new File(path + "iReader.db");
            // A failed database copy stops the restore before any table or setting is touched.
            if (!fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            }
            //恢复需要恢复的表
            TableInitHelper.reset();
            TableInitHelper.initSignTB();
            TableInitHelper.initIdeaTB();
            TableInitHelper.initPercentIdeaTB();
            OpenModeManager.getInstance().initOpenModeDB();

            //恢复ReadSetting
            dest = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            src = new File(path + "ReadSetting.xml");

            // A ReadSetting.xml missing from the backup resets the read config instead of keeping
            // the current values.
            if (src.exists() && !fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            } else if (!src.exists()) {
                ConfigMgr.getInstance().getReadConfig().reset();
            }

            //恢复theme_user
            dest = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            src = new File(path + "theme_user.xml");

            if (src.exists() && !fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            } else if (!src.exists()) {
                // When theme_user.xml is absent it is the general config that gets reset.
                ConfigMgr.getInstance().getGeneralConfig().reset();
            }

            //恢复GeneralSetting
            dest = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            src = new File(path + "GeneralSetting.xml");

            // A missing GeneralSetting.xml leaves the current file in place.
            if (src.exists() && !fileUtils.copyFile(src, dest)) {
                showFailToast();
                return;
            }

            if (PluginManager.isInstall("pluginwebdiff_pdf")) {
                //本地书签
                src = new File(path + "db_local_bookmarks");
                dest = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                fileUtils.copyFile(src, dest);
            }

            //判断是否需要重建书架表
            ShelfSyncManager.getInstance().onDataChanged();
            // For example, a backup whose database has no shelfitem table returns false here, so
            // the shelf table data is recreated.
            boolean isShelfItemTableExist = shelfItemTableExists(dbFilePath);
            if(!isShelfItemTableExist) {
                ShelfTableCreator helper = new ShelfTableCreator();
                helper.createShelfItemTableDatas();
            }
            Handler handler = APP.getCurrHandler();
            if (handler != null) {
                handler.sendEmptyMessage(2004);
            }
            showSuccessToast();

            // 语音阅读: 停止播放
            final ChapterBean task = VoicePlayer.getInstance().mPlayTasker;
            // Stops playback only if the book now playing is found in the restored database; the
            // stop is posted through this.handler, the main-looper field, not the local above.
            if (task != null
                    && DBAdapter.getInstance().queryBookID(task.mBookId, task.mType) != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayer.getInstance().stop();
                    }
                });
            }
        }
    }

    /**
     * Does nothing for a type other than "bak" or "restore".
     */
    private void showFailToast() {
        if (type.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
        } else if (type.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_fail));
        }
    }

    /**
     * For restore it also adds magazine entries, closes the my-settings activity with a slide-out
     * animation if it is current, and sends message 910037.
     */
    private void showSuccessToast() {
        if (type.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_succ));
        } else if (type.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_succ));
            DBAdapter.getInstance().addOtherMagazine();

            //关闭我的设置界面
            Activity mActivity = APP.getCurrActivity();
            if(mActivity != null  && (mActivity instanceof ActivityMySetting)) {
                mActivity.finish();
                Util.overridePendingTransition(mActivity, R.anim.push_right_in,R.anim.push_right_out);
            }
            Message msg = Message.obtain();
            msg.what = 910037;
            APP.sendMessage(msg);
        }
    }

    /**
     * Opens the file read-only and counts sqlite_master rows of type table named shelfitem. count
     * starts at -1, so an open or query failure returns false, as does a count of 0; a count of 1
     * returns true.
     */
    private synchronized boolean shelfItemTableExists(String dstFile) {
        Cursor mCursor = null;
        int count = -1;
        String sql = "select count(*) from sqlite_master where type == ? and name == ?";
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(dstFile, null, SQLiteDatabase.OPEN_READONLY);
            mCursor = database.rawQuery(sql, new String[]{"table", "shelfitem"});
            if (mCursor.moveToNext()) {
                count = mCursor.getInt(0);
            }
            mCursor.close();
            database.close();
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            // Closes the cursor if an exception skipped the close above.
            Util.close(mCursor);
        }
        return count > 0 ? true : false;
    }

}
