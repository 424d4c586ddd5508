/*
 * Collects reading settings, permission states, plugin install states and bookshelf books as named
 * events, buffers them in memory, writes them to size-capped log files, and hands a ZipUploadTask
 * to an UploadThread. Each event call turns a key/value map into a JSON string and appends a
 * Behavior to the pending list; nothing reaches disk until writeBehaviorFiles runs. tryUpload sets
 * the order: gather events, write files whose names come from the root path, the device id and
 * this instance's session id, then build the upload task over that same root path.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.Manifest;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.ReadLayout;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import app.logupload.UploadThread;
import app.permission.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 行为日志
 *
 */
public class BehaviorUploader {


    /**
     * Shared with ZipUploadTask, which picks files by the prefix FILE_START + "_" + deviceId;
     * changing it here changes which files get uploaded.
     */
    public static final String FILE_START = "sdfile";



    /**
     * 单个存储文件最大字节数 (10KB)
     **/
    private static final int MAX_FILE_SIZE = 10 * 1024;

    /**
     * Suffix of the next log file; it is incremented for each file opened and never reset, so a
     * second writeBehaviorFiles call on the same instance continues the numbering.
     */
    private int fileIndex;

    /** SessionId **/
    private String sessionId = PluginUrlParser.createSessionId();

    /** 未保存的Behavior集合 */
    private ArrayList<Behavior> behaviors = new ArrayList<Behavior>();

    public BehaviorUploader() {

    }

    /**
     * 收集行为并写入文件后打包上传
     */
    public void tryUpload(String url, long msgSize, int reserveDays, int uploadSpaceTime) {
        try {
            // These three calls only buffer events; they must run before writeBehaviorFiles, or
            // their events land in no file this round.
            reportSettings();
            reserved();
            reportBookshelf();

            // The files must exist under logRootPath before the task is built, because
            // ZipUploadTask.listFiles scans that directory.
            writeBehaviorFiles();

            ZipUploadTask task = new ZipUploadTask();
            // The archive path ends in ".sdiz", the same suffix as ZipUploadTask.ZIP, which its
            // file filter excludes, so the archive is not taken for a log file.
            String dstZIPPath = LogConfig.logRootPath + LogConfig.deviceId + ".sdiz";
            task.init(LogConfig.deviceId, sessionId, LogConfig.logRootPath,
                    url, msgSize, reserveDays, uploadSpaceTime, dstZIPPath);
            new UploadThread(task);
        } catch (Exception e) {
            // An exception in any step stops the rest; for example, a failure in reportSettings
            // means no file is written and no task is created, and the pending events stay in the
            // list.
            e.printStackTrace();
        }

    }

