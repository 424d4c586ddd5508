/*
 * Fetches fee information for a download over HttpChannel and acts on the reply according to the
 * type passed to start. Some types hand the raw JSON out through message 600. Others are parsed
 * here to decide whether the download proceeds, is sent to an order URL through a fresh start
 * call, or fails with a message to the matching download manager. onSuccess then starts the actual
 * download from downloadURL, which dispatchFeeInfo fills and may suffix with "&ao=1". A nonzero
 * ebk3BookId, set by setEBK3DownloadInfo, turns chapter-type success into a whole-book download.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.ExternalIntentHandler;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonOrderInfo;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.ebk3.ChapCacheTaskManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapZipDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.online.OnlineRecordManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeeDownloadTask {
    /**
     * Values for type. The server's Charging.FeeType is also compared with FEE_TYPE_CHAP (2) and
     * FEE_TYPE_CHAP_READ_NOW (4), and FeeType -1 leads to success in parseFeeResult and the
     * chapter-cache branch.
     */
    public static final int FEE_TYPE_INVALID = 0;
    public static final int FEE_TYPE_EBK3 = 1;
    public static final int FEE_TYPE_CHAP = 2;
    public static final int FEE_TYPE_CHAP_BACKGROUND = 3;
    public static final int FEE_TYPE_CHAP_READ_NOW = 4;
    public static final int FEE_TYPE_CHAP_READ_NOW_ORDER = 5;
    public static final int FEE_TYPE_PACK = 6;
    public static final int FEE_TYPE_CHAP_CACHE = 7;
    /**
     * Never passed to start here; dispatchFeeInfo switches type to it when a chapter-cache reply
     * carries a Banch URL.
     */
    public static final int FEE_TYPE_CHAP_CACHE_BANCH = 8;
    public static final int FEE_TYPE_PAGECARTOON = 9;
    public static final int FEE_TYPE_CACHECARTOON = 10;
    public static final int FEE_TYPE_READ_CARTOON = 11;
    /**
     * Only one request is live at a time: start cancels the previous channel before creating a new
     * one.
     */
    private HttpChannel channel;
    private String contentType;
    private String feeInfo;
    private int type;
    private String feeUrl;
    private String filePathName;
    /**
     * Zero means no whole-book download is pending. In the batch case it instead holds the book id
     * for ChapZipDownloadManager.
     */
    private int ebk3BookId;
    private String ebk3PathName;
    /**
     * Set by setDownloadURL or by dispatchFeeInfo, and read by onSuccess. For FEE_TYPE_EBK3 only
     * setDownloadURL sets it, because dispatchFeeInfo just forwards that reply through 600.
     */
    private String downloadURL;
    private String ebk3DownloadUrl;

    /**
     * Grows across setEBK3MagazineInfo calls and is never cleared here. onSuccess adds getDRMAuth
     * and bookVersion before handing it to EbookDownloadManager.
     */
    protected HashMap<String, Object> extraParams = new HashMap<String, Object>();

    /**
     * A bookID of 0 leaves no whole-book download pending, because isEBK3Download and onSuccess
     * test for nonzero.
     */
    public void setEBK3DownloadInfo(int bookID, String filePathName, String downlaodURL) {
        ebk3BookId = bookID;
        ebk3PathName = filePathName;
        ebk3DownloadUrl = downlaodURL;
    }

    /**
     * Copies each entry into extraParams, overwriting equal keys; keys from earlier calls remain.
     */
    public void setEBK3MagazineInfo(HashMap<String, Object> paramsMap) {
        Set<String> keySet = paramsMap.keySet();
        Iterator<String> mIterator = keySet.iterator();
        while (mIterator.hasNext()) {
            String key = mIterator.next();
            Object value = paramsMap.get(key);
            extraParams.put(key, value);
        }
    }

    /**
     * Only the id is reset; the path and URL stay, but are ignored while the id is 0.
     */
    public void clearEBK3DownloadInfo() {
        ebk3BookId = 0;
    }

    public boolean isEBK3Download() {
        return ebk3BookId != 0;
    }

    public String getEBK3PathName() {
        return ebk3PathName;
    }

    /**
     * 获取费用信息JSON
     */
    public String getFeeInfo() {
        return feeInfo;
    }

    public String getFilePathName() {
        return filePathName;
    }

    /**
     * 获取费用url
     */
    public String getFeeUrl() {
        return feeUrl;
    }

    public int getType() {
        return type;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getEBK3DownloadURL() {
        return ebk3DownloadUrl;
    }

    /**
     * 开始获取计费信息
     *
     * @param type 计费类型，取值为 FEE_TYPE_*
     */
    public void start(String url, final String filePathName, int type) {
        if (channel != null) {
            channel.cancel();
        }

        this.filePathName = filePathName;
        this.type = type;
        this.feeUrl = url;
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                switch (eventType) {
                    // Acts only when the channel reports a location status and the Location header
                    // contains "hybrid", ignoring case. The URL is handed to ExternalIntentHandler
                    // as an order launch, and the ebook and chapter tasks for this path are
                    // cancelled. A bad cast or other exception is printed and otherwise ignored.
                    case 10: // 重定向
                        try {
                            if (channel.isLocaltionStatus()) {
                                HashMap<String, String> map = (HashMap<String, String>) data;
                                String locationUrl = map.get("location");
                                if (!StringUtil.isEmptyNull(locationUrl) && locationUrl.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    Uri uri = Uri.parse(locationUrl);
                                    intent.setData(uri);
                                    ExternalIntentHandler.onNewHandler(null, intent, LauncherByType.ORDER);
                                    EbookDownloadManager.getInstance().cancelTask(filePathName);
                                    ChapDownloadManager.getInstance().cancelTask(filePathName);
                                    APP.hideProgressDialog();
                                    channel.cancel();
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Each type cancels its own manager's task and sends that manager's failure
                    // message with the path. FEE_TYPE_CHAP_CACHE sends no message, and the cartoon
                    // types report a failed fee status instead.
                    case 0: // 请求失败
                        switch (FeeDownloadTask.this.type) {
                            case FEE_TYPE_EBK3: {
                                EbookDownloadManager.getInstance().cancelTask(FeeDownloadTask.this.filePathName);
                                APP.sendMessage(120, FeeDownloadTask.this.filePathName);
                                break;
                            }
                            case FEE_TYPE_PACK: {
                                PackDownloadManager.getInstance().cancelTask(FeeDownloadTask.this.filePathName);
                                APP.sendMessage(119, FeeDownloadTask.this.filePathName);
                                break;
                            }
                            case FEE_TYPE_CHAP_CACHE:
                                ChapCacheTaskManager.getInstance().cancelTask(FeeDownloadTask.this.filePathName);
                                break;
                            case FEE_TYPE_PAGECARTOON:
                            case FEE_TYPE_CACHECARTOON:
                            case FEE_TYPE_READ_CARTOON:
                                CartoonHeadManager.getInstance().onFeeStatus("", FeeDownloadTask.this.filePathName, false);
                                break;
                            case FEE_TYPE_CHAP_READ_NOW:
                            case FEE_TYPE_CHAP_READ_NOW_ORDER:
                                // An epub path sends -119 and stops. Other paths fall through to
                                // the shared chapter branch, which sends 112.
                                if (FeeDownloadTask.this.filePathName.endsWith(".epub")) {
                                    ChapDownloadManager.getInstance().cancelTask(FeeDownloadTask.this.filePathName);
                                    APP.sendMessage(-119, FeeDownloadTask.this.filePathName);
                                    break;
                                }
                                // 非 epub 章节按普通章节失败处理
                            case FEE_TYPE_CHAP:
                            case FEE_TYPE_CHAP_BACKGROUND:
                            default: {
                                ChapDownloadManager.getInstance().cancelTask(FeeDownloadTask.this.filePathName);
                                APP.sendMessage(112, FeeDownloadTask.this.filePathName);
                                break;
                            }
                        }
                        break;
                    case 5: // 收到响应内容
                        contentType = channel.getResponseProperty("content-type");
                        // The body is kept for getFeeInfo and then parsed according to the type
                        // current at this moment.
                        feeInfo = (String) data;
                        dispatchFeeInfo(feeInfo);
                        break;
                }
            }
        });
        // The request is issued only after the listener is attached, so no event can be missed.
        channel.getUrlString(url);
    }

    /**
     * 取消请求费用信息
     */
    public void cancel() {
        // Stops the request and drops any pending whole-book download. Cartoon types also cancel
        // CartoonHeadManager's entry for the path.
        if (channel != null)
            channel.cancel();
        ebk3BookId = 0;
        if (type == FEE_TYPE_PAGECARTOON || type == FEE_TYPE_READ_CARTOON || type == FEE_TYPE_CACHECARTOON) {
            CartoonHeadManager.getInstance().cancel(filePathName);
        }
    }

    /**
     * Needs Data.Charging and Data.DownloadInfo. Any missing key or thrown exception reports a
     * failed fee status to CartoonHeadManager. FeeType -1, or FEE_TYPE_CHAP with auto-order on for
     * FileId, succeeds with DownloadUrl plus URL params. Otherwise, only FEE_TYPE_READ_CARTOON
     * with a non-empty OrderUrl continues: it stores a CartoonOrderInfo and restarts as
     * FEE_TYPE_PAGECARTOON, whose reply then goes out through 600. For example, type
     * FEE_TYPE_CACHECARTOON with FeeType 2 and auto-order off fails.
     */
    private void parseFeeResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("Data");
            JSONObject charging = data.getJSONObject("Charging");
            JSONObject down = data.getJSONObject("DownloadInfo");

            int feeType = charging.getInt("FeeType");
            int bookID = down.getInt("FileId");
            // NextCacheMaxNum is optional and only updated when present.
            if (charging.has("NextCacheMaxNum")) {
                int nextCacheMaxNum = charging.getInt("NextCacheMaxNum");
                ChapCacheTaskManager.getInstance().setNextCacheChapMaxNum(nextCacheMaxNum);
            }
            String downloadHeadURL = URL.appendURLParam(down.getString("DownloadUrl"));
            if (feeType == FEE_TYPE_CHAP) {
                CartoonHeadManager.getInstance().setMaxFeePaintId(filePathName);
            }
            boolean isAutoOrder = FeeManager.isAutoOrder(bookID);
            if (feeType == -1 || (isAutoOrder && feeType == FEE_TYPE_CHAP)) {
                FeeManager.getInstance().onSuccess(filePathName);
                CartoonHeadManager.getInstance().onFeeStatus(downloadHeadURL, filePathName, true);
            } else if (type == FEE_TYPE_READ_CARTOON) {
                String orderURL = charging.getString("OrderUrl");
                CartoonHeadManager.getInstance().setMaxFeePaintId(filePathName);
                if (!TextUtils.isEmpty(orderURL) && feeType != -1) {
                    CartoonOrderInfo cartoonParserFee = new CartoonOrderInfo(result);
                    FeeManager.getInstance().addParserFee(filePathName, cartoonParserFee);
                    start(orderURL, filePathName, FEE_TYPE_PAGECARTOON);
                } else {
                    // The empty exception only routes control to the failure report in the catch.
                    throw new JSONException("");
                }
            } else {
                throw new JSONException("");
            }
        } catch (Exception e) {
            CartoonHeadManager.getInstance().onFeeStatus("", filePathName, false);
        }
    }

    /**
     * 获取费用信息的成功回调
     */
    private void dispatchFeeInfo(String json) {
        // These types hide the progress dialog and pass the raw JSON out through 600, leaving the
        // fee decision to the receiver.
        switch (type) {
            case FEE_TYPE_EBK3:
            case FEE_TYPE_CHAP:
            case FEE_TYPE_CHAP_READ_NOW_ORDER:
            case FEE_TYPE_PAGECARTOON:
                APP.hideProgressDialog();
                APP.sendMessage(600, json);
                break;
            case FEE_TYPE_CHAP_BACKGROUND:
            case FEE_TYPE_CHAP_READ_NOW:
                try {
                    // The background and read-now chapter types are decided here from
                    // Data.Charging and Data.DownloadInfo; a missing key lands in the catch below.
                    Object nameTokens = new JSONTokener(json).nextValue();
                    JSONObject jSON = (JSONObject) nameTokens;
                    jSON = jSON.getJSONObject("Data");
                    JSONObject chargingJSON = jSON.getJSONObject("Charging");
                    JSONObject downJSON = jSON.getJSONObject("DownloadInfo");

                    int bookID = downJSON.getInt("FileId");
                    int feeType = chargingJSON.getInt("FeeType");

                    // An epub chapter always goes to its OrderUrl, whatever FeeType or records
                    // say. It restarts as FEE_TYPE_CHAP_READ_NOW_ORDER, so that reply is forwarded
                    // through 600.
                    if (filePathName.endsWith(".epub")) {
                        String orderUrl = URL.appendURLParam(chargingJSON.getString("OrderUrl"));
                        start(orderUrl, filePathName, FEE_TYPE_CHAP_READ_NOW_ORDER);
                        break;
                    } else {
                        downloadURL = URL.appendURLParam(downJSON.getString("DownloadUrl"));
                    }
                    if (chargingJSON.has("NextCacheMaxNum")) {
                        int nextCacheMaxNum = chargingJSON.getInt("NextCacheMaxNum");
                        ChapCacheTaskManager.getInstance().setNextCacheChapMaxNum(nextCacheMaxNum);
                    }

                    // A book that OnlineRecordManager already has a record for proceeds directly.
                    if (OnlineRecordManager.getInstance().isHaveRecord(bookID)) {
                        FeeManager.getInstance().onSuccess(filePathName);
                        break;
                    } else {
                        // FeeType 4 lets only a read-now request proceed; for a background request
                        // it falls to the next test.
                        if (feeType == FEE_TYPE_CHAP_READ_NOW && type == FEE_TYPE_CHAP_READ_NOW) {
                            FeeManager.getInstance().onSuccess(filePathName);
                            break;
                        } else {
                            // The charged case is FeeType not -1, and either not 2 or auto-order
                            // off for the book. The chapter becomes the book's minimum fee chapter
                            // when its path yields a positive id. Read-now then follows OrderUrl.
                            // Background cancels its task, clears the book's waiting tasks and
                            // sends 117. For example, a background request with FeeType 2 and
                            // auto-order off ends with 117.
                            if (feeType != -1 && (feeType != FEE_TYPE_CHAP || !FeeManager.isAutoOrder(bookID))) {
                                int chapID = PATH.getChapIDByChapPathName(filePathName);
                                if (chapID > 0) {
                                    ChapDownloadManager.getInstance().setBookMinFeeChapID(bookID, chapID);
                                }
                                if (type == FEE_TYPE_CHAP_READ_NOW) {
                                    String orderUrl = URL.appendURLParam(chargingJSON.getString("OrderUrl"));
                                    start(orderUrl, filePathName, FEE_TYPE_CHAP_READ_NOW_ORDER);
                                    break;
                                } else {
                                    ChapDownloadManager.getInstance().cancelTask(filePathName);
                                    ChapDownloadManager.getInstance().clearWaitingTasks(bookID, 1);
                                    APP.sendEmptyMessage(117);
                                }
                                break;

                            } else {
                                // Reached with FeeType -1, or with FeeType 2 and auto-order on; -1
                                // skips straight to success. For FeeType 2 with no minimum fee
                                // chapter recorded (0), waiting tasks are cleared and a background
                                // request stops here without downloading. Otherwise the chapter is
                                // recorded, 607 is sent and "&ao=1" is appended before proceeding.
                                if (feeType == FEE_TYPE_CHAP) {
                                    int minFeeChapID = ChapDownloadManager.getInstance().getBookMinFeeChapID(bookID);
                                    if (minFeeChapID == 0) {
                                        ChapDownloadManager.getInstance().clearWaitingTasks(bookID, 1);
                                        if (type != FEE_TYPE_CHAP_READ_NOW) {
                                            break;
                                        }
                                    }
                                    int chapID = PATH.getChapIDByChapPathName(filePathName);
                                    if (chapID > 0) {
                                        ChapDownloadManager.getInstance().setBookMinFeeChapID(bookID, chapID);
                                    }
                                    APP.sendEmptyMessage(607);
                                    downloadURL += "&ao=1";
                                }
                            }
                            FeeManager.getInstance().onSuccess(filePathName);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOG.E("json", "FEE_TPYE_CHAP_BACKGROUND");
                    // On any parse error while type is still background or read-now, the chapter
                    // task is cancelled and 112 is sent.
                    if (type == FEE_TYPE_CHAP_BACKGROUND || type == FEE_TYPE_CHAP_READ_NOW) {
                        ChapDownloadManager.getInstance().cancelTask(filePathName);
                        APP.sendMessage(112, filePathName);
                    }
                }
                break;
            case FEE_TYPE_PACK:
                try {
                    JSONObject root = new JSONObject(json);
                    // Only a Result of "chapPackDownload" is accepted. Status 0 shows the accept
                    // toast, marks the fee as paid and sends 601. Status -1 starts the pack
                    // download at once through onSuccess. Anything else cancels the pack task and
                    // sends 119.
                    String result = root.getString("Result");
                    if (!result.equals("chapPackDownload"))
                        throw new Exception();
                    root = root.getJSONObject("Data");
                    JSONObject charging = root.getJSONObject("Charging");
                    int status = charging.getInt("status");
                    if (status == 0) {
                        APP.showToast(AppStrings.STR_PACK_ACCEPT_SUCCESS);
                        PackDownloadManager.getInstance().setFeeSuccess(true);
                        APP.sendEmptyMessage(601);
                    } else if (status == -1)
                        onSuccess();
                    else
                        throw new Exception();
                } catch (Exception e) {
                    PackDownloadManager.getInstance().cancelTask(filePathName);
                    APP.sendMessage(119, filePathName);
                }
                break;
            case FEE_TYPE_CHAP_CACHE:
                try {
                    Object nameTokens = new JSONTokener(json).nextValue();
                    JSONObject jSON = (JSONObject) nameTokens;
                    jSON = jSON.getJSONObject("Data");
                    JSONObject chargingJSON = jSON.getJSONObject("Charging");
                    JSONObject downJSON = jSON.getJSONObject("DownloadInfo");
                    downloadURL = URL.appendURLParam(downJSON.getString("DownloadUrl"));
                    JSONObject banchJSON = jSON.optJSONObject("Banch");

                    int bookID = downJSON.getInt("FileId");
                    int feeType = chargingJSON.getInt("FeeType");
                    // A missing NextCacheMaxNum resets the manager's value to 0, and the
                    // auto-order test below reads that value. So FeeType 2 with auto-order on but
                    // no NextCacheMaxNum fails and cancels the cache task.
                    int nextCacheMaxNum = 0;
                    if (chargingJSON.has("NextCacheMaxNum")) {
                        nextCacheMaxNum = chargingJSON.getInt("NextCacheMaxNum");
                    }
                    ChapCacheTaskManager.getInstance().setNextCacheChapMaxNum(nextCacheMaxNum);
                    if (feeType == -1 || (feeType == FEE_TYPE_CHAP && FeeManager.isAutoOrder(bookID) && (ChapCacheTaskManager.getInstance().mNextCacheMaxNum != 0))) {
                        // Without a Banch object or with an empty Banch Url, the per-chapter
                        // download proceeds with "&ao=1".
                        if (banchJSON == null) {
                            downloadURL += "&ao=1";
                            FeeManager.getInstance().onSuccess(filePathName);
                            break;
                        }
                        String url = banchJSON.optString("Url", "");
                        if (url == null || url.equals("")) {
                            downloadURL += "&ao=1";
                            FeeManager.getInstance().onSuccess(filePathName);
                            break;
                        }
                        // Switching to batch mode changes type and stores the book id in
                        // ebk3BookId. onSuccess then starts the zip task for the book instead of
                        // the cancelled per-chapter cache task.
                        downloadURL = url;
                        type = FEE_TYPE_CHAP_CACHE_BANCH;
                        ebk3BookId = bookID;
                        ChapCacheTaskManager.getInstance().cancelTask(filePathName);
                        ChapZipDownloadManager.getInstance().addTask(bookID, downloadURL);
                        FeeManager.getInstance().onSuccess(filePathName);
                        break;
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    // Failure zeroes the next-cache limit as well as cancelling the task; no
                    // message is sent.
                    ChapCacheTaskManager.getInstance().setNextCacheChapMaxNum(0);
                    ChapCacheTaskManager.getInstance().cancelTask(filePathName);
                    break;
                }
            case FEE_TYPE_CACHECARTOON:
            case FEE_TYPE_READ_CARTOON:
                // FEE_TYPE_PAGECARTOON is not parsed here; it goes out through 600 above.
                // FEE_TYPE_INVALID and FEE_TYPE_CHAP_CACHE_BANCH have no case, so their replies
                // are ignored.
                parseFeeResult(json);
                break;
        }
    }

    /**
     * Starts the download for the current type. The progress dialog is hidden for every type
     * except background chapters. Types with no case, such as the cartoons, do nothing beyond that
     * and the reset below.
     */
    public void onSuccess() {
        if (type != FeeDownloadTask.FEE_TYPE_CHAP_BACKGROUND)
            APP.hideProgressDialog();
        switch (type) {
            case FeeDownloadTask.FEE_TYPE_EBK3:
                EbookDownloadManager.getInstance().saveTask(filePathName, downloadURL);
                EbookDownloadManager.getInstance().startTask(filePathName, downloadURL);
                break;
            case FeeDownloadTask.FEE_TYPE_CHAP:
            case FeeDownloadTask.FEE_TYPE_CHAP_BACKGROUND:
            case FeeDownloadTask.FEE_TYPE_CHAP_READ_NOW:
            case FeeDownloadTask.FEE_TYPE_CHAP_READ_NOW_ORDER:
                // A pending whole-book download replaces the chapter download. The book file and
                // its cache file are deleted, DRM auth is turned off and version 0 is requested.
                // The method then returns after clearing the id.
                if (ebk3BookId != 0) {
                    FILE.delete(ebk3PathName);
                    FILE.delete(PATH.getBookCachePathNamePostfix(ebk3PathName));
                    extraParams.put("getDRMAuth", false);
                    extraParams.put("bookVersion", 0);
                    EbookDownloadManager.getInstance().startTask(ebk3BookId, ebk3PathName, 0, null, ebk3DownloadUrl, extraParams);
                    ebk3BookId = 0;
                    return;
                }
                // The task is saved before it is started. Only foreground chapter types show the
                // opening dialog.
                ChapDownloadManager.getInstance().saveTask(filePathName);
                ChapDownloadManager.getInstance().startTask(filePathName, downloadURL);
                if (type != FeeDownloadTask.FEE_TYPE_CHAP_BACKGROUND) {
                    ChapDownloadManager.showTaskProgressDialog(AppStrings.STR_OPENING_TIP, filePathName);
                }
                break;
            case FeeDownloadTask.FEE_TYPE_PACK:
                // Packs start by path alone; downloadURL is not used.
                PackDownloadManager.getInstance().showTaskProgressDialog(AppStrings.STR_OPENING_TIP, filePathName);
                PackDownloadManager.getInstance().startTask(filePathName);
                break;
            case FeeDownloadTask.FEE_TYPE_CHAP_CACHE:
                ChapCacheTaskManager.getInstance().startTask(filePathName, downloadURL);
                break;
            case FeeDownloadTask.FEE_TYPE_CHAP_CACHE_BANCH:
                // Uses the book id stored when dispatchFeeInfo switched to batch mode; it must be
                // read before the reset below.
                ChapZipDownloadManager.getInstance().startTask(ebk3BookId);
                break;
        }
        // Cleared so a later onSuccess or chapter fee cannot reuse this book id.
        ebk3BookId = 0;
    }

}
