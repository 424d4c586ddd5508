/*
 * Client side of a Wi-Fi book transfer: a lazily created singleton that sends action requests to a
 * peer's HTTP server and opens a socket connection to the same host. setServerUrl must come first,
 * because every request URL is built from serverUrl. Callers may then fetch the supported types
 * and the server's book list, which marks local books already present, and hand selected items to
 * uploadBooks. Items enter the shared uploadBooks queue and the sendList batch, and each OkHttp
 * upload callback chains to the next waiting item. Progress, status, counts and failures reach the
 * UI as broadcasts posted on the main thread.
 */
package app.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.wifi.action.GetBookList;
import com.torbedor.iReader.wifi.action.GetSupportType;
import com.torbedor.iReader.wifi.action.UploadFile;
import com.torbedor.iReader.wifi.action.UploadSendList;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import socket.ClientConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

public class WifiSendManager {


    /**
     * Base URL of the peer, set by setServerUrl; buildUrl calls contains on it, so no request may
     * be made before it is set.
     */
    private String serverUrl;

    public static final String DEVICE = "device";
    /**
     * Query parameter that carries the action name, e.g. "?doAction=GetBookList".
     */
    public static final String ACTION = "doAction";

    /**
     * Action values are the simple class names of the action types, so renaming one of those
     * classes changes the value sent to the server.
     */
    public static final String ACTION_SERVER_SUPPORT = GetSupportType.class.getSimpleName();
    public static final String ACTION_SERVER_BOOKLIST = GetBookList.class.getSimpleName();
    public static final String ACTION_UPLOAD_SENDLIST = UploadSendList.class.getSimpleName();
    public static final String ACTION_UPLOAD_FILE = UploadFile.class.getSimpleName();

    /**
     * Item whose upload is in flight, or null when idle; uploadNext starts work only while this is
     * null, and OkHttp callback threads clear it, hence volatile.
     */
    private volatile FileIndexItem uploadingItem;

    private ClientConnection socketServer;

    /**
     * Local library given by setLocalBooklist; refreshBookInServer flags the entries the server
     * already has.
     */
    private volatile List<FileIndexItem> localBooklist;

    /**
     * Parsed reply of the GetBookList action; while null, refreshBookInServer does nothing and
     * uploadBooks skips its duplicate check.
     */
    private volatile List<GetBookList.WifiBook> serverBooklist;

    /**
     * Upload queue in arrival order; the copy-on-write list lets OkHttp threads iterate it while
     * the main thread adds or removes items.
     */
    private CopyOnWriteArrayList<FileIndexItem> uploadBooks = new CopyOnWriteArrayList<>();

    /**
     * Current transfer batch; broadcastSendingState derives position and error count from it, and
     * uploadSendList replaces it once its last item has finished.
     */
    private CopyOnWriteArrayList<FileIndexItem> sendList = new CopyOnWriteArrayList<>();


    /**
     * Bound to the main looper so that every listener callback and broadcast runs on the UI
     * thread.
     */
    private Handler mainHandler;

    /**
     * Call of the current file upload, kept so cancelUploadBooks and destory can cancel it.
     */
    private Call uploadCall;

    private static WifiSendManager sInstance;

