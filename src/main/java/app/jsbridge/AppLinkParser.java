/*
 * Turns app-download descriptions from five sources into FileDownloadInfor records: a link URL's
 * query parameters, two JSON shapes, an intent Bundle and a pushed JSON string. Each record's save
 * path comes from getDownloadApkPath. Every record is built with 6 as its first constructor
 * argument and carries DownloadExtras. All sources but the first JSON form derive their callback
 * URL from JsBridge.getCallServerURL and add an "appId" extra. onParserLink also acts on the link
 * by opening the market page or queuing the download. onParserPage only pulls a url string out of
 * JSON.
 */
package app.jsbridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadScheduler;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkParser {
    /**
     * 完整路径 包括文件名
     * 
     * @param mFilename
     */
    public static final String getDownloadApkPath(String mFilename)
    {
        return FileDownloadConfig.getDownloadFullPath(mFilename);
    }

    /**
     * Does nothing for an empty link. A missing or non-numeric type makes parseInt throw
     * NumberFormatException, which is swallowed, so nothing happens. Type 1 opens the market page.
     * Any other type needs both appurl and filename to queue a download; type 2 also sets the last
     * extras flag. For example, "?type=2&id=7&appurl=u&filename=a.apk" queues a.apk from u with id
     * 7's callback URL.
     */
    public static final void onParserLink(Activity act, String linkURL)
    {
        if (StringUtil.isEmptyNull(linkURL))
        {
            return;
        }

        try
        {
            Uri mUri = Uri.parse(linkURL);
            String id = mUri.getQueryParameter("id");
            String typeStr = mUri.getQueryParameter("type");
            String appurl = mUri.getQueryParameter("appurl");
            String appname = mUri.getQueryParameter("appname");
            String filename = mUri.getQueryParameter("filename");
            String packagename = mUri.getQueryParameter("packagename");
            String appicon = mUri.getQueryParameter("softicon");
            String versionCode = mUri.getQueryParameter("versionCode");
            int type = Integer.parseInt(typeStr);
            if (type == 1)
            {
                OnlineUrlLauncher.startOnlineURL(act, URL.URL_MARKET, true);
            }
            else if (!TextUtils.isEmpty(appurl) && !TextUtils.isEmpty(filename))
            {
                String savePath = AppLinkParser.getDownloadApkPath(filename);
                FileDownloadInfor down = new FileDownloadInfor(6, savePath, appurl, appicon, filename,
                        "", -1.0, appname, true);
                String mCallBackURL = JsBridge.getCallServerURL(id);
                DownloadExtras extStr = new DownloadExtras();
                // A missing versionCode becomes -1. A non-numeric one throws NumberFormatException
                // and nothing is queued.
                extStr.add(mCallBackURL, packagename, "", StringUtil.isEmptyNull(versionCode) ? -1 : Integer.parseInt(versionCode),
                        false, true, type == 2);
                extStr.add("appId", id);
                down.mFileInforExt = extStr;
                ApkDownloadScheduler.add(act, down);
            }
        }
        catch (NullPointerException e)
        {
        }
        catch (NumberFormatException e)
        {
        }
    }

    /**
     * Requires downloadurl and filename_apk; the other keys default to "" or 0. Any exception,
     * including null input, yields null. callback_url is used as given rather than built from an
     * id, and no "appId" extra is added.
     */
    public static final FileDownloadInfor onParserApk(JSONObject app_json)
    {
        FileDownloadInfor down = null;
        try
        {
            String downloadURL = app_json.getString("downloadurl");
            String fileName = app_json.getString("filename_apk");
            String softname = app_json.optString("softname");
            String packageName = app_json.optString("packagename");
            int versioncode = app_json.optInt("versioncode");
            String softicon = app_json.optString("softicon");
            String appsize = app_json.optString("size");
            String introduce = app_json.optString("introduce");
            String callbackurl = app_json.optString("callback_url");
            String versionName = app_json.optString("version");

            DownloadExtras apkExt = new DownloadExtras();
            apkExt.add(callbackurl, packageName, versionName, versioncode, false, true, true);
            String filePath = AppLinkParser.getDownloadApkPath(fileName);
            down = new FileDownloadInfor(6, filePath, 0, downloadURL, softicon, fileName, appsize, "", "",
                    introduce, versioncode, softname, true, apkExt);
        }
        catch (Exception e)
        {
        }
        return down;
    }

    /**
     * Every key is optional, so only null appdata, which throws NullPointerException, yields null.
     * IsInstall defaults to "1" and Is2Manager to "", so the two flags default to true and false.
     * For example, IsInstall "0" with Is2Manager "1" gives false and true.
     */
    public static final FileDownloadInfor onParserApk(JSONObject appdata, String url)
    {
        FileDownloadInfor property = null;
        try
        {
            String ApkName = appdata.optString("ApkName", "");
            String ShowName = appdata.optString("ShowName", "");
            String IconUrl = appdata.optString("IconUrl", "");
            String ApkSize = appdata.optString("ApkSize", "");
            int versioncode = appdata.optInt("versioncode");
            String ApkPackageName = appdata.optString("ApkPackageName", "");
            String isInstall = appdata.optString("IsInstall", "1");
            String isToManager = appdata.optString("Is2Manager", "");
            String aid = appdata.optString("id", "");
            String versionName = appdata.optString("version");
            String savePath = AppLinkParser.getDownloadApkPath(ApkName);
            String mCallBackURL = JsBridge.getCallServerURL(aid);

            DownloadExtras extStr = new DownloadExtras();
            extStr.add(mCallBackURL, ApkPackageName, versionName, versioncode, false, isInstall.equals("1"), isToManager.equals("1"));
            extStr.add("appId", aid);

            property = new FileDownloadInfor(6, savePath, 0, url, IconUrl, ApkName, ApkSize, "", "", "",
                    versioncode, ShowName, true, extStr);
        }
        catch (NullPointerException e)
        {
        }
        return property;
    }

    /**
     * Returns null for a null bundle or when URL or FileName is empty. The version code is fixed
     * at 0, the version name at "", and the last flag at true.
     */
    public static final FileDownloadInfor onParserApk(Bundle bundle)
    {
        FileDownloadInfor property = null;
        if (bundle != null)
        {
            try
            {
                String url = bundle.getString("URL");
                String ApkName = bundle.getString("FileName");
                String ApkPackageName = bundle.getString("PackageName");
                String ShowName = bundle.getString("ShowName");
                String IconUrl = bundle.getString("IconURL");
                String ApkSize = bundle.getString("ApkSize");
                String aid = bundle.getString("Id");
                if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(ApkName))
                {
                    String savePath = AppLinkParser.getDownloadApkPath(ApkName);
                    String mCallBackURL = JsBridge.getCallServerURL(aid);

                    DownloadExtras extStr = new DownloadExtras();
                    extStr.add(mCallBackURL, ApkPackageName, "", 0, false, true, true);
                    extStr.add("appId", aid);

                    property = new FileDownloadInfor(6, savePath, url, IconUrl, ApkName, ApkSize, 0.0,
                            ShowName, true);
                    property.mFileInforExt = extStr;
                }
            }
            catch (NullPointerException e)
            {
            }
        }
        return property;
    }

    /**
     * Reads the short push keys url, file, pk, name, icon, size and appid. Empty input, JSON that
     * fails to parse, or an empty url or file all yield null.
     */
    public static final FileDownloadInfor onParserPushApk(String msg_apk_data)
    {
        FileDownloadInfor down = null;
        if (!StringUtil.isEmptyNull(msg_apk_data))
        {
            try
            {
                JSONObject json = new JSONObject(msg_apk_data);
                String downloadURL = json.optString("url");
                String fileName = json.optString("file");
                String packageName = json.optString("pk");
                String showName = json.optString("name");
                String iconURL = json.optString("icon");
                String apkSize = json.optString("size");
                String aid = json.optString("appid");
                if (TextUtils.isEmpty(downloadURL) || TextUtils.isEmpty(fileName))
                {
                    return null;
                }

                if (!StringUtil.isEmpty(downloadURL) && !StringUtil.isEmpty(fileName))
                {
                    String savePath = AppLinkParser.getDownloadApkPath(fileName);
                    String mCallBackURL = JsBridge.getCallServerURL(aid);

                    DownloadExtras extStr = new DownloadExtras();
                    extStr.add(mCallBackURL, packageName, "", 0, false, true, true);
                    extStr.add("appId", aid);

                    down = new FileDownloadInfor(6, savePath, downloadURL, iconURL, fileName, apkSize, 0.0,
                            showName, true);
                    down.mFileInforExt = extStr;
                }
            }
            catch (NullPointerException e)
            {
                down = null;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return down;
    }

    /**
     * Returns "" for empty input, unparsable JSON or a missing url key; parse errors are printed,
     * not thrown.
     */
    public static String onParserPage(String msg)
    {
        String page = "";
        if (!TextUtils.isEmpty(msg))
        {
            try
            {
                JSONObject json = new JSONObject(msg);
                page = json.optString("url", "");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return page;
    }
}
