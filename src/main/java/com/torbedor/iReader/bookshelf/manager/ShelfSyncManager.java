/*
 * Keeps an in-memory copy of the bookshelf (top-level entries plus each folder's book list) loaded
 * from ShelfDataManager, and backs it up to and restores it from a server. An upload filters the
 * entries, serializes them with fastjson, passes the text through Util.encrypt and gzips it, then
 * posts it as a multipart form with an MD5 and the user name via OkHttp. A download asks the
 * server for a reply holding a data URL and lets the user choose merge or overwrite. The bytes at
 * that URL are then decoded, merged with the local shelf, written back and reloaded. A restore
 * prompt that arrives while the shelf is hidden is kept as a pending DialogBean in memory and in
 * an encrypted cache file until onBookshelfResume or the next init. The shared fields shelfList,
 * folderBooksMap, dataChanged, syncCancelled and httpChannel tie these flows together.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.ui.ShelfItem;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfSyncManager {
    public static final String KEY_SHOW_SYNC_TIP = "KEY_SHOW_SYNC_TIP";
    public static final String KEY_SHOW_SYNC_RESTORE_TIP = "KEY_SHOW_SYNC_RESTORE_TIP";
    /**
     * Stored in SPHelperTemp under "userName_KEY_AUTO_SYNC_BOOK_DATE". It holds the
     * DATE.getDateYMD() day on which an automatic upload last got a server response, so automatic
     * uploads run at most once per day per user.
     */
    public static final String KEY_AUTO_SYNC_BOOK_DATE = "KEY_AUTO_SYNC_BOOK_DATE";

    /**
     * Compared with the "code" field of both the upload reply and the download reply.
     */
    private static final int RESULT_SUCCESS = 0;
    /**
     * 云端书籍数据不存在
     */
    private static final int ERROR_RESTORE_EMPTY = 20711;

    /**
     * Values of ShelfItem.shelfItemType. getTotalBooksCount counts anything that is not a folder
     * as one book, while mergeCloudData keeps only these two types.
     */
    private static final int SHELF_ITEM_TYPE_BOOK = 1;
    private static final int SHELF_ITEM_TYPE_FOLDER = 2;

    /**
     * Restore modes passed to mergeCloudData. Overwrite hands the cloud list through unchanged,
     * while merge folds the local entries into it.
     */
    private static final int RESTORE_TYPE_MERGE = 0;
    private static final int RESTORE_TYPE_OVERWRITE = 1;

    /**
     * Appended after URL.appendURLParam on both the upload URL and the download URL.
     */
    private static final String SYNC_ENABLE_PARAM = "&enableSync=1";

    /**
     * Guards the reload of shelfList, folderBooksMap and dataChanged, and the per-folder refresh.
     * Readers do not lock and depend on the volatile field and the concurrent collections instead.
     */
    private Object dataLock = new Object();

    /**
     * Replaced as a whole by each loadShelfData. mergeCloudData also removes matched entries from
     * it in place until the reload that follows a restore.
     */
    private volatile CopyOnWriteArrayList<ShelfBean> shelfList;

    /**
     * Keyed by a folder bean's item.shelfItemClass. Each value is that folder's book list.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> folderBooksMap;

    /**
     * Starts true so that the first notifyDataSetChanged performs a load.
     */
    private volatile boolean dataChanged = true;

    private ShelfDataManager shelfDataManager = new ShelfDataManager();

    /**
     * Set by the download progress dialog's cancel handler and cleared at the start of each upload
     * and download. Both HTTP listeners drop every event while it is true.
     */
    private volatile boolean syncCancelled;

    /**
     * Holds the channel of the latest download or restore request, so the cancel handler cancels
     * whichever request was created last.
     */
    private HttpChannel httpChannel;

    private static ShelfSyncManager instance;

    /**
     * True from the moment a restore dialog is shown until the user answers it.
     * canShowUpdateWindow reads it.
     */
    private boolean restoreDialogShowing;

    /**
     * An update dialog held back while a restore dialog is open. It is shown and cleared once the
     * user answers that dialog.
     */
    private com.torbedor.iReader.core.softUpdate.SoftUpdateDialog pendingUpdateWindow;

    private ShelfSyncManager() {
    }

    /**
     * Lazily creates the single instance, with a second null check inside the class lock so that
     * concurrent first calls create only one.
     */
    public static ShelfSyncManager getInstance() {
        if (instance == null) {
            synchronized (ShelfSyncManager.class) {
                if (instance == null) {
                    instance = new ShelfSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * initShelfData must run before the getters so that they return the freshly read lists.
     * dataChanged is cleared inside the same lock as the swap.
     */
    private void loadShelfData() {
        synchronized (dataLock) {
            shelfDataManager.initShelfData();
            shelfList = shelfDataManager.getShelfList();
            folderBooksMap = shelfDataManager.getFoldBooks();
            dataChanged = false;
        }
    }

    /**
     * Does nothing unless onDataChanged has flagged a change. After a reload, the price-remind
     * items are reset to match the new list.
     */
    public void notifyDataSetChanged() {
        if (dataChanged) {
            loadShelfData();
            PriceRemindManager.getInstance().resetBSItemsForRemind();
        }
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void onDataChanged() {
        dataChanged = true;
    }

    /**
     * Returns null instead of throwing when nothing is loaded yet or the index is out of range.
     */
    public ShelfBean getBean(int index) {
        if (shelfList == null || index < 0 || index >= shelfList.size()) {
            return null;
        }
        return shelfList.get(index);
    }

    /**
     * Returns null before the first load and for a folder name that is not in the map.
     */
    public CopyOnWriteArrayList<BookHolder> getFolderBook(String name) {
        return folderBooksMap == null ? null : folderBooksMap.get(name);
    }

    public int getCount() {
        return shelfList == null ? 0 : shelfList.size();
    }

    /**
     * A folder adds the size of its book list and any other entry adds one, so two books plus a
     * folder of three give 5. Null beans, and folders with no list, add nothing.
     */
    public int getTotalBooksCount() {
        if (shelfList == null) {
            return 0;
        }
        int count = 0;
        for (ShelfBean bean : shelfList) {
            if (bean == null || bean.item == null) {
                continue;
            }
            if (bean.item.shelfItemType == SHELF_ITEM_TYPE_FOLDER) {
                CopyOnWriteArrayList<BookHolder> list = getFolderBook(bean.item.shelfItemClass);
                if (list != null) {
                    count += list.size();
                }
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Every voice holder is rewritten. With id 7 and playing true, only holder 7 is set true and
     * all others false. With playing false, all of them become false.
     */
    public void updatePlaying(int id, boolean playing) {
        CopyOnWriteArrayList<BookHolder> voiceList = shelfDataManager.getVoiceList();
        if (voiceList != null) {
            for (int i = 0; i < voiceList.size(); i++) {
                BookHolder file = voiceList.get(i);
                file.mIsPlayingVoice = id == file.mBookId && playing;
            }
        }
    }

    /**
     * Reads one folder's books from the data manager and stores the list under that name. Before
     * the first load the map is null, so the list is only returned.
     */
    public CopyOnWriteArrayList<BookHolder> refreshFolder(String name) {
        synchronized (dataLock) {
            CopyOnWriteArrayList<BookHolder> list = shelfDataManager.getFolderBooks(name);
            if (folderBooksMap != null) {
                folderBooksMap.put(name, list);
            }
            return list;
        }
    }

    //region 上传书架数据
    private boolean onShelfVisible;

    /**
     * The auto path uploads only if today differs from the stored date and the count of online
     * books reaches the threshold. With a threshold of 5, 6 online books and yesterday's date, it
     * uploads. The manual path always tries, but only after login.
     */
    public void uploadSyncData(boolean auto) {
        syncCancelled = false;
        // The shelf is loaded on demand when nothing is cached yet, and read again when the
        // database changed since (onDataChanged), e.g. by a download while the shelf was hidden.
        if (shelfList == null || shelfList.size() == 0) {
            loadShelfData();
        }
        notifyDataSetChanged();
        boolean toUpload = true;
        if (auto) {
            String now = DATE.getDateYMD();
            String userName = Account.getInstance().getUserName();
            String sp = SPHelperTemp.getInstance().getString(userName + "_" + KEY_AUTO_SYNC_BOOK_DATE, "");
            // When the threshold is missing or 0 it becomes Integer.MAX_VALUE, which in effect
            // disables automatic uploads.
            int num = SPHelper.getInstance().getInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", Integer.MAX_VALUE);
            if (num == 0) {
                num = Integer.MAX_VALUE;
            }
            toUpload = !now.equals(sp) && shelfDataManager.getOnlineBookNum() >= num;
        }
        if (toUpload) {
            final boolean autoUpload = auto;
            if (autoUpload) {
                // Automatic uploads never prompt for login and are skipped when there is no token.
                if (Account.getInstance().hasToken()) {
                    doUploadSyncData(autoUpload);
                }
            } else {
                AccountLoginHelper.doAfterLogin(APP.getCurrActivity(), new Runnable() {
                    @Override
                    public void run() {
                        doUploadSyncData(autoUpload);
                    }
                }, 0, 500, false, LauncherByType.CloudSync);
            }
        }
    }

    /**
     * Sends the begin event for manual runs, builds and gzips the backup, signs the form and posts
     * it asynchronously. Automatic runs stay silent apart from recording the date on a response.
     */
    private void doUploadSyncData(final boolean auto) {
        // With no online books, a manual run shows a toast and an automatic run quietly does
        // nothing.
        if (shelfDataManager.getOnlineBookNum() == 0) {
            if (!auto) {
                APP.showToast(R.string.bookshelf_sync_book_empty);
            }
            return;
        }

        if (!auto) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "backup");
            map.put("cli_res_type", "backup");
            map.put("status", "begin");
            BEvent.clickEvent(map, true, null);
        }
        // buildBackupJson returns null when no entry has a nonzero book id. In that case no
        // request is made.
        String json = buildBackupJson();
        if (json == null) {
            return;
        }
        byte[] postData = null;
        try {
            // The UTF-8 bytes of the JSON text are gzipped. These same bytes are both posted and
            // hashed.
            postData = ZipUtil.gZip(json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + SYNC_ENABLE_PARAM;

        // The gzip bytes are sent as the form part "file" with file name "a.gzip".
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), postData);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("file", "a.gzip", body);
        // The MD5 is taken over exactly the posted bytes and is sent as "fileSign".
        String fileMD5 = MD5.fileMD5(new ByteArrayInputStream(postData));
        ArrayMap<String, String> params = new ArrayMap<>();
        String usr = Account.getInstance().getUserName();
        // A manual run that returns here has already logged the begin event but sends no request.
        if (TextUtils.isEmpty(fileMD5) || TextUtils.isEmpty(usr)) {
            return;
        }
        params.put("fileSign", fileMD5);
        params.put("usr", usr);
        // Runs after fileSign and usr are put and before the loop copies every map entry into form
        // parts, so whatever it adds is posted too.
        AccountLoginBase.addSignParam(params);
        for (String key : params.keySet()) {
            builder.addFormDataPart(key, params.get(key));
        }

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        // A new client is built for each upload, with a 10 second connect timeout and a 15 second
        // write timeout. Other timeouts keep OkHttp's defaults.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, and the callbacks run later on an OkHttp worker thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // An automatic failure stores no date, so a later automatic call on the same day
                // can try again.
                if (!auto) {
                    APP.hideProgressDialog();
                    APP.showToast(R.string.online_net_error_tip);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A manual run parses the reply and shows either success or the server's msg. An
                // automatic run stores today's date on any response, whatever its code.
                if (!auto) {
                    try {
                        APP.hideProgressDialog();
                        JSONObject result = new JSONObject(response.body().string());
                        int code = result.optInt("code");
                        if (code == RESULT_SUCCESS) {
                            APP.showToast(R.string.bookshelf_sync_backup_success);
                        } else {
                            String msg = result.optString("msg");
                            APP.showToast(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "backup");
                    map.put("cli_res_type", "backup");
                    map.put("status", "finish");
                    BEvent.clickEvent(map, true, null);
                } else {
                    SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + KEY_AUTO_SYNC_BOOK_DATE, DATE.getDateYMD());
                }
            }
        });
        // Shown right after enqueueing, before any reply arrives.
        if (!auto) {
            APP.showToast(APP.getString(R.string.bookshelf_sync_backuping));
        }
    }

    /**
     * Folders keep only books with a nonzero id, and a folder left empty is dropped. For example,
     * a folder with ids [0, 12, 15] is sent with [12, 15]. A top-level book with id 0 is skipped.
     */
    private String buildBackupJson() {
        ArrayList<ShelfBean> backupData = new ArrayList<>();
        for (int index = 0; index < shelfList.size(); index++) {
            ShelfBean bean = shelfList.get(index);
            if (bean.item.shelfItemType == SHELF_ITEM_TYPE_FOLDER) {
                CopyOnWriteArrayList<BookHolder> srcFolderList = folderBooksMap.get(bean.item.shelfItemClass);
                if (srcFolderList != null) {
                    ArrayList<BookHolder> dstFolderList = new ArrayList<>();
                    for (int i = 0; i < srcFolderList.size(); i++) {
                        if (srcFolderList.get(i).mBookId != 0) {
                            dstFolderList.add(srcFolderList.get(i));
                        }
                    }
                    if (dstFolderList.size() > 0) {
                        // Writes the filtered list onto the cached bean itself, so it is
                        // serialized as "folder".
                        bean.folderBooks = dstFolderList;
                        backupData.add(bean);
                    }
                }
            } else if (bean.bookHolder.mBookId != 0) {
                backupData.add(bean);
            }
        }
        if (backupData.size() == 0) {
            return null;
        }
        // The field names in the JSON come from the @JSONField names on ShelfBean.
        return Util.encrypt(JSON.toJSONString(backupData));
    }

    /**
     * Searches top-level books first, then every folder list, and updates only the path and cover
     * of the first holder whose id matches.
     */
    public void updateBookHolder(BookItem item) {
        for (ShelfBean bean : shelfList) {
            if (bean.item.shelfItemType == SHELF_ITEM_TYPE_BOOK) {
                if (item.mBookID == bean.bookHolder.mBookId) {
                    bean.bookHolder.mBookPath = item.mFile;
                    bean.bookHolder.mCoverPath = item.mCoverPath;
                    return;
                }
            }
        }

        for (CopyOnWriteArrayList<BookHolder> list : folderBooksMap.values()) {
            for (BookHolder holder : list) {
                if (holder.mBookId == item.mBookID) {
                    holder.mBookPath = item.mFile;
                    holder.mCoverPath = item.mCoverPath;
                    return;
                }
            }
        }
    }
    //endregion

    //region 下载书架数据
    public void downloadSyncData(final boolean auto) {
        // The download also goes through the login helper first, even when auto is true.
        AccountLoginHelper.doAfterLogin(APP.getCurrActivity(), new Runnable() {
            @Override
            public void run() {
                doDownloadSyncData(auto);
            }
        }, 0, 500, false, LauncherByType.CloudSync);
    }

    /**
     * Sends a GET for the text reply. Its "body" field is the URL of the backup data, and "msg" is
     * the text shown in the restore dialog.
     */
    private void doDownloadSyncData(final boolean auto) {
        syncCancelled = false;
        final String url = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + SYNC_ENABLE_PARAM;
        if (!auto) {
            // Only manual runs show a progress dialog. Cancelling it sets the flag and cancels the
            // current channel.
            APP.showProgressDialog("", new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object p) {
                    syncCancelled = true;
                    httpChannel.cancel();
                }
            });
        }

        // The channel is assigned after the dialog is set up, so onCancel reaches this request.
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpRequest, int msgType, final Object obj) {
                // Once the user cancels, any late event is ignored.
                if (syncCancelled == true) {
                    return;
                }
                switch (msgType) {
                    // EVENT_ON_ERROR is treated as failure and EVENT_ON_FINISH_STRING as the text
                    // reply. Other types are ignored.
                    case HttpConstants.EVENT_ON_ERROR:
                        APP.hideProgressDialog();
                        if (!auto) {
                            APP.showToast(R.string.online_net_error_tip);
                        }
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                        APP.hideProgressDialog();
                        // Starts at -1, so a reply that cannot be parsed falls through to the
                        // failure branch.
                        int code = -1;
                        String url = null;
                        String msg = null;
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            code = json.optInt("code");
                            url = json.optString("body");
                            msg = json.optString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // When no cloud backup exists, only a manual run shows a toast.
                        if (code == ERROR_RESTORE_EMPTY) {
                            if (!auto) {
                                APP.showToast(R.string.bookshelf_sync_restore_book_empty);
                            }
                            return;
                        }
                        if (code == RESULT_SUCCESS) {
                            // For an automatic download while the shelf is hidden, the prompt is
                            // kept for onBookshelfResume and saved to the cache file. needUpload
                            // stays false for such a bean.
                            if (auto && !onShelfVisible) {
                                pendingDialogBean = new DialogBean();
                                pendingDialogBean.url = url;
                                pendingDialogBean.msg = msg;
                                saveDialogBean();
                            } else {
                                showRestoreDialog(msg, url, false, auto);
                            }
                        } else if (!auto) {
                            APP.showToast(APP.getString(R.string.bookshelf_sync_restore_fail));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        httpChannel.getUrlString(url);
    }

    /**
     * Set either by a hidden automatic download or by init from the cache file, and cleared by
     * deletDialogBean.
     */
    private DialogBean pendingDialogBean;

    /**
     * With a non-empty local shelf, a dialog offers merge (11), overwrite (13) or cancel (12).
     * With an empty shelf, an automatic run offers overwrite (11) or cancel (12), and a manual run
     * overwrites without asking.
     */
    private void showRestoreDialog(String msg, final String finalUrl, final boolean needUpload, final boolean auto) {
        if (shelfList == null || shelfList.size() == 0) {
            loadShelfData();
        }
        String title = APP.getString(R.string.bookshelf_sync_restore_tip_title);
        if (shelfList != null && shelfList.size() != 0) {
            // Set before the dialog appears so that canShowUpdateWindow holds back update dialogs
            // meanwhile.
            restoreDialogShowing = true;
            GlobalFieldRely.isShowShelfSync = true;
            APP.showDialog(title, msg, R.array.cloud_restore, new IDefaultFooterListener() {
                @Override
                public void onEvent(int size, Object object) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    boolean isRestore = false;
                    if (size == 11) {
                        isRestore = true;
                        restoreSyncData(finalUrl, RESTORE_TYPE_MERGE, needUpload, auto);
                        map.put("cli_res_type", "hold");
                    } else if (size == 13) {
                        isRestore = true;
                        restoreSyncData(finalUrl, RESTORE_TYPE_OVERWRITE, needUpload, auto);
                        map.put("cli_res_type", "empty");
                    } else if (size == 12) {
                        map.put("cli_res_type", "cancel");
                    }
                    // Any answer other than a restore still uploads when needUpload is set. After
                    // a restore, restoreSyncData does the upload itself.
                    if (!isRestore && needUpload) {
                        uploadSyncData(true);
                    }

                    map.put("page_type", auto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                    map.put("page_name", auto ? "书架" : "书籍备份设置页面");
                    map.put("block_type", "window");
                    map.put("block_name", "同步书籍备份弹窗1");
                    BEvent.clickEvent(map, true, null);
                    // Clears both flags, then shows any update dialog that was held back.
                    restoreDialogShowing = false;
                    GlobalFieldRely.isShowShelfSync = false;
                    if (pendingUpdateWindow != null) {
                        pendingUpdateWindow.show();
                        pendingUpdateWindow = null;
                    }
                }
            }, null);

            // The expose event is sent as soon as the dialog is shown, not when the user answers.
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", auto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
            map.put("page_name", auto ? "书架" : "书籍备份设置页面");
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "同步书籍备份弹窗1");
            BEvent.showEvent(map, true, null);
        } else {
            // An empty local shelf on an automatic run uses the second dialog, whose restore
            // choice overwrites.
            if (auto) {
                restoreDialogShowing = true;
                GlobalFieldRely.isShowShelfSync = true;
                APP.showDialog(title, msg, R.array.cloud_restore_localEmpty, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int size, Object object) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        boolean isRestore = false;
                        if (size == 11) {
                            isRestore = true;
                            restoreSyncData(finalUrl, RESTORE_TYPE_OVERWRITE, needUpload, auto);
                            map.put("cli_res_type", "recovery");
                        } else if (size == 12) {
                            map.put("cli_res_type", "cancel");
                        }
                        if (!isRestore && needUpload) {
                            uploadSyncData(true);
                        }
                        map.put("page_type", auto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                        map.put("page_name", auto ? "书架" : "书籍备份设置页面");
                        map.put("block_type", "window");
                        map.put("block_name", "同步书籍备份弹窗2");
                        BEvent.clickEvent(map, true, null);
                        restoreDialogShowing = false;
                        GlobalFieldRely.isShowShelfSync = false;
                        if (pendingUpdateWindow != null) {
                            pendingUpdateWindow.show();
                            pendingUpdateWindow = null;
                        }
                    }
                }, null);

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", auto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                map.put("page_name", auto ? "书架" : "书籍备份设置页面");
                map.put("cli_res_type", "expose");
                map.put("block_type", "window");
                map.put("block_name", "同步书籍备份弹窗2");
                BEvent.showEvent(map, true, null);
            } else {
                // A manual restore onto an empty shelf goes straight to overwrite without a
                // dialog.
                restoreSyncData(finalUrl, RESTORE_TYPE_OVERWRITE, needUpload, auto);
            }
        }
        // Runs right after the dialog is shown, so the pending bean and cache file are cleared
        // before the answer. The callbacks already captured the URL.
        deletDialogBean();
    }

    /**
     * EVENT_ON_FINISH_BYTE_ARRAY carries the bytes. They are unzipped, passed through Util.encrypt,
     * parsed, merged, stored and reloaded in that order. Any exception on the way shows the failure
     * toast.
     */
    private void restoreSyncData(String url, final int restoreType, final boolean needUpload, final boolean auto) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "recovery");
        map.put("cli_res_type", "recovery");
        map.put("status", "begin");
        BEvent.clickEvent(map, true, null);
        APP.showToast(R.string.bookshelf_sync_restoring);
        // Replacing httpChannel makes the cancel handler target this request. syncCancelled is not
        // reset here and keeps its value from the download step.
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpRequest, int msgType, final Object obj) {
                if (syncCancelled == true) {
                    return;
                }
                switch (msgType) {
                    case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                        try {
                            byte[] ret = ZipUtil.unGZip((byte[]) obj);
                            // fastjson maps the "item", "book" and "folder" keys onto ShelfBean.
                            List<ShelfBean> merged = mergeCloudData(JSON.parseArray(Util.encrypt(new String(ret, "UTF-8")), ShelfBean.class), restoreType);
                            // insertCloudData receives the merged list, and loadShelfData then
                            // re-reads the shelf. That replaces the shelfList and folder lists
                            // that mergeCloudData changed.
                            shelfDataManager.insertCloudData(merged);
                            loadShelfData();
                            APP.hideProgressDialog();
                            APP.showToast(auto ? R.string.bookshelf_sync_restore_success_tip2 : R.string.bookshelf_sync_restore_success);
                            // The empty message is sent only while the shelf is visible.
                            if (onShelfVisible) {
                                APP.sendEmptyMessage(10112);
                            }
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "recovery");
                            map.put("cli_res_type", "recovery");
                            map.put("status", "finish");
                            BEvent.clickEvent(map, true, null);
                            // The follow-up upload runs as an automatic upload, so it still passes
                            // the once-per-day and threshold checks.
                            if (needUpload) {
                                uploadSyncData(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            APP.showToast(auto ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        }
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        APP.showToast(auto ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        break;
                    default:
                        break;
                }
            }
        });
        // Fetches the bytes from the URL given in the download reply.
        httpChannel.getUrlByteArray(url);
    }

    /**
     * Merge keeps the cloud order but swaps in local holders for matching ids, then appends the
     * local leftovers. It changes cloudData, shelfList and folderBooksMap in place.
     */
    private List<ShelfBean> mergeCloudData(List<ShelfBean> cloudData, int type) {
        // Overwrite returns the cloud list as parsed, without filtering.
        if (type == RESTORE_TYPE_OVERWRITE) {
            return cloudData;
        }
        // When the cloud list is empty or no shelf is loaded, the cached shelfList itself is
        // returned.
        if (cloudData == null || cloudData.size() == 0 || shelfList == null) {
            return shelfList;
        }

        // The first pass walks backwards so that remove(index) never shifts an entry still to be
        // visited. It drops books whose type is above 27, removes folders left empty, and records
        // the remaining folders' lists by class name.
        HashMap<String, ArrayList<BookHolder>> foldBookParsed = new HashMap<>();
        for (int index = cloudData.size() - 1; index >= 0; index--) {
            ShelfBean bean = cloudData.get(index);
            if (bean.item.shelfItemType == SHELF_ITEM_TYPE_FOLDER) {
                ArrayList<BookHolder> folderBooks = bean.folderBooks;
                for (int i = folderBooks.size() - 1; i >= 0; i--) {
                    if (folderBooks.get(i).mBookType > 27) {
                        folderBooks.remove(i);
                    }
                }
                if (folderBooks.size() > 0) {
                    foldBookParsed.put(bean.item.shelfItemClass, folderBooks);
                } else {
                    cloudData.remove(index);
                }
            } else {
                if (bean.bookHolder.mBookType > 27) {
                    cloudData.remove(index);
                }
            }
        }

        // Indexes local books by id. Top-level books need a nonzero id and folder books a positive
        // one. For a duplicate id, the later put replaces the earlier.
        SparseArray<ShelfBean> ebookArray = new SparseArray<>(shelfList.size());
        SparseArray<FolderBookTmp> folderBookArray = new SparseArray<>(folderBooksMap.size() * 2);
        for (ShelfBean shelfBean : shelfList) {
            if (shelfBean.item.shelfItemType == SHELF_ITEM_TYPE_BOOK) {
                if (shelfBean.bookHolder.mBookId != 0) {
                    ebookArray.put(shelfBean.bookHolder.mBookId, shelfBean);
                }
            }
        }
        // The cast binds the call to AbstractMap.keySet(), which returns Set rather than
        // ConcurrentHashMap's own key set view type.
        for (String folderName : ((AbstractMap<String, CopyOnWriteArrayList<BookHolder>>) folderBooksMap).keySet()) {
            for (BookHolder bookHolder : folderBooksMap.get(folderName)) {
                if (bookHolder.mBookId > 0) {
                    FolderBookTmp folderBookTmp = new FolderBookTmp();
                    folderBookTmp.folderName = folderName;
                    folderBookTmp.bookHolder = bookHolder;
                    folderBookArray.put(bookHolder.mBookId, folderBookTmp);
                }
            }
        }

        // The second pass replaces each matching cloud entry with the local holder at the same
        // position and removes that local holder from shelfList or its folder, so the final pass
        // does not append it again. It stops early once both indexes are empty.
        for (int index = 0; index < cloudData.size(); index++) {
            if (ebookArray.size() <= 0 && folderBookArray.size() <= 0) {
                break;
            }

            ShelfBean bean = cloudData.get(index);
            if (bean.item.shelfItemType == SHELF_ITEM_TYPE_FOLDER) {
                ArrayList<BookHolder> cloudFolderBooks = cloudData.get(index).folderBooks;
                for (int i = 0; i < cloudFolderBooks.size(); i++) {
                    BookHolder cloudBook = cloudFolderBooks.get(i);
                    int position = ebookArray.indexOfKey(cloudBook.mBookId);
                    if (position >= 0) {
                        ShelfBean ebook = ebookArray.valueAt(position);
                        ebookArray.remove(cloudBook.mBookId);
                        shelfList.remove(ebook);
                        // Adding at i and then removing i+1 replaces element i. For cloud folder A
                        // {8, 9} and a local folder B {9}, local 9 takes the place of cloud 9 and
                        // leaves B.
                        cloudFolderBooks.add(i, ebook.bookHolder);
                        cloudFolderBooks.remove(i + 1);
                    } else {
                        position = folderBookArray.indexOfKey(cloudBook.mBookId);
                        if (position >= 0) {
                            FolderBookTmp folderBookTmp = folderBookArray.valueAt(position);
                            folderBookArray.remove(cloudBook.mBookId);
                            folderBooksMap.get(folderBookTmp.folderName).remove(folderBookTmp.bookHolder);
                            cloudFolderBooks.add(i, folderBookTmp.bookHolder);
                            cloudFolderBooks.remove(i + 1);
                        }
                    }
                }
            } else {
                int position = ebookArray.indexOfKey(bean.bookHolder.mBookId);
                if (position >= 0) {
                    ShelfBean ebook = ebookArray.valueAt(position);
                    ebookArray.remove(bean.bookHolder.mBookId);
                    shelfList.remove(ebook);
                    cloudData.add(index, ebook);
                    cloudData.remove(index + 1);
                } else {
                    position = folderBookArray.indexOfKey(bean.bookHolder.mBookId);
                    if (position >= 0) {
                        FolderBookTmp folderBookTmp = folderBookArray.valueAt(position);
                        folderBookArray.remove(bean.bookHolder.mBookId);
                        folderBooksMap.get(folderBookTmp.folderName).remove(folderBookTmp.bookHolder);
                        // A local folder book that matches a top-level cloud book is wrapped in a
                        // new book-type bean, which moves it to the top level.
                        ShelfBean folderBook = new ShelfBean();
                        folderBook.bookHolder = folderBookTmp.bookHolder;
                        folderBook.item = new ShelfItem();
                        folderBook.item.shelfItemType = SHELF_ITEM_TYPE_BOOK;
                        cloudData.add(index, folderBook);
                        cloudData.remove(index + 1);
                    }
                }
            }
        }

        // Local books left unmatched go to the end. Each local folder gets a copy of what remains
        // in it. When the cloud has a folder of the same class, the books are added to that cloud
        // folder's list, which is the same list object. Otherwise the folder is appended only if
        // it is non-empty.
        for (int i = 0; i < shelfList.size(); i++) {
            ShelfBean bean = shelfList.get(i);

            if (bean.item.shelfItemType == SHELF_ITEM_TYPE_BOOK) {
                cloudData.add(bean);
            } else if (bean.item.shelfItemType == SHELF_ITEM_TYPE_FOLDER) {
                bean.folderBooks = copyFolderBookList(folderBooksMap.get(bean.item.shelfItemClass));
                if (foldBookParsed.containsKey(bean.item.shelfItemClass)) {
                    foldBookParsed.get(bean.item.shelfItemClass).addAll(bean.folderBooks);
                } else {
                    if (bean.folderBooks.size() > 0) {
                        cloudData.add(bean);
                    }
                }
            }
        }

        return cloudData;
    }

    /**
     * Pairs a local folder book with its folder name so that a match can remove it from the right
     * folder list.
     */
    private static class FolderBookTmp {
        String folderName;
        BookHolder bookHolder;
    }

    /**
     * Makes a shallow copy, so the holders are shared. A null input gives null.
     */
    private ArrayList<BookHolder> copyFolderBookList(CopyOnWriteArrayList<BookHolder> srcList) {
        ArrayList<BookHolder> dstList = srcList == null ? null : new ArrayList<>();
        if (srcList != null) {
            for (BookHolder bookHolder : srcList) {
                dstList.add(bookHolder);
            }
        }
        return dstList;
    }

    /**
     * Type 27 uses the voice cover URL with type=1 and type 26 with type=2, even for id 0. Other
     * types use the cover download URL only when the id is nonzero. An empty result stays "", and
     * otherwise the LCD type is appended as p5.
     */
    public static String getBookImageUrl(int bookType, int bookId) {
        String url = "";
        switch (bookType) {
            case 27:
                url = URL.URL_VOICE_COVER + bookId + "&type=1";
                break;
            case 26:
                url = URL.URL_VOICE_COVER + bookId + "&type=2";
                break;
            default:
                if (bookId != 0) {
                    url = URL.URL_COVER_DOWNLOAD + bookId;
                }
                break;
        }
        return TextUtils.isEmpty(url) ? "" : url + "&p5=" + DeviceInfor.getLCDType();
    }

    /**
     * Marks the shelf visible and shows any pending prompt as automatic, passing needUpload from
     * the bean. That flag is true only for beans loaded by init.
     */
    public void onBookshelfResume() {
        onShelfVisible = true;
        if (pendingDialogBean != null) {
            showRestoreDialog(pendingDialogBean.msg, pendingDialogBean.url, pendingDialogBean.needUpload, true);
            deletDialogBean();
        }
    }

    /**
     * After this, automatic download prompts are deferred again.
     */
    public void onBookshelfPause() {
        onShelfVisible = false;
    }
    //endregion

    public void init() {
        //读取缓存数据
        try {
            // Reads, decodes and parses the cached prompt. A missing or unreadable file lands in
            // the catch block and leaves the bean null.
            pendingDialogBean = JSON.parseObject(Util.encrypt(FILE.read(PATH.getCloudCachePath())), DialogBean.class);
            if (pendingDialogBean != null) {
                pendingDialogBean.needUpload = true; //拉取数据后默认上传
            }
            // The cache file is deleted once it has been read, so the prompt then lives only in
            // memory.
            FILE.delete(PATH.getCloudCachePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The automatic upload runs only when no restore prompt is pending. Otherwise it follows
        // the user's choice through needUpload.
        if (pendingDialogBean == null) {
            uploadSyncData(true);
        }
    }

    /**
     * Clears both the in-memory pending prompt and its cache file.
     */
    public void deletDialogBean() {
        pendingDialogBean = null;
        FILE.delete(PATH.getCloudCachePath());
    }

    /**
     * Only msg and url are written, because needUpload is excluded from serialization. The parent
     * directory is created before writing.
     */
    public void saveDialogBean() {
        if (pendingDialogBean != null) {
            File file = new File(PATH.getCloudCachePath());
            file.getParentFile().mkdirs();
            FILE.writeFile(Util.encrypt(JSON.toJSONString(pendingDialogBean)).getBytes(), PATH.getCloudCachePath());
        }
    }

    /**
     * Drops any pending prompt from the previous account, then starts an automatic download unless
     * the launcher type is CloudSync, the type this class passes to doAfterLogin.
     */
    public void onAccountChanged(LauncherByType launcherByType) {
        deletDialogBean();
        if (launcherByType != LauncherByType.CloudSync) {
            downloadSyncData(true);
        }
    }

    public void onLoginOut() {
        deletDialogBean();
    }
    /**
     * Returns true when no restore dialog is open. Otherwise it stores the window, replacing any
     * earlier one, and returns false, and the window is shown after the dialog is answered.
     */
    public boolean canShowUpdateWindow(com.torbedor.iReader.core.softUpdate.SoftUpdateDialog window) {
        if (!restoreDialogShowing) {
            return true;
        }
        pendingUpdateWindow = window;
        return false;
    }

    /**
     * Returns false for a null bean or a null item.
     */
    public static boolean isShelfBeanFolder(ShelfBean shelfBean) {
        return shelfBean != null && shelfBean.item != null && shelfBean.item.shelfItemType == SHELF_ITEM_TYPE_FOLDER;
    }

    /**
     * A restore prompt that is held back. needUpload is kept only in memory and is set by init.
     */
    public static class DialogBean {
        public String msg;
        public String url;
        @JSONField(serialize = false)
        public boolean needUpload;
    }

    /**
     * A top-level book uses item and bookHolder. A folder uses item, whose shelfItemClass is the
     * folder name, and folderBooks. The JSON keys are "item", "book" and "folder".
     */
    public static class ShelfBean {

        @JSONField(name = "item")
        public ShelfItem item;

        @JSONField(name = "book")
        public BookHolder bookHolder;

        @JSONField(name = "folder")
        public ArrayList<BookHolder> folderBooks;
    }
}