    private WifiSendManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the instance on first use under a class lock; destory clears sInstance, so the next
     * call builds a fresh manager.
     */
    public static WifiSendManager getInstance() {
        if (sInstance == null) {
            synchronized (WifiSendManager.class) {
                if (sInstance == null) {
                    sInstance = new WifiSendManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The socket connection targets the URL's host on 10124, the same number WifiServerManager
     * uses as SOCKET_PORT. A parse or connection error is only printed, and serverUrl stays set
     * either way.
     */
    public void setServerUrl(String url) {
        serverUrl = url;

        try {
            Uri uri = Uri.parse(url);
            socketServer = new ClientConnection(uri.getHost(), 10124);
            socketServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the server's supported types with up to three retries and parses the body as a JSON
     * array of strings. Success and both failure paths are posted to the main thread, and each
     * failure reports code 0. Other HTTP events are ignored.
     */
    public void loadServerSupportType(final WifiSendManager.ResultListener<List<String>> listener) {

        String url = buildUrl(ACTION_SERVER_SUPPORT);

        HttpChannel channel = new HttpChannel();
        channel.setMaxRetryCount(3);
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object data) {
                switch (event) {
                    // data received
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        try {
                            String result = (String) data;
                            final List<String> list = JsonUtil.parseArray(result, String.class);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSuccess(list);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFail(0, "json解析异常");
                                    }
                                }
                            });
                        }
                        break;
                    // network error
                    case HttpConstants.EVENT_ON_ERROR:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFail(0, "网络异常");
                                }
                            }
                        });
                        break;
                }
            }
        });
        channel.getUrlString(url);
    }

    /**
     * Stores the parsed server book list and then lets refreshBookInServer report success. A parse
     * error is only printed, so the listener then receives neither callback; a network error gives
     * onFail with code 0.
     */
    public void loadSeverBookList(final WifiSendManager.ResultListener<Void> listener) {

        String url = buildUrl(ACTION_SERVER_BOOKLIST);

        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object data) {
                switch (event) {
                    // data received
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        try {
                            String result = (String) data;
                            serverBooklist = JsonUtil.parseArray(result, GetBookList.WifiBook.class);
                            refreshBookInServer(listener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // network error
                    case HttpConstants.EVENT_ON_ERROR:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFail(0, "网络异常");
                                }
                            }
                        });
                        break;
                }
            }
        });
        channel.getUrlString(url);
    }

    public void setLocalBooklist(List<FileIndexItem> localBooklist) {
        this.localBooklist = localBooklist;
    }

    /**
     * Sets mIsInServer on each local item with mUIType 0 whose mName exactly equals some server
     * bookName. Flags are only ever set, never cleared. Example: local "a.txt" with server names
     * "a.txt" and "b.txt" marks a.txt. If either list is null, nothing is marked and the listener
     * is not called.
     */
    public void refreshBookInServer(final ResultListener<Void> listener) {
        if (serverBooklist != null && localBooklist != null) {
            for (int i = 0; i < localBooklist.size(); i++) {
                FileIndexItem item = localBooklist.get(i);

                if (item.mUIType == 0) {
                    for (int j = 0; j < serverBooklist.size(); j++) {
                        GetBookList.WifiBook localBook = serverBooklist.get(j);
                        if (localBook.bookName.equals(item.mName)) {
                            item.mIsInServer = true;
                            break;
                        }
                    }
                }

            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onSuccess(null);
                }
            });

        }
    }


    /**
     * Merges a new batch into sendList. If sendList is empty, or its last entry has finished (5 or
     * 4), the batch replaces it and counting restarts. Otherwise the batch is appended to the
     * running one. Example: sendList [x:5] plus [y] gives [y]; [x:3] plus [y] gives [x, y].
     */
    public void uploadSendList(List<FileIndexItem> list) {
        if (list == null) return;
        if (sendList.size() == 0) {
            sendList.clear();
            sendList.addAll(list);
        } else {
            FileIndexItem last = sendList.get(sendList.size() - 1);
            // 5: uploaded, 4: failed
            if (last.mUploadStatus == 5 || last.mUploadStatus == 4) {
                sendList.clear();
                sendList.addAll(list);
            } else {
                sendList.addAll(list);
            }
        }

        //修改传输列表
        for (int i = 0; i < list.size(); i++) {
            FileIndexItem item = list.get(i);
            if (item.mSelect) {
                // 0: not queued, 3: waiting
                if (item.mUploadStatus == 0) {
                    item.mUploadStatus = 3;
                    uploadBooks.add(item);
                } else if (item.mUploadStatus == 4) {
                    item.mUploadStatus = 3;
                    uploadBooks.remove(item);
                    uploadBooks.add(item);
                }
            }
        }
        broadcastDataChanged();
        broadcastSendingState();
        // The server is sent the whole pending queue, not just this batch.
        uploadSendList2Server(uploadBooks);
    }

    /**
     * Posts to the UploadSendList action a JSON array of the names of selected items that are
     * neither uploaded nor failed, sent as text/json. An empty result sends "[]". The reply is not
     * read.
     */
    public void uploadSendList2Server(List<FileIndexItem> list) {

        ArrayList<String> booklist = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            FileIndexItem item = list.get(i);
            if (item.mSelect) {
                if (item.mUploadStatus != 5 && item.mUploadStatus != 4) {
                    booklist.add(item.mName);
                }
            }
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("text/json"), JSON.toJSONString(booklist));
        Request request = new Request.Builder().url(buildUrl(ACTION_UPLOAD_SENDLIST))
                .post(requestBody)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

        });
    }


    /**
     * Entry point for sending. With needCheck and a loaded server list, each file whose name
     * equals a server book name ending in ".zyepub" goes into dupList, once per matching server
     * entry. If any match, nothing is queued and the duplicates are broadcast together with the
     * whole batch. Null or empty input does nothing.
     */
    public void uploadBooks(final ArrayList<FileIndexItem> files, boolean needCheck) {

        if (files != null && files.size() != 0) {
            //检查epub重复
            if (serverBooklist != null && needCheck) {
                ArrayList<FileIndexItem> dupList = null;
                for (FileIndexItem localItem : files) {
                    for (GetBookList.WifiBook book : serverBooklist) {
                        if (book.bookName.equals(localItem.mName) && book.bookName.endsWith(".zyepub")) {
                            if (dupList == null) dupList = new ArrayList<FileIndexItem>();
                            dupList.add(localItem);
                        }
                    }
                }
                if (dupList != null && dupList.size() > 0) {
                    broadcastDupEpub(dupList, files);
                } else {
                    uploadSendList(files);
                    // uploadNext starts only when idle; otherwise the new items wait for the
                    // running chain to reach them.
                    uploadNext();
                }

            } else {
                uploadSendList(files);
                uploadNext();
            }
        }
    }

    /**
     * Returns the live queue, so callers see later changes to it.
     */
    public List<FileIndexItem> getUploadBooks() {
        return uploadBooks;
    }

    /**
     * Takes the item out of both lists and resets it to unselected status 0. If it is the one in
     * flight, uploadingItem is cleared and its call cancelled. The server then receives the
     * shortened queue, and the UI receives fresh list and count broadcasts.
     */
    public void cancelUploadBooks(FileIndexItem item) {
        sendList.remove(item);
        uploadBooks.remove(item);
        item.mUploadStatus = 0;
        item.mSelect = false;
        if (item == uploadingItem) {
            uploadingItem = null;
            uploadCall.cancel();
        }
        uploadSendList2Server(uploadBooks);
        broadcastDataChanged();
        broadcastSendingState();
    }

    /**
     * Resets every queued item to unselected status 0 and empties both lists. The server is then
     * sent "[]" before the UI is told.
     */
    public void clearUploadBooks() {
        for (int i = 0; i < uploadBooks.size(); i++) {
            FileIndexItem item = uploadBooks.get(i);
            item.mUploadStatus = 0;
            item.mSelect = false;
        }
        uploadBooks.clear();
        sendList.clear();
        uploadSendList2Server(uploadBooks);
        broadcastDataChanged();
        broadcastSendingState();
    }

    private String buildUrl(String action) {
        String firstSign = serverUrl.contains("?") ? "&" : "?";
        return new StringBuilder(serverUrl).append(firstSign)
                .append(ACTION).append("=").append(action).toString();
    }

    /**
     * Picks the first item in queue order with status 3. Whenever the manager is idle it also
     * broadcasts counts, even if nothing is waiting, which is how a finished chain reports its
     * final state.
     */
    private void uploadNext() {
        if (uploadingItem == null) {
            for (int i = 0; i < uploadBooks.size(); i++) {
                FileIndexItem item = uploadBooks.get(i);
                if (item.mUploadStatus == 3) {
                    uploadFile(item);
                    break;
                }
            }
            broadcastSendingState();
        }
    }


    /**
     * Marks the item as in flight (1) before any I/O, so broadcastSendingState can locate it in
     * sendList.
     */
    private void uploadFile(final FileIndexItem file) {
        uploadingItem = file;

        //修改状态
        uploadingItem.mUploadStatus = 1;
        broadcastItemStatus(file, file.mUploadStatus);

        String url = buildUrl(ACTION_UPLOAD_FILE);

        File uploadFile = file.getFile();

        // A directory is zipped into a sibling file named after it with ".zyepubzip" appended, and
        // any old zip is deleted first. If zipping fails, the item is marked 4 and the chain moves
        // on to the next item.
        if (uploadFile.isDirectory()) {
            String parent = uploadFile.getParent();
            String name = uploadFile.getName();
            File zip = new File(parent + File.separator + name + ".zyepubzip");
            if (zip.exists()) zip.delete();
            try {
                ZipUtil.zipFolder(uploadFile.getAbsolutePath(), zip.getAbsolutePath());
                uploadFile = zip;
            } catch (Exception e) {
                e.printStackTrace();
                file.mUploadStatus = 4;
                broadcastItemStatus(file, file.mUploadStatus);
                uploadingItem = null;
                uploadNext();
                return;
            }
        }

        final File fileForProgress = uploadFile;
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Streams the file in reads of up to 10 KiB instead of loading it whole, which also gives
        // the hook for progress updates.
        builder.addFormDataPart("file", uploadFile.getName(), new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return fileForProgress.length();

            }

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(fileForProgress)) {
                    Buffer buf = new Buffer();
                    long len = contentLength();
                    int index = 0;
                    long read;
                    while ((read = source.read(buf, 1024 * 10)) != -1) {
                        sink.write(buf, read);
                        len -= read;
                        // report progress every twelfth chunk
                        if (index > 10) {
                            index = 0;
                            file.mTotalSize = contentLength();
                            file.mUploadSize = file.mTotalSize - len;
                            int progress = (int) (file.mUploadSize * 100 / file.mTotalSize);
                            broadcastItemProgress(file, progress);
                        } else {
                            index++;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        Request request = new Request.Builder().url(url)
                .post(builder.build())
                .build();

        // Keeping the call in uploadCall is what allows it to be cancelled later.
        OkHttpClient okHttpClient = new OkHttpClient();
        uploadCall = okHttpClient.newCall(request);
        uploadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure marks the item 4 and unselects it. If the item is last in
                // the queue, the chain stops with a last-fail broadcast carrying code -1;
                // otherwise the next waiting item starts.
                file.mUploadStatus = 4;
                file.mSelect = false;
                broadcastItemStatus(file, file.mUploadStatus);
                uploadingItem = null;

                //如果是最后一个
                if (uploadBooks.indexOf(file) == uploadBooks.size() - 1) {
                    broadcastLastFail(file, -1, APP.getString(R.string.wifi_client_upload_fail_content));
                } else {
                    uploadNext();
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that lacks the fields leaves code 0 and an empty msg. One that is not JSON,
                // such as an error page, fails with the code and message of a lost connection.
                int code = 0;
                String msg = "";
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    code = jsonObject.optInt("code");
                    msg = jsonObject.optString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                    code = -1;
                    msg = APP.getString(R.string.wifi_client_upload_fail_content);
                }

                //如果是最后一个
                if (uploadBooks.indexOf(file) == uploadBooks.size() - 1 && code != 0) {
                    file.mUploadStatus = 4;
                    uploadingItem = null;
                    broadcastItemStatus(file, file.mUploadStatus);
                    broadcastLastFail(file, code, msg);
                    broadcastSendingState();
                } else {
                    file.mUploadStatus = code == 0 ? 5 : 4;
                    broadcastItemStatus(file, file.mUploadStatus);
                    uploadingItem = null;
                    uploadNext();
                }


            }
        });


    }

    /**
     * current is the 1-based position in sendList of the item at status 1 (the last one, if
     * several), and error counts items at 4. With none in flight, current is size + 1. Examples:
     * statuses [5, 1, 3] give current 2, total 3, error 0; [5, 4] give current 3, total 2, error
     * 1. total is read when the post runs.
     */
    private void broadcastSendingState() {
        int temp = 0;
        int errorCount = 0;
        for (int i = 0; i < sendList.size(); i++) {
            FileIndexItem item = sendList.get(i);
            if (item.mUploadStatus == 1) {
                temp = i + 1;
            } else if (item.mUploadStatus == 4) {
                errorCount++;
            }
        }
        if (temp == 0) {
            temp = sendList.size() + 1;
        }
        final int finalCurrent = temp;
        final int finalError = errorCount;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING");
                intent.putExtra("current", finalCurrent);
                intent.putExtra("total", sendList.size());
                intent.putExtra("error", finalError);
                ActionManager.sendBroadcast(intent);
            }
        });

    }

    /**
     * Progress, status and last-fail broadcasts are sent only for items still in uploadBooks, so
     * removed items stay silent.
     */
    private void broadcastItemProgress(final FileIndexItem item, final int progress) {
        if (uploadBooks.contains(item)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_WIFI_SENDING_PROGRESS");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", item);
                    bundle.putInt("progress", progress);
                    intent.putExtras(bundle);
                    ActionManager.sendBroadcast(intent);
                }
            });
        }
    }

    private void broadcastItemStatus(final FileIndexItem item, final int status) {
        if (uploadBooks.contains(item)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_WIFI_SENDING_STATUS");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", item);
                    bundle.putInt("status", status);
                    intent.putExtras(bundle);
                    ActionManager.sendBroadcast(intent);
                }
            });
        }
    }

    private void broadcastLastFail(final FileIndexItem item, final int code, final String msg) {
        if (uploadBooks.contains(item)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_WIFI_SENDING_LAST_FAIL");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", item);
                    bundle.putInt("code", code);
                    bundle.putString("msg", msg);
                    intent.putExtras(bundle);
                    // This one is sent as an ordered broadcast, unlike the other broadcasts in
                    // this class.
                    ActionManager.sendOrderedBroadcast(intent);
                }
            });
        }

    }

    private void broadcastDataChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DATACHANGED");
                Bundle bundle = new Bundle();
                // The live queue object is put in the bundle.
                bundle.putSerializable("list", uploadBooks);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }


    /**
     * Carries both the matching items and the full batch, so whoever receives it has everything
     * needed to act on the batch.
     */
    private void broadcastDupEpub(final ArrayList<FileIndexItem> dumpList, final ArrayList<FileIndexItem> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DUMPEPUB");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", list);
                bundle.putSerializable("dumpList", dumpList);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }


    /**
     * Cancels any running upload, stops the socket connection and drops the singleton, so the next
     * getInstance starts fresh.
     */
    public void destory() {
        uploadingItem = null;
        sInstance = null;
        uploadBooks.clear();
        if (uploadCall != null) uploadCall.cancel();
        if (socketServer != null) socketServer.stop();
    }


    /**
     * Every callback in this class is posted through mainHandler, so implementations run on the UI
     * thread; onFail here always receives code 0.
     */
    public interface ResultListener<T> {
        void onSuccess(T t);

        void onFail(int code, String msg);
    }
}
