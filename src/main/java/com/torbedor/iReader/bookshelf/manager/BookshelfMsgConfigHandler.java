/*
 * Receives message-channel events keyed by integer task id and routes each payload to the parser
 * or manager for that id, then forwards every message to the ad proxy. Two payloads are parsed
 * here. The third-platform JSON becomes many SPHelper and SPHelperTemp flags plus calls into
 * account, sign, push and ad managers. The master JSON array is dispatched by "typeCode" to the
 * crash, behavior and static data collectors. Those collectors share matchesNetType, which filters
 * by the device's current network type. parseDnsConfig turns a signed domain-to-IP list into
 * resolver input.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorUploader;
import com.torbedor.iReader.Platform.msg.channel.MsgEventListener;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.AccountExperienceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdScheduleConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashCollectKeys;
import com.torbedor.iReader.crashcollect.CrashLogFinder;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadScheduler;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.point.PointConfigParser;
import com.torbedor.iReader.read.chap.BookUpdateChecker;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.task.ReadTaskUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.SignVerifier;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.net.HttpDnsResolver;
import com.torbedor.nocket.core.PushController;
import app.logupload.TopicConfig;
import app.logupload.UploadThread;
import monitor.MonitorManager;
import thirdplatform.ThirdPlatformManager;
import txtupload.TxtUploader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息通道下发配置信息的处理
 */
public final class BookshelfMsgConfigHandler implements MsgEventListener {

    /**
     * These strings serve as SPHelper keys, and several are also the JSON keys they are read from.
     * UPLOAD_BOOKSTORE_DELAY is filled from "interval", BKSH_HEAD_RECOMMEND_SWITCH from
     * "shelfMsgSwitch", and MAA_SWITCH from a combination of two fields.
     */
    public static final String UPLOAD_BOOKSTORE_DELAY = "uploadBookstoreDelay";
    public static final String BKSH_HEAD_RECOMMEND_SWITCH = "bksh_head_recommend_switch";
    public static final String KEY_UPLOAD_DAYS = "readTimeUploadDays";
    public static final String LOCAL_DATA_SWITCH = "localDataSwitch";
    public static final String HTTP_ERROR_SWITCH = "httpErrorSwitch";
    public static final String READ_FEE_PAGE_SWITCH = "readFeePageSwitch";
    public static final String CHECK_REAL_NAME = "checkRealName";
    public static final String FORCE_LOGIN = "MSG_TASK_ID_THRIDPLATFORM_forceLogin"; // 强制登录
    public static final String REDUCE_PLUGINS_H5 = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5"; // 精简H5

    public static final String ENTER_BOOKSTORE = "enterBookStore";

    public static final String MAA_SWITCH = "maa_switch";

    public BookshelfMsgConfigHandler() {
    }

    @Override
    public void onEventVersion(int taskId, String version, String dataPath, String oldData, String newData) {
        // For 6 and 9 the payload is applied only when the new data is non-empty and differs from
        // the old, so an identical version costs nothing. For 24 and 21 the handler runs whatever
        // the data.
        switch (taskId) {
            case 6:
                if (!StringChecks.isEmptyNull(newData)) {
                    if (!newData.equals(oldData)) {
                        handleMasterConfig(newData);
                    }
                } else {
                    // With no new data, the cached master config is applied again. If oldData is
                    // empty too, handleMasterConfig does nothing.
                    handleMasterConfig(oldData);
                }
                break;
            case 9:
                // An empty new payload for 9 leaves the previously stored third-platform
                // preferences untouched.
                if (!StringChecks.isEmptyNull(newData)) {
                    if (!newData.equals(oldData)) {
                        onEventThirdPlatform(newData);
                    }
                }

                break;
            case 24:
                ApkDownloadScheduler.onParserAutoDownloadPlug(newData);
                break;
            case 21:
                SignController.getInstance().requestBookDigest(true);
                break;
        }
    }

