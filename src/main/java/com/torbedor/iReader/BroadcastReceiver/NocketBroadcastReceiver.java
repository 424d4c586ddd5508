/*
 * Handles in-app "nocket" broadcasts that carry an encoded message. It parses each one through
 * NocketMessage and, while the message has not expired, acts on its body type. Type 1 raises the
 * message-center red point. Type 2 shows a task dialog in the TXT reader and claims the task over
 * HTTP. Type 3 adds a book to the shelf for the matching user. Add-to-shelf results are kept in a
 * JSON list in SPHelperTemp under "add_to_shelf_booklist", and checkAddBookToBookShelf replays
 * that list through doAddBookToShelfTask.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.AddToShelfBook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.IdeaTaskDilaog;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.jsbridge.JsBridge;

import app.voice.album.BookInsertHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收nocket通知
 */
public class NocketBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "NocketBroadcastReceiver";
    /**
     * Body type id that routes a message to the add-to-shelf task; ids 1 and 2 are matched as
     * literals in onReceive.
     */
    public static final int TYPE_ADD_BOOK = 3;

    public NocketBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action is the package name plus "nocket_notify", the same string sendBroadcast
        // builds, so any other action is ignored.
        if ((APP.getPackageName() + "nocket_notify").equals(action)) {
            String data = intent.getStringExtra("content");
            // Passing true makes the parser decode and DES-decrypt the extra first; it returns
            // null on any parse or decrypt failure.
            NocketMessage internIten = NocketMessage.parserData(data, true);
            // Only the end time is checked here, with a five-minute grace (300000 ms): with
            // end_time 1,000,000 the message is accepted while the server-or-phone time is below
            // 1,300,000.
            if (internIten != null && (Util.getServerTimeOrPhoneTime() < internIten.mEndTime + 5 * 60 * 1000)
                    ) {
                if (internIten.mAction == NocketMessage.ACTION_NOTIFY) {
                    if (internIten.mBody.mTypeId == 1) {
                        // mData is the body's "data" object re-serialized, or null if the body had
                        // none.
                        MsgCenterManager.getInstance().onActionMsgHasRedPoint(internIten.mBody.mData);
                    } else if (internIten.mBody.mTypeId == 2) {
                        showIdeaTaskDialog(internIten.mBody.mData);
                    } else if (internIten.mBody.mTypeId == TYPE_ADD_BOOK) {
                        // An empty user_name never matches, so an add-book message is acted on
                        // only when it names the logged-in account.
                        if (!TextUtils.isEmpty(internIten.mBody.mUserName)
                                && internIten.mBody.mUserName.equals(Account.getInstance().getUserName())) {
                            doAddBookToShelfTask(internIten.mBody.mData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads itask_id, desc and toast_msg from the body data; the dialog text is desc, and claiming
     * the task sends a GET to the rewarded-task URL.
     */
    private void showIdeaTaskDialog(String data) {
        try {
            JSONObject jobj = new JSONObject(data);
            final String taskId = jobj.optString("itask_id");
            String dialogMsg = jobj.optString("desc");
            final String toastMsg = jobj.optString("toast_msg");
            // The dialog appears only over the TXT reader, only for an account with a token, and
            // only while the "never tip" flag is false; otherwise the message is dropped.
            if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT
                    && Account.getInstance().hasToken()
                    && !SPHelperTemp.getInstance().getBoolean("key_idea_task_never_tip", false)) {
                IdeaTaskDilaog dilaog = new IdeaTaskDilaog(APP.getCurrActivity(), dialogMsg, new IdeaTaskDilaog.IObtainListener() {
                    @Override
                    public void onObtain() {
                        //领取任务
                        HttpChannel channel = new HttpChannel();
                        channel.setOnHttpEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object cookie) {
                                switch (eventType) {
                                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                                        String result = (String) cookie;
                                        try {
                                            JSONObject jObject = new JSONObject(result);
                                            // A missing "code" defaults to -1, so a reply without
                                            // it takes the failure branch and toasts the server's
                                            // "msg".
                                            int code = jObject.optInt("code", -1);
                                            if (code == 0) {
                                                APP.showToast(toastMsg);
                                            } else {
                                                APP.showToast(jObject.optString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                    case HttpConstants.EVENT_ON_ERROR:
                                        // A network error shows a fixed failure string instead of
                                        // anything from the server.
                                        APP.showToast(R.string.toast_idea_task_obtain_fail);
                                        break;
                                }
                            }
                        });

                        // The task id fills the placeholder in the URL template, and
                        // appendURLParam then adds the common request parameters.
                        String url = String.format(URL.URL_TASK_REWARDED, taskId);
                        url = URL.appendURLParam(url);
                        channel.getUrlString(url);
                    }
                });
                dilaog.show();
                // 书籍阅读页弹窗曝光
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("cli_res_type", "expose");
                map.put("block_type", "window");
                map.put("block_name", "想法任务弹窗");
                map.put("block_id", "");
                map.put("block_pos", "");
                BEvent.showEvent(map, true, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行添加书到书架
     */
    public static void doAddBookToShelfTask(String data) {
        // Also called by checkAddBookToBookShelf with saved entries, so data may be either a push
        // body or a stored list item; both carry book_id and book_type.
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                final String bookId = json.optString("book_id");
                final String book_type = json.optString("book_type");
                if (!TextUtils.isEmpty(bookId)) {
                    final HttpChannel httpChannel = new HttpChannel();
                    // 先查询书架是否有此书籍，如果有就移到第一个
                    int intBookId = Integer.valueOf(bookId);
                    if ("listen_book".equals(book_type)) {
                        // For "listen_book" the lookup uses type 26; every other book_type uses
                        // the plain lookup.
                        if (DBAdapter.getInstance().queryBookIDIsExist(intBookId, 26)) {
                            DBAdapter.getInstance().pushBookToFirstOrder(DBAdapter.getInstance().queryBookID(intBookId, 26).mID);
                        }
                    } else {
                        if (DBAdapter.getInstance().queryBookIDIsExist(intBookId)) {
                            DBAdapter.getInstance().pushBookToFirstOrder(DBAdapter.getInstance().queryBookID(intBookId).mID);
                        }
                    }
                    if ("listen_book".equals(book_type)) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("usr", Account.getInstance().getUserName());
                        params.put("bookId", bookId);
                        // The sign parameter is added to the map before the map is turned into the
                        // query string, so the signature is part of the URL.
                        AccountLoginBase.addSignParam(params);
                        httpChannel.setOnHttpEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object cookie) {

                                switch (eventType) {
                                    case HttpConstants.EVENT_ON_ERROR:
                                        recordAddToShelfResult(bookId, book_type, false, " EVENT_ON_ERROR");
                                        break;
                                    case HttpConstants.EVENT_ON_FINISH_STRING:
                                        try {
                                            // A null reply is recorded as a failure, which keeps
                                            // the book in the retry list.
                                            if (cookie != null) {
                                                String jsonStr = (String) cookie;
                                                JSONObject jsonObject = new JSONObject(jsonStr);
                                                // getInt throws if "code" is absent; the catch below
                                                // then records a failure. A non-zero code records
                                                // nothing.
                                                int code = jsonObject.getInt("code");
                                                if (code == 0) {
                                                    JSONArray jsonArray = jsonObject.getJSONArray("body");
                                                    int length = jsonArray == null ? 0 : jsonArray.length();
                                                    for (int i = 0; i < length; i++) {
                                                        // The scan stops at the first null element in
                                                        // "body".
                                                        if (jsonArray.get(i) == null) {
                                                            break;
                                                        }
                                                        JSONObject item = new JSONObject(jsonArray.get(i)
                                                                .toString());
                                                        // Only the item whose bookId equals the requested id
                                                        // is inserted; any others in the list are skipped.
                                                        if (bookId.equals(item.optString("bookId"))) {
                                                            HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("type", String.valueOf(26));
                                                            map.put("albumId", bookId);
                                                            map.put("albumName", item.optString("bookName"));
                                                            map.put("author", item.optString("author"));
                                                            map.put("player", item.optString("player"));
                                                            // The type is read back from the map, where it was
                                                            // set to 26, so the insertBook branch is taken.
                                                            int type = Integer.parseInt(map.get("type"));
                                                            switch (type) {
                                                                case 26:
                                                                case 27:
                                                                    BookInsertHelper.insertBook(type, map);
                                                                    break;
                                                            }
                                                            recordAddToShelfResult(bookId, book_type, true, "BOOKTYPE_ALBUM BOOKTYPE_VOICE"
                                                            );
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Reached only when the reply string is null.
                                                recordAddToShelfResult(bookId, book_type, false, "data isEmpty");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Any exception, including a missing "code" or "body",
                                            // is stored as a failure with its text.
                                            recordAddToShelfResult(bookId, book_type, false, e.toString());
                                        }
                                }
                            }
                        });
                        // The URL is the book-info endpoint, then the signed query string, then
                        // common params, with "&bookType=26" appended last.
                        String url = URL.appendURLParam(URL.URL_GET_BOOK_INFO
                                + Util.getUrledParamStr(params, "usr"));
                        String paramList = "&bookType=" + 26;
                        url += paramList;
                        httpChannel.getUrlString(url);
                    } else {
                        httpChannel.setOnHttpEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object cookie) {
                                switch (eventType) {
                                    case HttpConstants.EVENT_ON_ERROR:
                                        recordAddToShelfResult(bookId, book_type, false, " EVENT_ON_ERROR");
                                        break;
                                    case HttpConstants.EVENT_ON_FINISH_STRING:
                                        try {
                                            if (cookie != null) {
                                                String jsonStr = (String) cookie;
                                                JSONObject jsonObject = new JSONObject(jsonStr);
                                                // getJSONObject throws when "command" or "Data" is
                                                // missing, which lands in the catch and records a
                                                // failure.
                                                JSONObject json = jsonObject.getJSONObject("command");
                                                if (json != null) {
                                                    // Flags the command so the download protocol only
                                                    // adds the book to the shelf; the catalog is also
                                                    // marked for cloud sync.
                                                    json.put("jsonClientAddToBookshelfOnly", true);
                                                    JSONObject jsonData = json.getJSONObject("Data");
                                                    if (jsonData != null) {
                                                        JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
                                                        if (jsonCatalog != null) {
                                                            jsonCatalog.put("isCloudSync", true);
                                                        }
                                                    }
                                                }
                                                // Success is recorded as soon as download2 is handed
                                                // the command, without waiting for any result from
                                                // it.
                                                JsBridge.mJSBookProtocol.download2(json, false, false, false);
                                                recordAddToShelfResult(bookId, book_type, true, "download2");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            recordAddToShelfResult(bookId, book_type, false, e.toString());
                                        }
                                }
                            }
                        });

                        // The book id is appended straight to the download URL, followed by the
                        // common parameters.
                        String url = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK
                                + bookId);
                        httpChannel.getUrlString(url);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录添加书架的结果，失败的书籍保存下来以便之后重试
     */
    private static void recordAddToShelfResult(String bookId, String bookType, boolean success, String resultMsg) {
        // Entries are keyed by both id and type, so the same id with a different book_type is a
        // separate entry.
        if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(bookType)) {
            // The stored value is a JSON array of objects carrying book_id and book_type,
            // defaulting to "[]" when nothing is saved yet.
            String str = SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "[]");
            try {
                JSONArray jsonArray = new JSONArray(str);
                if (success) {
                    // 添加成功就移除key
                    if (jsonArray.length() > 0) {
                        // On success every entry matching both id and type is removed, so the book
                        // leaves the retry list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AddToShelfBook book = JSON.parseObject(jsonArray.get(i).toString(), AddToShelfBook.class);
                            if (book != null && bookId.equals(book.book_id) && bookType.equals(book.book_type)) {
                                jsonArray.remove(i);
                            }
                        }
                    }
                } else {
                    // 添加失败就添加key
                    boolean contain = false;
                    // On failure the list is scanned first so that repeated failures do not add
                    // duplicate entries.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AddToShelfBook book = JSON.parseObject(jsonArray.get(i).toString(), AddToShelfBook.class);
                            if (book != null && bookId.equals(book.book_id) && bookType.equals(book.book_type)) {
                                contain = true;
                            }
                        }
                    }
                    if (!contain) {
                        AddToShelfBook book = new AddToShelfBook();
                        book.book_id = bookId;
                        book.book_type = bookType;
                        // fastjson serializes the public fields, giving the same book_id and
                        // book_type keys that doAddBookToShelfTask reads on retry.
                        com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.toJSON(book);
                        jsonArray.put(json);
                    }
                }
                // The whole array is written back after each success or failure.
                SPHelperTemp.getInstance().setString("add_to_shelf_booklist", jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // An unparsable stored value is overwritten with an empty string.
                SPHelperTemp.getInstance().setString("add_to_shelf_booklist", "");
            }
        }
    }

    /**
     * 书籍到书架
     */
    public static void checkAddBookToBookShelf() {
        // Replays every saved failed add through doAddBookToShelfTask; each retry's own listener
        // then adds or removes its entry.
        String str = SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "[]");
        try {
            JSONArray jsonArray = new JSONArray(str);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is passed as its JSON text, which doAddBookToShelfTask parses
                    // for book_id and book_type.
                    doAddBookToShelfTask(jsonArray.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SPHelperTemp.getInstance().setString("add_to_shelf_booklist", "");
        }
    }

    public static void sendBroadcast(String content) {
        // Builds the action and "content" extra that onReceive expects; content should be in the
        // encoded, encrypted form, since onReceive parses it with decryption on.
        Intent intent = new Intent(APP.getPackageName() + "nocket_notify");
        intent.putExtra("content", content);
        APP.getAppContext().sendBroadcast(intent);
    }
}
