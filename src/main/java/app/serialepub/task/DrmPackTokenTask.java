/*
 * Requests DRM tokens for several chapters of one book in a single POST and stores one expand file
 * per chapter in the reply. execute checks the network, builds the form with buildPostParams and
 * posts it. The listener passes the reply text to parseTokenResponse, which creates the chapter
 * directory once and then calls writeDrmFile for each entry in the reply body. Each write holds
 * the per-chapter lock from DrmTokenTask.getSerialEpubDrmFileLock, so it is serialized with
 * DrmTokenTask's own writes and getDrmToken reads of the same file.
 */
package app.serialepub.task;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class DrmPackTokenTask extends BaseTask {
    private final String tokenKey = "token";
    private final String msgTypeKey = "msgtype";
    private final String vipCodeKey = "vipCode";

    private final String bookIdKey = "bookId";
    private final String devIdKey = "devId";
    private final String usrNameKey = "usrName";
    private final String chapterIdsKey = "chapterIds";
    private final String fidKey = "fid";

    private String chapterIds;
    protected int bookId;
    private CachedHttpClient request;

    public DrmPackTokenTask(int bookId, String chapterIds) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
    }

    @Override
    public String getKey() {
        // The key joins the book id and the whole chapter id string, so the same book with a
        // different chapter list gives a different key.
        return "DrmPackTokenTask_" + this.bookId + "_DRM_" + this.chapterIds;
    }

    @Override
    protected int getBookId() {
        return bookId;
    }

    @Override
    public void execute() {
        super.execute();
        // A network type of -1 is taken as no network, so the task fails at once without building
        // or sending anything.
        if (Device.getNetType() == -1) {
            notifyTaskFail();
        } else {
            Map<String, String> postData = buildPostParams();
            request = new CachedHttpClient(new HttpChannelListener() {
                @Override
                public void onHttpEvent(int event, Object data) {
                    // Event 0 is treated as an error, with data as an optional message. Event 5
                    // carries the reply text. Any other event is ignored and does not end the
                    // task.
                    switch (event) {
                        case 0:
                            LOG.E("DRM_PACK", data == null ? "" : (String) data);
                            notifyTaskFail();
                            break;
                        case 5:
                            // parseTokenResponse returns a primitive boolean, which is boxed here
                            // and unboxed by the if, so it is never null.
                            Boolean isOk = parseTokenResponse((String) data);
                            if (isOk) {
                                notifyTaskFinish();
                            } else {
                                notifyTaskFail();
                            }
                            break;
                    }
                }
            });
            // The URL goes through appendURLParamNoSign, while the form itself is signed by
            // addSignParam in buildPostParams.
            request.onPost(URL.appendURLParamNoSign(URL.URL_DRM_PACK_TOKEN_DOWNLOAD), postData);
        }
    }

    private final Map<String, String> buildPostParams() {
        ArrayMap<String, String> result = new ArrayMap<String, String>();
        result.put(bookIdKey, String.valueOf(bookId));
        result.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        // chapterIds is sent as the caller passed it, and String.valueOf turns a null into the
        // text "null".
        result.put(chapterIdsKey, String.valueOf(chapterIds));
        result.put(usrNameKey, Account.getInstance().getUserName());

        AccountLoginBase.addSignParam(result);
        // fid is a fixed 46, the same value DrmTokenTask sends, and it is added after addSignParam
        // has run on the map.
        result.put(fidKey, String.valueOf(46));
        return result;
    }

    private boolean parseTokenResponse(String json) {
        Boolean result = false;
        try {
            JSONObject root = new JSONObject(json);
            int code = root.optInt("code");
            if (code == 0) {
                JSONObject body = root.optJSONObject("body");
                // If the reply has no "body" object, body is null and keys() throws. The catch
                // below turns that into a false result.
                Iterator<String> keys = body.keys();
                // The directory is made once before the loop, because writeDrmFile here does not
                // create it.
                ensureDrmDir();
                while (keys.hasNext()) {
                    String keyItem = keys.next();
                    JSONObject jsonItem = (JSONObject) body.opt(keyItem);
                    // The chapter id is the text after the last underscore. For example, key
                    // "book_12" gives 12. A key with no underscore is parsed whole, because
                    // lastIndexOf returns -1 and the substring starts at 0. A non-numeric suffix
                    // throws and ends the whole parse.
                    int chapterId = Integer.parseInt(keyItem.substring(keyItem.lastIndexOf("_") + 1, keyItem.length()));
                    String token = jsonItem.optString(tokenKey);
                    int msgType = jsonItem.optInt("type");
                    String vipCode = jsonItem.optString("vipCode");
                    // writeDrmFile catches and logs its own errors, so one failed write does not
                    // stop the loop or change the result.
                    writeDrmFile(chapterId, token, msgType, vipCode);
                }
                // This is reached only after every entry has been handled. An exception partway
                // through leaves the earlier chapter files on disk but returns false.
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOG.E("DRM_PACK", "parseDRMPackToken: " + ex.getMessage());
        }

        return result;
    }

    private void writeDrmFile(int chapterId, String token, int msgType, String vipCode) {
        try {
            JSONObject root = new JSONObject();
            root.putOpt(tokenKey, token);
            root.putOpt(msgTypeKey, msgType);
            root.putOpt(vipCodeKey, vipCode);
            final String drmExpandPath = DrmPaths.getSerialEpubDrmExpandPath(bookId, chapterId);
            // The lock is null when bookId <= 0 or chapterId < 0, and then no file is written for
            // that entry.
            Object lock = DrmTokenTask.getSerialEpubDrmFileLock(bookId, chapterId);

            if (lock != null) {
                synchronized (lock) {
                    FILE.writeFile(root.toString().getBytes(), drmExpandPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("DRM_PACK", "writeDrmFile");
        }
    }

    private void ensureDrmDir() {
        // Chapter 0's expand path is used only to find the directory: everything after the last
        // separator is cut off. This relies on all chapter expand files of the book sharing that
        // directory.
        String pathDrmExpand = DrmPaths.getSerialEpubDrmExpandPath(bookId, 0);
        FILE.createDir(pathDrmExpand.substring(0, pathDrmExpand.lastIndexOf(File.separator)));
    }
}