    @Override
    public void onEventMsg(int taskId, int serial, String version, String dataPath, String data) {
        // Ids 1 and 25 share one parser call with the flag true. Ids not listed fall through to
        // the ad proxy below only.
        switch (taskId) {
            case 2:
                onEventMsg(data);
                break;
            case 1:
            case 25:
                SoftUpdateManager.onParser(data, true);
                break;
            case 9:
                onEventThirdPlatform(data);
                break;
            case 6:
                handleMasterConfig(data);
                break;
            case 5:
                PointConfigParser.getInstance().onParse(data);
                break;
            case 13:
                ApkDownloadScheduler.onParserAutoDownload(data);
                break;
            case 24:
                ApkDownloadScheduler.onParserAutoDownloadPlug(data);
                break;
            case 20:
                ApkDownloadScheduler.onParserAutoDownloadBook(data);
                break;
            case 8:
                SlideManager.getInstance().onParse(data);
                break;
            case 19:
                SlideManager.getInstance().onParseExperienceConfig(data);
                break;
            case 21:
                SignController.getInstance().requestBookDigest(true);
                break;
            case 14:
                // A new BookUpdateChecker is made per message, so this class keeps no update state
                // between calls.
                BookUpdateChecker update = new BookUpdateChecker();
                update.onParser(data);
                break;
            case 4:
                // Values below 3600 leave the schedule alone. Otherwise serial / 60 is passed on,
                // e.g. serial 7200 gives 120, while 1800 is ignored.
                if (serial >= 60 * 60) {
                    AdScheduleConfig.updateTaskTime(APP.getAppContext(), "com.torbedor.ad.schedule.update", serial / 60);
                }

                break;

        }
        // This runs after the switch for every task id, handled or not. Any exception from
        // creating or calling the proxy is swallowed, and the handlers above have already run by
        // then.
        try {
            AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
            proxy.onEventMsg(taskId, data);
        } catch (Exception e) {

        }

    }

