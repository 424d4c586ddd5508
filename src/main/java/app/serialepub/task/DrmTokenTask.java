/*
 * Gets the DRM token for a whole book, or for one chapter of a serial epub, and stores it on disk.
 * A chapter built from a DownloadInfo may first download the chapter file with a
 * SerialEpubDownloadTask, then either request the token or finish at once when skipDrm is set.
 * Each token reply is written as an expand JSON file with token, msgtype and vipCode. For a whole
 * book, the Base64-decoded token is also written to a separate file. A static map hands out one
 * lock object per book and chapter, which writeDrmFile, getDrmToken and DrmPackTokenTask all use
 * to serialize access to a chapter's files. Failures reach observers as a DrmResultInfo built from
 * errorCode, errorMessage, msgType and status2.
 */
package app.serialepub.task;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.serialEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serialEpub.bean.DrmResultInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;

import task.TaskObservable;
import task.TaskObserver;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 获取token
 *
 */
public class DrmTokenTask extends BaseTask {
    /**
     * Lock objects are keyed by "bookId_chapterId". The map itself is guarded by synchronizing on
     * it, because it is shared across all tasks.
     */
    private static ArrayMap<String, Object> drmFileLocks = new ArrayMap<String, Object>();

    private static final String TOKEN_KEY = "token";

    /**
     * 请求服务器返回的错误信息
     */
    private String errorMessage;
    private int errorCode;
    private boolean isTokenExpired;
    /**
     * The first constructor sets this to true, so the token is always fetched. The DownloadInfo
     * constructor leaves it false, so an expand file that already exists is accepted without a
     * network call.
     */
    private boolean expandChecked;//已检测过本地存在的expand文件是否有效

    protected int bookId;
    private int chapterId;
    private CachedHttpClient request;

    private final String msgTypeKey = "msgtype";
    private final String vipCodeKey = "vipCode";

    private int msgType;
    private String chapPath;
    protected String vipCode;

    /**
     * This holds the "status" field of a reply whose code is not 0, and is passed to observers in
     * DrmResultInfo.
     */
    protected int status2;


    private final String bookIdKey = "bookId";
    private final String devIdKey = "devId";
    private final String usrNameKey = "usrName";
    private final String chapterIdKey = "chapterId";
    private final String typeKey = "type";
    private final String fidKey = "fid";
    private final String vipCodeParamKey = "vipCode";