    /**
     * 上报阅读设置与系统权限状态
     */
    private void reportSettings() {
        ConfigMgr config = ConfigMgr.getInstance();
        Config_Read read = config.getReadConfig();
        Config_General general = config.getGeneralConfig();

        // This opening event uses the String overload, so its message is the joined URL parameter
        // string rather than JSON.
        event("setting_begin", Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());

        // One map is reused for every event: each event() call serializes it to a JSON string at
        // once, so clearing it afterwards does not change recorded events, while a missing clear
        // would carry the previous keys into the next event.
        ArrayMap<String, String> data = new ArrayMap<String, String>();

        data.put("val", String.valueOf(general.mReaderSkin));
        event("shelf_skin", data);

        data.clear();
        // Booleans are sent as "1"/"0" under "tg"; numeric settings go under "val" or "set".
        data.put("tg", String.valueOf(read.mProtectEyes ? 1 : 0));
        event("mu_EyePro_Status", data);

        data.clear();
        data.put("tg", String.valueOf(read.mProtectEyesPop ? 1 : 0));
        event("mu_EyePro_Popup", data);

        data.clear();
        data.put("val", String.valueOf(read.mProtectEyesColor));
        event("mu_EyePro_FilterColor", data);

        data.clear();
        data.put("val", String.valueOf(read.mProtectEyesIntensity));
        event("mu_EyePro_BlueFilter", data);

        data.clear();
        data.put("val", String.valueOf(read.mProtectEyesDim));
        event("mu_EyePro_BackLightWeaken", data);

        data.clear();
        data.put("set", String.valueOf(read.mRestMindTime));
        event("mu_BreakInternal", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableShowPositionByPage ? 1 : 0));
        event("mu_ProgressBar", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableShowSysBar ? 1 : 0));
        event("mu_ShowSystemCon", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableShowTopInfobar ? 1 : 0));
        event("mu_ShowTopInfo", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableShowBottomInfobar ? 1 : 0));
        event("mu_ShowBottomInfo", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableShowBatteryNumber ? 1 : 0));
        event("mu_ShowBattery", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableVolumeKey ? 1 : 0));
        event("mu_Volumekey_Paging", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableFullScreenNextPage ? 1 : 0));
        event("mu_FullScreen_Paging", data);

        data.clear();
        data.put("tg", String.valueOf(general.mDisableAnimation ? 1 : 0));
        event("mu_animationEffect", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableRealBook ? 1 : 0));
        event("mu_edgeEffect", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableTwoPage ? 1 : 0));
        event("mu_TwoPageEffect", data);

        data.clear();
        data.put("tg", String.valueOf(read.mCustomLightUpTime));
        event("mu_ScreenLockTime", data);

        data.clear();
        data.put("tg", String.valueOf(general.mEnablePush ? 1 : 0));
        event("mu_Mes_Remind", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableAutoCloud ? 1 : 0));
        event("mu_ReadNote_Sync", data);

        data.clear();
        data.put("tg", String.valueOf(read.mEnableAutoBrightness ? 1 : 0));
        event("bkmu_Brightness_System", data);

        data.clear();
        data.put("val", String.valueOf(read.mBrightness));
        event("bkmu_Brightness_Bar", data);

        data.clear();
        data.put("tg", String.valueOf(read.isNightMode() ? 1 : 0));
        event("bkmu_Brightness_Night", data);

        data.clear();
        data.put("set", String.valueOf(read.mAutoScrollMode));
        event("bkmu_Paging_Form", data);

        data.clear();
        data.put("val", String.valueOf(read.mAutoScrollSpeed));
        event("bkmu_Auto_PagingRate", data);

        data.clear();
        data.put("tg", String.valueOf(read.mScreenDirection));
        event("bkmu_Screen_Rotation", data);

        data.clear();
        data.put("set", String.valueOf(read.mBookEffectMode));
        event("bkmu_Paging_Mode", data);

        data.clear();
        data.put("tg", String.valueOf(read.mTTSMode));
        // In mode 0 the voice reported is mTTSVoiceL, otherwise mTTSVoiceO; for example, mode 1
        // sends tg "1" and set = mTTSVoiceO.
        data.put("set", String.valueOf(read.mTTSMode == 0 ? read.mTTSVoiceL : read.mTTSVoiceO));
        event("bkmu_TTS", data);

        data.clear();
        data.put("val", String.valueOf(read.mTTSSpeed));
        event("bkmu_TTS_Speed", data);

        data.clear();
        data.put("val", String.valueOf(read.mFontSize));
        event("bkmu_Word_Size", data);

        data.clear();
        data.put("val", String.valueOf(read.mFontFamily));
        event("bkmu_Word_Type", data);

        data.clear();
        data.put("tg", String.valueOf(read.mLanguage ? 1 : 0));
        event("bkmu_Word_TC", data);

        data.clear();
        data.put("val", String.valueOf(read.mUseTheme));
        event("bkmu_Style", data);

        data.clear();
        data.put("val", String.valueOf(read.mUseLayout));
        event("bkmu_TypeSetting", data);

        data.clear();
        data.put("val1", String.valueOf(read.mRead_Layout.margin_Left));
        data.put("val2", String.valueOf(read.mRead_Layout.margin_Top));
        data.put("val3", String.valueOf(read.mRead_Style.mLineSpace));
        data.put("val4", String.valueOf(read.mRead_Style.mSectSpace));
        event("bkmu_user_TypeSetting", data);

        data.clear();
        data.put("tg", String.valueOf(read.mIsVLayout ? 1 : 0));
        event("verTyp", data);

        data.clear();
        data.put("val", read.mFontFamily + "," + read.mFontEnFamily);
        event("static.word.Inuse", data);

        data.clear();
        data.put("tg", String.valueOf(read.mCartoonDoubleClickZoomable ? 1 : 0));
        event("picScaling_dClick", data);

        data.clear();
        data.put("tg", String.valueOf(read.mCartoonSensorEnable ? 1 : 0));
        event("hScreenTurning", data);

        data.clear();
        // "tg" is the inverse of isScreenPortrait: portrait gives "0", landscape "1". The two
        // screenDirc_mode0 events share an id and differ by "type": argument 0 is reported as type
        // 1 and argument 1 as type 0.
        data.put("tg", String.valueOf(CartoonHelper.isScreenPortrait(0) ? 0 : 1));
        data.put("type", String.valueOf(1));
        event("screenDirc_mode0", data);

        data.clear();
        data.put("tg", String.valueOf(CartoonHelper.isScreenPortrait(1) ? 0 : 1));
        data.put("type", String.valueOf(0));
        event("screenDirc_mode0", data);

        data.clear();
        data.put("tg", general.mAutoDownloadFont ? "1" : "0");
        event("TFaudo_wifi", data);

        data.clear();
        data.put("type", "1");
        // sysPriv is sent six times, told apart by "type" 1 to 6: camera, phone state, SMS,
        // external storage, the canWrite check and overlay drawing.
        data.put("tg", PermissionUtils.checkPermission(Manifest.permission.CAMERA) ? "1" : "0");
        event("sysPriv", data);

        data.clear();
        data.put("type", "2");
        data.put("tg", PermissionUtils.checkPermission(Manifest.permission.READ_PHONE_STATE) ? "1" : "0");
        event("sysPriv", data);

        data.clear();
        data.put("type", "3");
        data.put("tg", PermissionUtils.checkPermission(Manifest.permission.SEND_SMS) ? "1" : "0");
        event("sysPriv", data);

        data.clear();
        data.put("type", "4");
        data.put("tg", PermissionUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? "1" : "0");
        event("sysPriv", data);

        data.clear();
        data.put("type", "5");
        data.put("tg", PermissionUtils.canWrite(APP.getAppContext()) ? "1" : "0");
        event("sysPriv", data);

        data.clear();
        data.put("type", "6");
        data.put("tg", PermissionUtils.canDrawOverLay() ? "1" : "0");
        event("sysPriv", data);

        // Passes the same map on; reportSettingsDetails clears it before each use.
        reportSettingsDetails(data);
    }

    /**
     * Reports a second set of settings under other event ids and reads ConfigMgr again for each
     * one; several values repeat ones already reported by reportSettings.
     */
    private void reportSettingsDetails(ArrayMap<String, String> data) {

        data.clear();
        data.put("set", ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
        event("proForm", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        event("skinInUse", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
        event("eyeProtec_open", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? "1" : "0");
        event("bkmu0703", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mFontSize + "");
        event("bkmu0501", data);

        data.clear();
        // The mapping here is the reverse of bkmu_Word_TC: mLanguage true gives "0" here and "1"
        // there.
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mLanguage ? "0" : "1");
        event("bkmu060302", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mUseTheme);
        event("bkmu0601", data);

        data.clear();
        data.put("biys", ConfigMgr.getInstance().getReadConfig().mRead_Theme.bgColor + "");
        event("bkmu0602", data);

        data.clear();
        data.put("ztys", ConfigMgr.getInstance().getReadConfig().mRead_Theme.fontColor + "");
        event("bkmu060301", data);

        data.clear();
        data.put("set", ConfigMgr.getInstance().getReadConfig().mBookEffectMode + "");
        event("mu050804", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
        event("ep_cartoon", data);


        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage ? "1" : "0");
        event("mu050813", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed + "");
        event("auto_flip", data);

        data.clear();
        // The pdf check asks PluginManager by name; the three checks below instead create each
        // plugin through PluginFactory and call isInstall(0.0, false).
        data.put("tg", PluginManager.isInstall("pluginwebdiff_pdf") ? "1" : "0");
        event("pdfInstalled", data);

        data.clear();
        data.put("tg", PluginFactory.createPlugin("plugin_dict2").isInstall(0.0, false) ? "1" : "0");
        event("instal_dict", data);

        data.clear();
        data.put("tg", PluginFactory.createPlugin("plugin_office").isInstall(0.0, false) ? "1" : "0");
        event("OffInstalled", data);

        data.clear();
        data.put("tg", PluginFactory.createPlugin("plugin_tts").isInstall(0.0, false) ? "1" : "0");
        event("ttsInstalled", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "1" : "0");
        event("bkmu0701", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode + "");
        event("mu04", data);


        // These margins and spacings come from the layout and style stored as "theme_user", not
        // from the read config's current mRead_Layout and mRead_Style used for
        // bkmu_user_TypeSetting.
        ReadLayout mReadLayout = ReadLayout.load("theme_user", 0);
        ReadStyle mReadStyle = ReadStyle.load("theme_user");

        data.clear();
        data.put("val", mReadLayout.padding_Left + "");
        event("bkmu060501", data);

        data.clear();
        data.put("val", mReadLayout.padding_Top + "");
        event("bkmu060502", data);

        data.clear();
        data.put("val", mReadStyle.mLineSpace + "");
        event("bkmu060503", data);

        data.clear();
        data.put("val", mReadStyle.mSectSpace + "");
        event("bkmu060504", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey ? "1" : "0");
        event("volPageTurn", data);

        data.clear();
        data.put("set", ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        event("ScreenOffTime", data);

        data.clear();
        data.put("set", ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
        event("breakTips_mode", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud ? "1" : "0");
        event("synProgress", data);

        data.clear();
        // "1" only when an account exists and also has a token.
        data.put("tg", Account.getInstance().hasAccount() && Account.getInstance().hasToken() ? "1" : "0");
        //是否绑定手机
        event("phoBind", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock ? "1" : "0");
        //app加密
        event("encrypt", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getGeneralConfig().mEnablePush ? "1" : "0");
        //消息推送是否开启
        event("mu0503", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mFontFamily);
        //字体使用，
        event("font_in_use", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mBrightness + "");
        //手动亮度条
        event("bkmu0702", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mUseLayout);
        //排版设置
        event("bkmu0604", data);

        data.clear();
        data.put("val", ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mTTSMode == 0 ? "0" : "1");
        //朗读设置
        event("bkmu130202", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive ? "1" : "0");
        event("full_screen", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar ? "1" : "0");
        //顶部信息栏
        event("mu050808", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar ? "1" : "0");
        //底部信息栏
        event("mu050809", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableRealBook ? "1" : "0");
        //仿真阅读
        event("mu050806", data);

        data.clear();
        data.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? "1" : "0");
        //系统状态信息展示
        event("systemState", data);

        data.clear();
        data.put("tg", SPHelper.getInstance().isIdeaSwitchOn() ? "1" : "0");
        //书中批注
        event("bkmu_hide", data);

    }

    /**
     * Called between settings and bookshelf reporting, but it has no body, so it adds no events.
     */
    private void reserved() {
    }

    /**
     * 书架书籍
     */
    private void reportBookshelf() {
        ArrayMap<String, String> data = new ArrayMap<String, String>();

        // With all-null arguments each returned row becomes one shelf_book event.
        Cursor cursor = DBAdapter.getInstance().queryBooks(null, null, null);
        try {
            // An exception while reading rows ends the loop silently; events already added stay,
            // and the finally block still closes the cursor.
            while (cursor.moveToNext()) {
                String bookName = cursor.getString(cursor.getColumnIndex("name"));
                String chssify = cursor.getString(cursor.getColumnIndex("class"));
                String bookId = cursor.getString(cursor.getColumnIndex("bookid"));

                data.clear();
                data.put("bid", bookId);
                data.put("bookname", bookName);
                data.put("cag", chssify);
                event("shelf_book", data);

            }
        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * 行为采集
     *
     * @param eventId
     */
    public void event(String eventId, ArrayMap<String, String> data) {
        // A null or empty map records nothing, so an event with no keys never reaches the list.
        if (data == null || data.isEmpty()) return;

        try {
            JSONObject json = new JSONObject();

            // Each map entry becomes a string field of the JSON object, and the event message is
            // that object's toString.
            for (Map.Entry<String, String> set : data.entrySet()) {
                json.put(set.getKey(), set.getValue());
            }

            event(eventId, json.toString());
        } catch (Exception e) {

        }

    }


    /**
     * 行为采集
     *
     * @param eventId
     */
    public void event(String eventId, String eventMsg) {
        // Only appends to memory; the record reaches disk when writeBehaviorFiles runs.
        Behavior behavior = new Behavior(eventId, eventMsg);
        behaviors.add(behavior);
    }

    /**
     * 将Given List<Behavior> 写到SD卡
     */
    @SuppressLint("SdCardPath")
    private void writeBehaviorFiles() {

        // An exception at any point skips behaviors.clear(), so all pending records stay in the
        // list, including ones already written, and a later call writes them again.
        try {
            if (behaviors == null) return;
            int bSize = behaviors.size();
            // Without a device id no file is written and the pending list is kept for a later
            // call.
            if (StringUtil.isEmpty(LogConfig.deviceId)) return;

            // curLen is the index of the next record to write; it carries over between files, so
            // each new file starts where the last one stopped.
            int curLen = 0;
            final String logPath = getLogPath(LogConfig.logRootPath, LogConfig.deviceId, sessionId);

            while (curLen < bSize) {
                // Each outer pass opens a new file named logPath_<fileIndex> in append mode, so an
                // existing file of that name is extended rather than overwritten.
                File file = new File(logPath + "_" + fileIndex++);
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(file, true);
                PrintWriter pw = new PrintWriter(fos);


                for (; curLen < bSize; curLen++) {
                    pw.println(behaviors.get(curLen).obj2Json(sessionId));
                    // 10 个记录写入一次
                    if (curLen % 10 == 0) {
                        // Size is checked only at indices 0, 10, 20, ... and after a flush, so
                        // file.length() counts the flushed data, and a file can pass MAX_FILE_SIZE
                        // by up to ten records before the writer moves to the next file.
                        pw.flush();

                        if (file.length() > MAX_FILE_SIZE) {
                            // 当前记录已写入，下一个文件从后一条开始
                            curLen++;
                            // break skips the for loop's own increment, which is why curLen is
                            // raised first; if the file passes 10KB at index 20, curLen becomes 21
                            // and the next file starts with record 21, so record 20 is not written
                            // twice.
                            break;
                        }
                    }
                }


                // 关闭流
                pw.close();
                // PrintWriter.close has already closed this stream, so this call has no further
                // effect.
                fos.close();

            }
            // clear
            behaviors.clear();

        } catch (Exception e) {
        }

    }


    /**
     * For example, root "/logs/", id "abc" and session "s1" give "/logs/sdfile_abc_s1", and
     * writeBehaviorFiles adds "_0", "_1" and so on; the device id passed as userId keeps the name
     * under ZipUploadTask's prefix.
     */
    public String getLogPath(String rootPath, String userId, String sessionId) {
        return rootPath + FILE_START + "_" + userId + "_" + sessionId;
    }
}