    /**
     * Missing keys fall back to the defaults given in each opt call. Invalid JSON throws before
     * anything is stored. An exception partway through keeps the writes made so far and skips the
     * rest, including AdScheduleConfig.
     */
    public void onEventThirdPlatform(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject jo = new JSONObject(json);

            String push = jo.optString("push", "youmeng");
            String lbs = jo.optString("lbs", "baidu");
            int auto = jo.optInt("autoExpTime", 0);
            int bookRMDDay = jo.optInt("rate", 1);
            String localDataSwitch = jo.optString(LOCAL_DATA_SWITCH, "Y");
            SPHelper.getInstance().setString(LOCAL_DATA_SWITCH, localDataSwitch);

            ThirdPlatformManager.getInstance().changePlatFormLBS(lbs);
            ThirdPlatformManager.getInstance().changePlatFormPush(push);
            AccountExperienceManager.getInstance().setAutoUpload(auto);

            String maaSwitch = jo.optString("maaSwitch", "n");

            String evenEndMaaSwitch = jo.optString("evenEndMaaSwith", "n");

            boolean _maaSwitch = "y".equalsIgnoreCase(maaSwitch);

            boolean _evenEndMaaSwithOn = "y".equalsIgnoreCase(evenEndMaaSwitch);

            // The parity check runs only when both switches are "y". For example, username "u128"
            // ends in 8, which is even, so the result is true. "abc" throws NumberFormatException,
            // and an empty or null name throws too, so the catch leaves the result false.
            boolean isAccountEndWithEven = false;
            if (_maaSwitch && _evenEndMaaSwithOn) {
                try {
                    String iAccount = Account.getInstance().getUserName();
                    int lastNumber = Integer.parseInt(String.valueOf(iAccount.charAt(iAccount.length() - 1)));
                    isAccountEndWithEven = lastNumber % 2 == 0;
                } catch (Throwable e) {
                    isAccountEndWithEven = false;
                    e.printStackTrace();
                }
            }

            String thirdAdSwitchStr = jo.optString("thirdAdSwitch", "n");

            boolean thirdAdSwitch = "y".equalsIgnoreCase(thirdAdSwitchStr);

            int thirdAdTimeout = jo.optInt("thirdAdTimeOut", 1000);

            String thirdAdSchedule = jo.optString("7.7thirdAdShowTime", "");

            // If maaSwitch is off, the result is false. If it is on and the even switch is off,
            // the result is true. If both are on, the account's last digit decides, so only even
            // endings get true.
            boolean maaSwitchOn = _maaSwitch && (!_evenEndMaaSwithOn || (_evenEndMaaSwithOn && isAccountEndWithEven));
            SPHelper.getInstance().setBoolean(MAA_SWITCH, maaSwitchOn);

            // The rate is clamped to at least 1, e.g. 0 or -3 are stored as 1, and the default is
            // 1 when the key is absent.
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay", bookRMDDay < 1 ? 1 : bookRMDDay);
            // optString without a default gives "" for a missing key, so absence stores false.
            SPHelper.getInstance().setBoolean(ENTER_BOOKSTORE, "Y".equalsIgnoreCase(jo.optString(ENTER_BOOKSTORE)));
            // The value is multiplied by 1000, e.g. interval 30 stores 30000, and a missing key
            // stores 0.
            SPHelper.getInstance().setLong(UPLOAD_BOOKSTORE_DELAY, jo.optLong("interval") * 1000);

            // The default "Y" means a missing key counts as on. The same value also drives
            // SignController below.
            String switchOn = jo.optString("shelfMsgSwitch", "Y");

            SPHelper.getInstance().setBoolean(BKSH_HEAD_RECOMMEND_SWITCH, "Y".equalsIgnoreCase(switchOn));
            // A missing threshold is stored as 0.
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", jo.optInt("autoSyncBookThreshold"));
            // This one goes to SPHelperTemp rather than SPHelper, defaulting to 1.
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", jo.optInt("appLaunchInterval", 1));

            // 三方广告开关配置
            // 保存三方广告开关状态和超时时间两个字段
            SPHelper.getInstance().setBoolean("thirdAdSwitch", thirdAdSwitch);
            SPHelper.getInstance().setInt("thirdAdTimeOut", thirdAdTimeout);

            // The key name is used verbatim as the store key, and "" is stored when absent.
            SPHelperTemp.getInstance().setString("7.7thirdAdShowTime", thirdAdSchedule);

            // "autoRegSms" is itself a JSON object. A missing key gives "", which makes
            // saveSmsChannelConfig return at once.
            String smsRegisterJson = jo.optString("autoRegSms");
            saveSmsChannelConfig(smsRegisterJson);

            if ("N".equalsIgnoreCase(switchOn)) {
            } else if ("Y".equalsIgnoreCase(switchOn)) {
            }
            SignController.getInstance().setIsSwitchOn("Y".equalsIgnoreCase(switchOn));

            // Defaults differ per switch: httpErrorSwitch "Y", checkRealName "N", forceLogin "Y",
            // reducePluginsH5 "N", readFeePageSwitch "Y". A value other than Y/y always stores
            // false.
            boolean httpErrorSwitchOn = "Y".equalsIgnoreCase(jo.optString(HTTP_ERROR_SWITCH, "Y"));
            SPHelper.getInstance().setBoolean(HTTP_ERROR_SWITCH, httpErrorSwitchOn);

            // Push is stopped on every payload that parses this far, after the push platform was
            // changed above.
            PushController.getInstance().stopPush();

            boolean checkRealName = "Y".equalsIgnoreCase(jo.optString(CHECK_REAL_NAME, "N"));
            SPHelper.getInstance().setBoolean(CHECK_REAL_NAME, checkRealName);

            boolean forceLogin = "Y".equalsIgnoreCase(jo.optString("forceLogin", "Y"));
            SPHelper.getInstance().setBoolean(FORCE_LOGIN, forceLogin);

            boolean reducePluginsH5 = "Y".equalsIgnoreCase(jo.optString("reducePluginsH5", "N"));
            SPHelper.getInstance().setBoolean(REDUCE_PLUGINS_H5, reducePluginsH5);

            // 读书付费页开关
            boolean readFeePageSwitch = "Y".equalsIgnoreCase(jo.optString(READ_FEE_PAGE_SWITCH, "Y"));
            SPHelper.getInstance().setBoolean(READ_FEE_PAGE_SWITCH, readFeePageSwitch);

            // A missing "bookshelfCutNotify" passes 0 to the price reminder.
            long time = jo.optLong("bookshelfCutNotify", 0);
            PriceRemindManager.getInstance().setPolingTime(time);

            // 阅读时长更新上报天数
            int days = jo.optInt(KEY_UPLOAD_DAYS, 7);

            SPHelperTemp.getInstance().setInt("readTimeUploadDays", days);

            ReadTaskUtil.readTimeUploadDays = days;

            // The whole object is passed on last, so ad settings update only when every earlier
            // step succeeded.
            AdScheduleConfig.updateAdConfig(jo);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void onEventShelfPop(String json) {
    }

    public void onEventMsg(String json) {
    }

    /**
     * Each element of "master" is handled by at most one collector; continue skips the remaining
     * typeCode checks. A missing array or a non-object element causes an exception, and the silent
     * catch then ends the loop, skipping later elements.
     */
    private void handleMasterConfig(String data) {
        if (!StringChecks.isEmpty(data)) {
            try {
                JSONArray jArray = new JSONObject(data).optJSONArray("master");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.optJSONObject(i);
                    String code = obj.optString("typeCode");
                    // Crash config is matched first, then "dataPoints", then "staticData".
                    if (CrashCollectKeys.JSON_KEY_CRASH.equals(code)) {
                        onCrashCollection(obj);
                        continue;
                    }
                    if ("dataPoints".equals(code)) {//用户行为数据收集
                        applyBehaviorDataConfig(obj);
                        continue;
                    }
                    if ("staticData".equals(code)) {//静态数据收集
                        applyStaticDataConfig(obj);
                        continue;
                    }
                    if (TextUtils.equals("outBook", code)) {// 外部书
                    } else if ("logsData".equals(code)) {// 日志收集
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 消息通道回传配置
     */
    private void applyMsgUploadConfig(JSONObject obj) {
        if (obj != null) {
            String url = obj.optString("uploadUrl");
            String netType = obj.optString("networkType", "-1");
            int msgSize = obj.optInt("messageSize", 0);
            if (!netType.equals("-1")) {
                int type = Device.getNetType();
                String tmp = String.valueOf(type);
                if (!matchesNetType(netType, tmp)) {
                    return;
                }
            }

            TxtUploader.getInstance().init(url, msgSize);
            TxtUploader.getInstance().tryUpload();
        }
    }

    private void applyChannelErrConfig(JSONObject obj) {
        if (obj != null) {
            LOG.E("LOG", "OnConnectErr:" + obj.toString());
            int uploadTime = obj.optInt("uploadTime");
            int uploadMaxSize = obj.optInt("uploadMaxSize");
            String uploadSwitch = obj.optString("uploadSwitch");
            String uploadUrl = obj.optString("uploadUrl");

            if (!TextUtils.isEmpty(uploadSwitch) && "Y".equals(uploadSwitch)) {
                MonitorManager.setEnableMonitorChannelErrUpload(false);
            } else {
                //关闭开关
                MonitorManager.setEnableMonitorChannelErrUpload(false);
            }
            MonitorManager.setMonitorChannelErrWaitTime(uploadTime * 60 * 1000);
            MonitorManager.setMonitorChannelErrUploadUrl(uploadUrl);
            MonitorManager.setMonitorChannelErrUploadMaxSize(uploadMaxSize * 1024);
        }
    }

    private void applyStaticDataConfig(JSONObject obj) {
        try {
            // This is a once-per-day gate. The current date is written before the network check,
            // so a day whose network type does not match still counts as done, and no retry
            // happens until the date changes.
            if (obj != null && !Util.isToday(SPHelperTemp.getInstance().getInt("STATIC_DATA_COLLECT", 0))) {
                SPHelperTemp.getInstance().setInt("STATIC_DATA_COLLECT", Util.getCurrDate());
                String url = obj.optString("uploadUrl", "");
                String netType = obj.optString("networkType", "-1");
                // The saved limit is three times messageSize, e.g. 100 becomes 300.
                int msgSize = obj.optInt("messageSize", 0) * 3;// 最多保存
                // 3倍
                int reserveDays = obj.optInt("reserveDays", 0);// 保留天数
                int uploadSpaceTime = obj.optInt("uploadTime", 0);// 回传时间
                // "-1" means no network filter. Otherwise the comma list must contain the current
                // Device.getNetType value as a decimal string.
                if (!netType.equals("-1")) {
                    int type = Device.getNetType();
                    String tmp = String.valueOf(type);
                    if (!matchesNetType(netType, tmp)) {
                        return;
                    }
                }
                // A new uploader is built per call with the url, scaled size, retention days and
                // upload time.
                BehaviorUploader mgr = new BehaviorUploader();
                mgr.tryUpload(url, msgSize, reserveDays, uploadSpaceTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other collectors, this one reads no url and does no network check here. The raw
     * networkType string is handed to BEvent.updateConfig instead.
     */
    private void applyBehaviorDataConfig(JSONObject obj) {
        if (obj != null) {
            try {
                String netType = obj.optString("networkType", "-1");
                // The limit is six times messageSize, e.g. 50 becomes 300.
                int msgSize = obj.optInt("messageSize", 0) * 6;// 最多保存
                // 6倍
                int reserveDays = obj.optInt("reserveDays", 0);// 保留天数
                int uploadSpaceTime = obj.optInt("uploadTime", 0);// 回传时间
                long uploadLogInterval = obj.optLong("uploadLogInterval", 0);//回传间隔
                BEvent.updateConfig(msgSize, reserveDays, uploadSpaceTime, netType, uploadLogInterval);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The raw crash config is saved to the temp store before the network check, so it is kept even
     * when the current network does not match and the upload setup is skipped.
     */
    public void onCrashCollection(JSONObject jObj) {
        if (jObj != null) {
            try {
                String url = jObj.optString("uploadUrl", "");
                String netType = jObj.optString("networkType", "-1");
                // The limit is three times messageSize, matching the static data collector.
                int msgSize = jObj.optInt("messageSize", 0) * 3;// 最多保存
                // 3倍

                int reserveDays = jObj.optInt("reserveDays", 0);// 保留天数
                int uploadSpaceTime = jObj.optInt("uploadTime", 0);// 回传时间

                SPHelperTemp.getInstance().setString("key_upload_crashlog", jObj.toString());

                if (!netType.equals("-1")) {
                    int type = Device.getNetType();
                    String tmp = String.valueOf(type);
                    if (!matchesNetType(netType, tmp)) {
                        return;
                    }
                }

                CrashLogFinder carshUpload = new CrashLogFinder();
                // The zip path is the log directory with ".cshiz" appended directly.
                String dstZipPath = PATH.getLogDir() + ".cshiz";
                // Arguments go in this order: topic, url, tripled size, upload time, zip path,
                // retention days.
                carshUpload.init(TopicConfig.CONIFG_TOPIC_EXCEPTION, url, msgSize, uploadSpaceTime, dstZipPath, reserveDays);

                UploadThread uploadThread = new UploadThread(carshUpload);

            } catch (Exception e) {
            }

        }
    }

    /**
     * Matching is case-insensitive and untrimmed. With data "1,3", tmp "3" matches and "2" does
     * not, and "1, 3" does not match "3" because of the space. Null or empty data gives false. A
     * string of only commas splits to zero elements and is compared whole.
     */
    private boolean matchesNetType(String data, String tmp) {
        if (StringChecks.isEmptyNull(data)) {
            return false;
        }
        String[] arr = data.split(",");
        int len = (arr == null ? 0 : arr.length);
        if (len != 0) {
            for (int j = 0; j < len; j++) {

                if (arr[j].equalsIgnoreCase(tmp)) {
                    return true;
                }
            }
        } else {
            return data.equalsIgnoreCase(tmp);
        }
        return false;
    }


    /**
     * 保存短信注册通道号码和模板信息
     */
    private void saveSmsChannelConfig(String smsRegisterJson) {
        if (TextUtils.isEmpty(smsRegisterJson)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(smsRegisterJson);
            JSONObject unknowJson = json.optJSONObject("unknow");
            JSONObject mobileJson = json.optJSONObject("mobile");
            JSONObject unicomJson = json.optJSONObject("unicom");
            JSONObject telecomJson = json.optJSONObject("telecom");
            String channelNo = null;
            String channelTemp = null;
            if (unknowJson != null) {
                channelNo = unknowJson.optString("no");
                channelTemp = unknowJson.optString("templet");
                if (!TextUtils.isEmpty(channelNo) && !TextUtils.isEmpty(channelTemp)) {
                    SPHelper.getInstance().setString("login_sms_channel_unknow", channelNo);
                    SPHelper.getInstance().setString("login_sms_format_unknow", channelTemp);
                }
            }
            if (mobileJson != null) {
                channelNo = mobileJson.optString("no");
                channelTemp = mobileJson.optString("templet");
                if (!TextUtils.isEmpty(channelNo) && !TextUtils.isEmpty(channelTemp)) {
                    SPHelper.getInstance().setString("login_sms_channel_cmcc", channelNo);
                    SPHelper.getInstance().setString("login_sms_format_cmcc", channelTemp);
                }
            }
            if (unicomJson != null) {
                channelNo = unicomJson.optString("no");
                channelTemp = unicomJson.optString("templet");
                if (!TextUtils.isEmpty(channelNo) && !TextUtils.isEmpty(channelTemp)) {
                    SPHelper.getInstance().setString("login_sms_channel_unicom", channelNo);
                    SPHelper.getInstance().setString("login_sms_format_unicom", channelTemp);
                }
            }
            if (telecomJson != null) {
                channelNo = telecomJson.optString("no");
                channelTemp = telecomJson.optString("templet");
                if (!TextUtils.isEmpty(channelNo) && !TextUtils.isEmpty(channelTemp)) {
                    SPHelper.getInstance().setString("login_sms_channel_telecom", channelNo);
                    SPHelper.getInstance().setString("login_sms_format_telecom", channelTemp);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 校验并保存DNS配置
     */
    private void saveDnsConfig(String data) {
        ConcurrentHashMap<String, List<InetAddress>> domainIpList = parseDnsConfig(data);
        if (domainIpList != null) {
            //设置DNS配置
            HttpDnsResolver.setConfigDNS(domainIpList);
            //保存配置
            SPHelper.getInstance().setString("dns_config", data);
        }
    }


    /**
     * The method returns null when "value" or "sign" is missing or empty, when the signature check
     * fails, or when any step throws, e.g. a non-object array element. Otherwise it returns the
     * map, which may be empty.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String value = jsonObject.getString("value");
            String sign = jsonObject.getString("sign");
            ConcurrentHashMap<String, List<InetAddress>> domainIpList = new ConcurrentHashMap<>();
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(sign)) {
                // The signature over "value" is checked with this embedded key before "value" is
                // parsed as a JSON array.
                String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBNvTayGw5jbceWmO6cZRc41qdk5Q9no4zJvS293GJ/FmxbQvPltFuDJ72zHMxW2KBJHArcSYepzfSYOfmKIgAsF8BBzCWetnwDZb+uKE3QF4cPw1nsqHkpar7cGRQcHyyGANdO+cqNKii0CMFx+5/K4FL3J0qIFI2/NDi9yY0/wIDAQAB";
                boolean docheck = SignVerifier.doCheck(value, sign, publicKey);
                if (docheck) {
                    JSONArray array = new JSONArray(value);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (obj != null) {
                            String domain = obj.optString("domain");
                            JSONArray array1 = obj.optJSONArray("ips");
                            // A domain whose "ips" entries all fail validation still gets an empty
                            // list. A repeated domain replaces the earlier entry's list.
                            if (!TextUtils.isEmpty(domain) && array1 != null) {
                                List<InetAddress> ipList = new ArrayList<>();
                                for (int j = 0; j < array1.length(); j++) {
                                    String ipAddress = array1.optString(j);
                                    // Only strings accepted by StringChecks.isIpAddress are
                                    // resolved, so getByName works from the literal address.
                                    if (!TextUtils.isEmpty(ipAddress) && StringChecks.isIpAddress(ipAddress)) {
                                        try {
                                            ipList.add(InetAddress.getByName(ipAddress));
                                        } catch (Exception e) {
                                            // A failing address is logged and skipped; the rest of
                                            // the domain's list is still built.
                                            LOG.E("http", "DNSConfig error:" + ipAddress + "|" + e.getMessage());
                                        }
                                    }
                                }
                                domainIpList.put(domain, ipList);
                            }
                        }
                    }
                    return domainIpList;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

}