    public DrmTokenTask(int bookId, int chapterId, boolean isTokenExpire) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.isTokenExpired = isTokenExpire;
        this.expandChecked = true;
        // The ordering shows that tryFixAccount runs before any request, so buildPostParams later
        // reads the account user name after it.
        AccountLoginBase.tryFixAccount();
    }

    private SerialEpubDownloadTask downloadTask;
    private boolean skipDrm;

    public DrmTokenTask(final DownloadInfo downloadInfo) {
        this.bookId = downloadInfo.bookId;
        this.chapterId = downloadInfo.chapterId;
        // The chapter file path is fixed here. A download is set up only if that file is missing;
        // otherwise execute goes straight to the token step.
        this.chapPath = PATH.getSerialEpubChapPathName(bookId, chapterId);
        this.skipDrm = downloadInfo.skipDrm;
        if (!FILE.isExist(chapPath)) {
            downloadTask = new SerialEpubDownloadTask(bookId, downloadInfo.downloadUrl, chapPath, true, "epub");
            downloadTask.addObserver(new TaskObserver() {
                @Override
                public void update(TaskObservable observable, boolean taskFinish, Object data) {
                    // The download result decides the next step: success either requests the token
                    // or ends the task when skipDrm is set, and failure passes the download's data
                    // on to notifyFailure.
                    if (taskFinish) {
                        if (!downloadInfo.skipDrm) {
                            requestToken();
                        } else {
                            notifyTaskFinish();
                        }
                    } else {
                        notifyFailure(data);
                    }
                }
            });
        }
    }

    @Override
    public String getKey() {
        return "DrmTokenTask_" + bookId + "_" + chapterId;
    }

    @Override
    protected int getBookId() {
        return bookId;
    }

    @Override
    public void execute() {
        super.execute();
        // The checks run in order: no network, then a pending chapter download, then skipDrm, then
        // the token request. So a missing chapter file is always downloaded before any token is
        // fetched.
        if (Device.getNetType() == -1) {
            notifyFailure("HTTP.NET_TYPE_INVALID");
        } else if (downloadTask != null) {
            downloadTask.execute();
        } else if (skipDrm) {
            notifyTaskFinish();
        } else {
            requestToken();
        }
    }

    private void requestToken() {
        // Only for a chapter task built from DownloadInfo: if the expand file already exists, the
        // task finishes without a request. A chapter id of -9527 marks a whole-book request, which
        // always goes to the network.
        if (this.isChapterRequest() && !expandChecked && FILE.isExist(DrmPaths.getSerialEpubDrmExpandPath(bookId, chapterId))) {
            notifyTaskFinish();
        } else {
            // Chapter and whole-book requests use different endpoints. buildPostParams also adds
            // chapterId only for chapter requests.
            String url = isChapterRequest() ? URL.URL_DRM_CHAP_TOKEN_DOWNLOAD : URL.URL_DRM_TOKEN_DOWNLOAD;
            Map<String, String> postData = this.buildPostParams();
            this.request = new CachedHttpClient(new HttpChannelListener() {
                @Override
                public void onHttpEvent(int event, Object data) {

                    switch (event) {
                        case 0:
                            LOG.E("DRM", data == null ? "" : (String) data);
                            // A transport error is reported with errorCode -9527 and the
                            // listener's data as the message, so observers can tell it apart from
                            // a server code.
                            errorCode = -9527;
                            errorMessage = data == null ? null : (String) data;
                            notifyTaskFail();
                            break;
                        case 5:
                            // The existence check is repeated when the reply arrives. If another
                            // writer created the chapter's expand file in the meantime, the reply
                            // is dropped and that file is kept, but only when expandChecked is
                            // false.
                            if (!isChapterRequest() || (expandChecked == true || !FILE.isExist(DrmPaths.getSerialEpubDrmExpandPath(bookId, chapterId)))) {
                                boolean isOk = parseTokenResponse((String) data);
                                if (isOk) {
                                    notifyTaskFinish();
                                } else {
                                    notifyTaskFail();
                                }
                            } else {
                                notifyTaskFinish();
                            }
                            break;
                    }
                }
            });
            request.onPost(URL.appendURLParamNoSign(url), postData);
        }
    }

    @Override
    protected void notifyTaskFail() {
        setChanged();
        // This override attaches a DrmResultInfo to the failure notice, so observers get the code,
        // message, ids, msgType and status2 instead of a bare false.
        notifyObservers(false, new DrmResultInfo(errorCode, errorMessage, bookId, chapterId, msgType, status2));
    }

    private final Map<String, String> buildPostParams() {
        ArrayMap<String, String> result = new ArrayMap<String, String>();
        result.put(bookIdKey, String.valueOf(bookId));
        if (isChapterRequest()) {
            result.put(chapterIdKey, String.valueOf(chapterId));
        }
        result.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        result.put(usrNameKey, Account.getInstance().getUserName());

        // addSignParam gets the map before type, fid and vipCode are added.
        AccountLoginBase.addSignParam(result);

        // msgType and vipCode are read from any earlier expand file for the same target, so the
        // request carries the type and VIP code stored last time.
        loadMsgTypeAndVipCode();

        result.put(typeKey, String.valueOf(msgType));
        result.put(fidKey, String.valueOf(46));
        // vipCode is sent only when non-empty. Because loadMsgTypeAndVipCode does not reset it, a
        // value from an earlier call on this instance can still be sent.
        if (!StringUtil.isEmptyNull(vipCode)) {
            result.put(vipCodeParamKey, vipCode);
        }
        return result;
    }

    private boolean isChapterRequest() {
        // -9527 is the chapter id that marks a whole-book request. Any other value, including 0,
        // counts as a chapter.
        return -9527 != this.chapterId;
    }

    private boolean parseTokenResponse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int code = root.optInt("code");
            // errorCode is set to the server code before branching, so a later failure reports
            // this code even when parsing fails afterwards.
            errorCode = code;
            if (code == 0) {
                JSONObject body = root.optJSONObject("body");
                String token = "";
                int msgType = 0;
                String vipCode = "";
                if (isChapterRequest()) {
                    // For a chapter, only the first key of body is used. The token, type and
                    // vipCode come from that entry's object, so any other entries are ignored.
                    if (body.keys() != null && body.keys().hasNext()) {
                        String keyItem = (String) body.keys().next();
                        JSONObject jsonItem = (JSONObject) body.opt(keyItem);
                        token = jsonItem.optString(TOKEN_KEY);
                        msgType = jsonItem.optInt("type");
                        vipCode = jsonItem.optString("vipCode");
                    }
                } else {
                    token = body.optString(TOKEN_KEY);
                    // For a whole book, the token sits in body, while type and vipCode are read
                    // from the top level of the reply.
                    msgType = root.optInt("type");
                    vipCode = root.optString("vipCode");
                }

                // An empty token counts as a failure even when the code is 0, and nothing is
                // written.
                if (StringUtil.isEmptyNull(token)) {
                    errorMessage = "on parseDRMTokenType:: STR.isEmptyNull(token)=true";
                    return false;
                } else {
                    boolean isWrite = writeDrmFile(token, msgType, vipCode);
                    if (!isWrite) {
                        // This keeps the error set by writeDrmFile at the end of the new message,
                        // adds the result of Util.testWriteFile, and then overwrites errorMessage.
                        errorMessage = "on parseDRMTokenType:: writeDrmFile fail ; " + Util.testWriteFile() + " ; token=" + token + " ; mErrorMessage=" + errorMessage;
                    }
                    return isWrite;
                }
            } else {
                // A non-zero code records the server's status and msg for DrmResultInfo. No file
                // is written.
                status2 = root.optInt("status");
                errorMessage = root.optString("msg");
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = "on parseDRMTokenType catch::" + ex.getMessage() + " ; json=" + json;
            // Because the message includes the raw reply text, it is cut to 1000 characters. For
            // example, a 5000-character reply still gives a 1000-character message.
            if (errorMessage.length() > 1000) {
                errorMessage = errorMessage.substring(0, 1000);
            }
            return false;
        }
    }


    public static Object getSerialEpubDrmFileLock(int drmBookId, int drmChapterId) {
        Object lock = null;
        // No lock is given for bookId <= 0 or chapterId < 0, and callers then skip their locked
        // work. For example, (12, 3) maps to key "12_3", and every call with that pair gets the
        // same object until the map is cleared.
        if (drmBookId > 0 && drmChapterId >= 0) {
            String key = drmBookId + "_" + drmChapterId;
            synchronized (drmFileLocks) {
                lock = drmFileLocks.get(key);
                if (lock == null) {
                    lock = new Object();
                    drmFileLocks.put(key, lock);
                }
            }
        }
        return lock;
    }

    public static void clearSerialEpubDrmFileLock() {
        synchronized (drmFileLocks) {
            // After a clear, the next call for a key creates a new object. A thread still holding
            // the old object is then not mutually excluded from one that holds the new one.
            drmFileLocks.clear();
        }
    }

    private boolean writeDrmFile(String token, int msgType, String vipCode) {
        try {
            boolean isSerialEpub = isChapterRequest();
            String drmPath = "";
            // Only a whole-book request has a separate token file, so drmPath stays empty for
            // chapters.
            if (!isSerialEpub) {
                drmPath = DrmPaths.getDRMTokenDownloadPath(bookId);
            }
            final String drmExpandPath;
            String writeFileRet = "";
            JSONObject root = new JSONObject();
            root.putOpt(TOKEN_KEY, token);
            root.putOpt(msgTypeKey, msgType);
            root.putOpt(vipCodeKey, vipCode);
            if (isSerialEpub) {
                drmExpandPath = DrmPaths.getSerialEpubDrmExpandPath(bookId, chapterId);
            } else {
                drmExpandPath = DrmPaths.getDRMExpandDownloadPath(bookId);
            }


            if (isSerialEpub) {
                // For a chapter, the directory is created here and the write happens under the
                // same lock getDrmToken reads under. writeFileReturnError returns an empty string
                // on success.
                ensureDirOf(drmExpandPath);
                Object lock = getSerialEpubDrmFileLock(bookId, chapterId);
                if (lock != null) {
                    synchronized (lock) {
                        writeFileRet = FILE.writeFileReturnError(root.toString().getBytes(), drmExpandPath);
                    }
                }
            } else {
                // For a whole book, the expand JSON write is not checked. Only the error of
                // writing the decoded token file decides the result.
                FILE.writeFile(root.toString().getBytes(), drmExpandPath);
                byte[] tempToken = BASE64.decode(token);
                writeFileRet = FILE.writeFileReturnError(tempToken, drmPath);
            }

            // An empty error string means success. Any other text is stored in errorMessage for
            // DrmResultInfo.
            if (StringUtil.isEmptyNull(writeFileRet)) {
                return true;
            } else {
                errorMessage = "writeFileReturnError=" + writeFileRet;
                return false;
            }
        } catch (Exception e) {
            if (e != null) {
                // Besides logging, the exception is passed to CrashHandler.throwCustomCrash, and
                // the failure is returned as false with the exception message.
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
            LOG.E("DRM", "writeDrmFile");
            errorMessage = "writeDrmFile=" + e.getMessage();
            return false;
        }
    }


    private void ensureDirOf(String pathDrmExpand) {
        // This keeps everything before the last separator. For example, "/a/b/c" becomes "/a/b".
        FILE.createDir(pathDrmExpand.substring(0, pathDrmExpand.lastIndexOf(File.separator)));
    }

    private void loadMsgTypeAndVipCode() {
        // msgType is reset to 0 so a missing or unreadable file sends type 0. vipCode is not
        // reset.
        msgType = 0;
        String path;
        if (isChapterRequest()) {
            path = DrmPaths.getSerialEpubDrmExpandPath(bookId, chapterId);
        } else {
            path = DrmPaths.getDRMExpandDownloadPath(bookId);
        }
        if (FILE.isExist(path)) {
            String drm = FILE.read(path);
            try {
                // A file whose content is not a JSON object makes the cast or tokenizer throw.
                // That is only logged, leaving msgType at 0.
                JSONObject root = (JSONObject) new JSONTokener(drm).nextValue();
                msgType = root.optInt("msgtype");
                vipCode = root.optString("vipCode");
            } catch (Exception ex) {
                LOG.E("DRM", "getDrmMsgTypeAndVipCode");
            }
        }
    }


    /**
     * This returns a chapter's token bytes, or null. tempSb, when not null, collects a trace of
     * each step. Invalid ids give a null lock, so null is returned without touching disk.
     */
    public static byte[] getDrmToken(int drmBookId, int drmChapterId, StringBuilder tempSb) {
        if (tempSb != null) {
            tempSb.append("getDrmToken");
            tempSb.append(",time=");
            tempSb.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
            tempSb.append(",bookId=");
            tempSb.append(drmBookId);
            tempSb.append(",chapterId=");
            tempSb.append(drmChapterId);
        }

        String token;
        byte[] byteToken = null;
        Object lock = getSerialEpubDrmFileLock(drmBookId, drmChapterId);
        if (lock != null) {
            // Both reads happen under the chapter lock, so they do not overlap with a locked write
            // of the same chapter.
            synchronized (lock) {
                String path = DrmPaths.getSerialEpubDrmExpandPath(drmBookId, drmChapterId);
                if (FILE.isExist(path)) {
                    String drm = FILE.read(path);
                    try {
                        JSONObject root = (JSONObject) new JSONTokener(drm).nextValue();
                        token = root.optString(TOKEN_KEY);
                        if (tempSb != null) {
                            tempSb.append(",drmExpandToken=");
                            tempSb.append(token);
                        }
                        // The expand file's token is stored as Base64 text and is decoded here. An
                        // empty token leaves byteToken null, so the fallback below is tried.
                        if (!StringUtil.isEmptyNull(token)) {
                            byteToken = BASE64.decode(token);
                        }
                    } catch (Exception ex) {
                        if (tempSb != null) {
                            tempSb.append(",Exception=");
                            tempSb.append(ex.getMessage());
                            tempSb.append(", drm=");
                            // Only the first 2000 characters of the file are added to the trace.
                            if (drm.length() > 2000) {
                                drm = drm.substring(0, 2000);
                            }
                            tempSb.append(drm);
                        }
                    }
                }

                if (byteToken == null) {
                    if (tempSb != null) {
                        tempSb.append(",byteToken == null");
                    }
                    // The fallback reads the chapter's raw token file as bytes, with no decoding.
                    // If that file is also missing, null is returned.
                    path = DrmPaths.getSerialEpubDrmPath(drmBookId, drmChapterId);
                    if (FILE.isExist(path)) {
                        byteToken = FILE.readToByte(path);
                        if (tempSb != null) {
                            tempSb.append(",drmToken=");
                            tempSb.append(BASE64.encode(byteToken));
                        }
                    }
                }
            }
        }

        return byteToken;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        // request is set only once requestToken posts. Cancelling during the chapter download
        // stops the download without this failure notice, and clearing request stops a second
        // cancel from notifying again.
        if (request != null) {
            request.cancel();
            errorCode = -1;
            errorMessage = "取消网络请求";
            notifyTaskFail();
            request = null;
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Pause and resume reach only the chapter download. A token request already sent is not
        // paused.
        if (downloadTask != null) {
            downloadTask.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (downloadTask != null) {
            downloadTask.resume();
        }
    }
}
