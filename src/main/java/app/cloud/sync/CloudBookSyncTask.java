/*
 * Uploads a book's local annotation versions after dropping those the server already has at an
 * equal or later time. requestBookVersions builds a snapshot for each id, fills booksByUnique and
 * uniqueById, and queries the version URL on its own HttpChannel. The response flows through
 * handleVersionBytes and parseVersionJson, and each returned book is filtered by buildBookVersion
 * and packed by buildCloudBooks. uploadBackup then sends the gzipped BookSyncRequest on the
 * inherited channel. Both maps are filled only by requestBookVersions, so later steps rely on it
 * having run first.
 */
package app.cloud.sync;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.BookSyncRequest;
import com.torbedor.iReader.cloud3.vo.BookVersionSnapshot;
import com.torbedor.iReader.cloud3.vo.VersionEntry;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudBookSyncTask extends CloudTask {
    private String deviceName;
    /**
     * Keyed by the snapshot's book unique string. It maps each bookid in the server response back
     * to the local record and holds only ids whose snapshot init() succeeded.
     */
    private LinkedHashMap<String, BookRecord> booksByUnique;
    /**
     * id 到 unique的映射
     */
    private LinkedHashMap<Long, String> uniqueById;

    /**
     * deviceName is handed to every CloudBookBuilder this task creates.
     */
    protected CloudBookSyncTask(ArrayList<Long> ids, String url, String userName, String userType,String deviceName) {
        super(ids, userName, userType, url);
        this.deviceName = deviceName;
    }

    @Override
    protected void execute() {
        requestBookVersions();
    }

    /**
     * 请求书籍的版本
     */
    private void requestBookVersions() {
        // With no ids, no request is made, no callback happens, and both maps stay null.
        int size = ids == null ? 0 : ids.size();
        if (size == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        booksByUnique = new LinkedHashMap<>();
        uniqueById = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            long id = ids.get(i);
            BookVersionSnapshot snapshot = new BookVersionSnapshot(id);
            // An id whose snapshot fails init() adds nothing to the query or to either map.
            if (snapshot.init()) {
                sb.append(snapshot.mBookUnique);
                if (i < size - 1) {
                    sb.append(",");
                }
                BookRecord book = new BookRecord();
                book.mBookId = String.valueOf(snapshot.mBookId);
                book.mId = snapshot.mId;
                // If two ids share a book unique, the later record replaces the earlier one under
                // that key.
                booksByUnique.put(snapshot.mBookUnique, book);
                uniqueById.put(book.mId, snapshot.mBookUnique);
            }

        }
        String result = sb.toString();
        // If no snapshot initialised, the query string is empty and no request is sent.
        if (StringUtil.isEmpty(result)) {
            return;
        }
        // This local channel shadows the inherited one. The version query runs here, while
        // uploadBackup later uses the inherited channel.
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                switch (eventType) {
                    // Only a finished byte-array body moves the sync on. Errors and other events
                    // end it without any notice.
                    case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                        handleVersionBytes((byte[]) data);
                        break;
                    default:
                        break;
                }
            }
        });
        // The joined uniques are appended to the query string without encoding.
        channel.getUrlByteArray(URL.appendURLParam(URL.URL_VERSION + "?bookids=" + result));

    }

    private void handleVersionBytes(byte[] data) {
        // When isVaild() is false, the body is dropped. Unpack or parse exceptions are printed and
        // stop the sync.
        if (isVaild()) {
            try {
                byte[] bs = ZipUtil.unGZip(data);
                String result = new String(bs, "UTF-8");
                parseVersionJson(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void parseVersionJson(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            String status = obj.optString("status", "");
            JSONArray array = obj.optJSONArray("res");

            // Any status other than "0" stops here, and nothing is uploaded.
            if (status.equals("0")) {
                int size = array == null ? 0 : array.length();
                ArrayList<BookSyncRequest.BookSyncData> books = null;
                // An empty "res" clears the CloudSyncManager state for every id. books stays null,
                // but a request is still built and uploaded.
                if (size <= 0) {
                    clearCachedBooks();
                } else {
                    ArrayList<BookVersionSnapshot> list = new ArrayList<BookVersionSnapshot>();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj1 = array.optJSONObject(i);
                        // Result entries whose bookid is not in booksByUnique come back null and
                        // are left out of the upload.
                        BookVersionSnapshot v2 = buildBookVersion(obj1);
                        if (v2 != null) {
                            list.add(v2);
                        }
                        books = buildCloudBooks(list);
                    }
                }
                BookSyncRequest bean = new BookSyncRequest();
                bean.setBooks(books);
                uploadBackup(bean.getJSONObject().toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns each server version list into a map from uniquecheck to marktime, then reloads the
     * local snapshot and removes every local entry the server holds at an equal or later time. For
     * example, a local mark "a" with mLastTime 200 is kept when the server has 150 or no "a" at
     * all, and is removed when the server has 200 or more. Returns null for a book unique not
     * requested.
     */
    private BookVersionSnapshot buildBookVersion(JSONObject obj) {
        String bookUnique = obj.optString("bookid", "");
        JSONArray notearray = obj.optJSONArray("booknotesVerList");// 读书笔记
        JSONArray markarray = obj.optJSONArray("bookmarksVerList");// 划线
        JSONArray scaleNoteArray = obj.optJSONArray("bookScaleNotesVerList");// 原文标注

        int mSize = markarray == null ? 0 : markarray.length();
        int nSize = notearray == null ? 0 : notearray.length();
        int sclaeSize = scaleNoteArray == null ? 0 : scaleNoteArray.length();
        BookRecord record = booksByUnique.get(bookUnique);
        if (record == null) {
            return null;
        } else {
            LinkedHashMap<String, Long> markHashMap = new LinkedHashMap<>();
            LinkedHashMap<String, Long> noteHashMap = new LinkedHashMap<>();
            LinkedHashMap<String, Long> scaleNoteHashMap = new LinkedHashMap<>();
            JSONObject object;
            for (int i = 0; i < mSize; i++) {
                object = markarray.optJSONObject(i);
                String munique = object.optString("uniquecheck", "");
                // A missing marktime defaults to 0, which removes only local entries whose
                // mLastTime is 0 or less. A repeated uniquecheck keeps the last time seen.
                long lastUpdate = object.optLong("marktime", 0);
                markHashMap.put(munique, lastUpdate);


            }

            for (int i = 0; i < nSize; i++) {
                object = notearray.optJSONObject(i);
                String munique = object.optString("uniquecheck", "");
                long lastUpdate = object.optLong("marktime", 0);
                noteHashMap.put(munique, lastUpdate);
            }

          // 原文标注
            for (int i = 0; i < sclaeSize; i++) {
                object = scaleNoteArray.optJSONObject(i);
                String munique = object.optString("uniquecheck", "");
                long lastUpdate = object.optLong("marktime", 0);
                scaleNoteHashMap.put(munique, lastUpdate);
            }

            // A fresh snapshot is loaded from the local id rather than reusing the one from the
            // query, and the result of init() is not checked.
            BookVersionSnapshot v2 = new BookVersionSnapshot(record.mId);
            v2.init();
            ArrayList<String> markArrayList = new ArrayList<String>();
            ArrayList<String> noteArrayList = new ArrayList<String>();
            ArrayList<String> scaleNoteArrayList = new ArrayList<String>();
            // 获取删除的
            ArrayList<String> delArray = CloudSyncManager.getInstance().getDelete(v2.mBookUnique);
            int delCount = delArray == null ? 0 : delArray.size();
            if (v2.mMarksVersionMap != null) {
                for (Map.Entry<String, VersionEntry> entry : v2.mMarksVersionMap
                        .entrySet()) {
                    String u = entry.getKey();

                    if (delArray != null)
                        delArray.remove(u);

                    Long stime = markHashMap.get(u);
                    // The test uses >=, so an equal time counts as already on the server and the
                    // local entry is dropped.
                    if (stime != null && stime >= entry.getValue().mLastTime) {
                        markArrayList.add(u);
                    }
                }
            }

            if (v2.mNotesVersionMap != null) {
                for (Map.Entry<String, VersionEntry> entry : v2.mNotesVersionMap
                        .entrySet()) {
                    String u = entry.getKey();

                    if (delArray != null)
                        delArray.remove(u);

                    Long stime = noteHashMap.get(u);
                    if (stime != null && stime >= entry.getValue().mLastTime) {
                        noteArrayList.add(u);
                    }
                }
            }


            if (v2.mScaleNotesVersionMap != null) {
                for (Map.Entry<String, VersionEntry> entry : v2.mScaleNotesVersionMap
                        .entrySet()) {
                    String u = entry.getKey();

                    if (delArray != null)
                        delArray.remove(u);

                    Long stime = scaleNoteHashMap.get(u);
                    if (stime != null && stime >= entry.getValue().mLastTime) {
                        scaleNoteArrayList.add(u);
                    }
                }
            }



            int musize = markArrayList.size();
            int nusize = noteArrayList.size();
            int scaleSize = scaleNoteArrayList.size();

            // erase
            for (int i = 0; i < musize; i++) {
                String uni = markArrayList.get(i);


                v2.mMarksVersionMap.remove(uni);
            }
            for (int i = 0; i < nusize; i++) {
                String uni = noteArrayList.get(i);


                v2.mNotesVersionMap.remove(uni);
            }

            for (int i = 0; i < scaleSize; i++) {
                String uni = scaleNoteArrayList.get(i);


                v2.mScaleNotesVersionMap.remove(uni);
            }
            return v2;
        }
    }


    /**
     * For each filtered snapshot, collects the local mId of every remaining mark, note and
     * scale-note entry and has CloudBookBuilder build one BookSyncData. The lists are passed in
     * the order notes, marks, scale notes. A null or empty input gives an empty list.
     */
    private ArrayList<BookSyncRequest.BookSyncData> buildCloudBooks(ArrayList<BookVersionSnapshot> list) {

        int size = list == null ? 0 : list.size();

        ArrayList<BookSyncRequest.BookSyncData> cloudBooks = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            BookVersionSnapshot v2 = list.get(i);
            ArrayList<Long> nids = new ArrayList<Long>();
            ArrayList<Long> mids = new ArrayList<Long>();
            ArrayList<Long> scaleIds = new ArrayList<Long>();
            CloudBookBuilder book = new CloudBookBuilder(deviceName);
            if (v2.mMarksVersionMap != null) {
                for (Map.Entry<String, VersionEntry> entry : v2.mMarksVersionMap
                        .entrySet()) {
                    mids.add(entry.getValue().mId);
                }
            }

            if (v2.mNotesVersionMap != null) {
                for (Map.Entry<String, VersionEntry> entry : v2.mNotesVersionMap
                        .entrySet()) {
                    nids.add(entry.getValue().mId);
                }
            }


            if (v2.mScaleNotesVersionMap != null) {
                for (Map.Entry<String, VersionEntry> entry : v2.mScaleNotesVersionMap.entrySet()) {
                    scaleIds.add(entry.getValue().mId);
                }
            }


            BookSyncRequest.BookSyncData book2 = book.buildBook(nids, mids, scaleIds, v2.mId, v2.mBookUnique);
            cloudBooks.add(book2);

            // The manager's state for the book is cleared only after that book's sync data has
            // been built.
            CloudSyncManager.getInstance().clear(v2.mBookUnique);
        }
        return cloudBooks;
    }

    /**
     * Clears CloudSyncManager state for every id by looking up its unique. An id whose snapshot
     * never initialised has no entry, so null is passed to clear.
     */
    private String clearCachedBooks() {
        int size = ids == null ? 0 : ids.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            long id = ids.get(i);

            CloudBookBuilder book = new CloudBookBuilder(deviceName);
            String u = uniqueById.get(id);
            if (i < size - 1) {
                sb.append(",");
            }
            CloudSyncManager.getInstance().clear(u);
        }
        return sb.toString();
    }

    /**
     * Skips the upload when url or the JSON text is empty. Otherwise the UTF-8 bytes go through
     * ZipUtil.gZip and are sent on the inherited channel, which gets a new handler first, and any
     * exception is swallowed.
     */
    private void uploadBackup(String result) {
        LOG.I("Cloud", "BackUp:" + result);
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(result)) {
            return;
        }
        try {
            byte[] postData = ZipUtil.gZip(result.getBytes("UTF-8"));
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                    switch (eventType) {
                        case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                            handleUploadResponse(data);
                            break;
                        default:
                            break;
                    }
                }

            });

            // The compressed request is sent to the task's own url, not the version URL.
            channel.getUrlByteArray(url, postData);
        } catch (Exception e) {

        }

    }

    /**
     * The reply is parsed as UTF-8 JSON only when isVaild() holds and the body is non-empty, and
     * any parse exception is ignored.
     */
    private void handleUploadResponse(Object data) {
        if (isVaild()) {
            byte[] bodyBytes = (byte[]) data;
            if (bodyBytes != null && bodyBytes.length > 0) {
                try {
                    String result = new String(bodyBytes, "UTF-8");
                    JSONObject object = new JSONObject(result);
                    String status = object.optString("status", "");
                    object.optString("msg", "");
                    status.equals("0");

                } catch (Exception e) {
                }
            }
        }
    }


    private void logMessage(String msg) {
    }

    /**
     * One record is created per initialised snapshot. buildBookVersion reloads the local snapshot
     * from its mId.
     */
    private class BookRecord {
        /**
         * 云端id
         */
        public String mBookId;
        /**
         * 本地id
         */
        public long mId;
    }

}
