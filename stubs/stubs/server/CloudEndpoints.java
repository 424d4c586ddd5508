// Part of the backend stand-in: each user's cloud shelf, its albums, reserved books and notebooks, the reading data of the books, the shelf's backup.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the backend stand-in: the cloud shelf, kept per user for as long as the server runs. A
 * catalog book is put on a user's shelf when the user takes it from the store (StoreEndpoints'
 * download calls {@link #putBook}) or backs up a shelf that holds it (Shelf.Upload); the app fetches the
 * books changed after a time, gzipped, a book's download address (the store's download of that
 * catalog book) and deletes books. Bought audio albums, reserved books and handwritten notebooks
 * are listed from what was put there for the user ({@link #putAlbum}, {@link #reserve},
 * {@link #putNotebook}: nothing in this stand-in sells or uploads them). Each book's reading data
 * (bookmarks, notes and ideas by their unique check, with the reading place) is kept as the app
 * backs it up, and answered back, per item, where a restoring install lacks it or holds an older
 * one; items deleted on one install are deleted on the others' next restore. The shelf's backup is
 * kept as the app uploaded it and handed back for a restore.
 */
public class CloudEndpoints {

    static final String CLOUD = "/cloud/";
    /** The kinds of reading data, as the backup and the restore name their lists, and the version lists of each. */
    private static final String[] ITEM_KEYS = {"bookmarks", "booknotes", "bookScaleNotes"};
    private static final String[] VERSION_KEYS = {"bookmarksVerList", "booknotesVerList", "bookScaleNotesVerList"};

    /** usr -> bookid -> the book's entry of the list, as JSON */
    private static final Map<String, Map<Integer, String>> SHELVES = new ConcurrentHashMap<String, Map<Integer, String>>();
    /** usr -> bookid -> the time the book was last put on the shelf */
    private static final Map<String, Map<Integer, Long>> TIMES = new ConcurrentHashMap<String, Map<Integer, Long>>();
    /** usr -> album, reserved book or notebook id -> its entry of the list */
    private static final Map<String, Map<String, JSONObject>> ALBUMS = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    private static final Map<String, Map<String, JSONObject>> RESERVED = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    private static final Map<String, Map<String, JSONObject>> NOTEBOOKS = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    /** notebook id -> its file */
    private static final Map<String, byte[]> NOTEBOOK_FILES = new ConcurrentHashMap<String, byte[]>();
    /** usr -> book unique -> {"bookbase", "bookmarks"/"booknotes"/"bookScaleNotes": uniquecheck -> item, "delList"} */
    private static final Map<String, Map<String, JSONObject>> NOTES = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    /** usr -> the shelf's backup as uploaded (gzipped), and its time */
    private static final Map<String, byte[]> SHELF_BACKUPS = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, Long> SHELF_TIMES = new ConcurrentHashMap<String, Long>();

    static void register() {
        BackendServer.register("/cloud/booklistall", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                long after = Long.parseLong(request.param("updateTime", "0"));
                String usr = request.param("usr", "");
                Map<Integer, String> shelf = SHELVES.get(usr);
                StringBuilder list = new StringBuilder();
                if (shelf != null) {
                    for (Map.Entry<Integer, String> book : shelf.entrySet()) {
                        if (TIMES.get(usr).get(book.getKey()) > after) {
                            list.append(list.length() == 0 ? "" : ",").append(book.getValue());
                        }
                    }
                }
                return gzipped("{\"status\":\"0\",\"res\":{\"bookList\":[" + list + "]}}");
            }
        });
        BackendServer.register(CLOUD + "bookdetail", request -> {
            String usr = request.param("usr", "");
            String id = request.param("bookId", "");
            JSONObject book = StoreEndpoints.book(id);
            if (book == null || !owns(usr, id)) {
                return BackendServer.Response.json("{\"status\":\"1\",\"msg\":\"no such book\"}");
            }
            JSONObject entry = JSON.parseObject(SHELVES.get(usr).get(Integer.valueOf(id)));
            JSONObject info = new JSONObject().fluentPut("bookid", id).fluentPut("name", entry.getString("name"))
                    .fluentPut("type", entry.getIntValue("type")).fluentPut("author", entry.getString("author"))
                    .fluentPut("updatetime", entry.getString("ctime")).fluentPut("suffix", "ebk3")
                    .fluentPut("downloadUrl", StoreEndpoints.base() + StoreEndpoints.APP + "Book.Download&bid=" + id);
            return status(new JSONObject().fluentPut("bookInfo", info));
        });
        BackendServer.register(CLOUD + "delbook", request -> {
            String usr = request.param("usr", "");
            for (String id : request.param("bookIds", "").split(",")) {
                if (owns(usr, id)) {
                    SHELVES.get(usr).remove(Integer.valueOf(id));
                }
                listOf(ALBUMS, usr).remove(id);
            }
            return status(null);
        });
        BackendServer.register(CLOUD + "reserve", request -> reply(new JSONObject().fluentPut("tipMessage", "")
                .fluentPut("bookList", listOf(RESERVED, request.param("usr", "")).values())));
        BackendServer.register(CLOUD + "delreserve", request -> {
            for (String id : request.param("bookId", "").split(",")) {
                listOf(RESERVED, request.param("usr", "")).remove(id);
            }
            return reply(null);
        });
        BackendServer.register(StoreEndpoints.APP + "Voice.AssetList", request -> reply(listOf(ALBUMS, request.param("usr", "")).values()));
        BackendServer.register(CLOUD + "notebook", request -> {
            String id = request.param("notepadId", null);
            if (id != null) {
                byte[] file = listOf(NOTEBOOKS, request.param("usr", "")).containsKey(id) ? NOTEBOOK_FILES.get(id) : null;
                return file == null ? new BackendServer.Response(404, "text/plain", new byte[0])
                        : new BackendServer.Response(200, "application/octet-stream", file);
            }
            Map<String, JSONObject> notebooks = listOf(NOTEBOOKS, request.param("usr", ""));
            return reply(new JSONObject().fluentPut("list", notebooks.values()).fluentPut("count", notebooks.size()));
        });
        BackendServer.register(CLOUD + "notebookdel", request -> {
            for (String id : request.param("notepadId", "").split(",")) {
                listOf(NOTEBOOKS, request.param("usr", "")).remove(id);
            }
            return reply(null);
        });
        BackendServer.register(StoreEndpoints.APP + "Book.ExistAsset", request -> BackendServer.Response.json(new JSONObject()
                .fluentPut("mes", owns(request.param("usr", ""), request.param("bookId", ""))).toString()));

        // The reading data of the books: versions, backup, restore, delete, and the books that have some.
        BackendServer.register("/zybook3/app/bookversion.php", request -> {
            JSONArray versions = new JSONArray();
            for (String unique : request.param("bookids", "").split(",")) {
                JSONObject book = new JSONObject().fluentPut("bookid", unique);
                JSONObject data = notes(request.param("usr", "")).get(unique);
                for (int i = 0; i < ITEM_KEYS.length; i++) {
                    JSONArray list = new JSONArray();
                    for (Object item : data == null ? new JSONArray() : data.getJSONObject(ITEM_KEYS[i]).values()) {
                        list.add(new JSONObject().fluentPut("uniquecheck", ((JSONObject) item).getString("uniquecheck"))
                                .fluentPut("marktime", ((JSONObject) item).getLongValue("marktime")));
                    }
                    book.put(VERSION_KEYS[i], list);
                }
                versions.add(book);
            }
            return gzipped(new JSONObject().fluentPut("status", "0").fluentPut("res", versions).toString());
        });
        BackendServer.register(CLOUD + "backup", request -> {
            JSONObject backup = JSON.parseObject(gunzip(request.body));
            Map<String, JSONObject> books = notes(backup.getString("usr"));
            for (Object one : backup.getJSONArray("books") == null ? new JSONArray() : backup.getJSONArray("books")) {
                JSONObject sent = (JSONObject) one;
                JSONObject base = sent.getJSONObject("bookbase");
                JSONObject data = books.computeIfAbsent(base.getString("bookid"), key -> new JSONObject()
                        .fluentPut("bookmarks", new JSONObject()).fluentPut("booknotes", new JSONObject())
                        .fluentPut("bookScaleNotes", new JSONObject()).fluentPut("delList", new JSONArray()));
                data.put("bookbase", base);
                for (String key : ITEM_KEYS) {
                    for (Object item : sent.getJSONArray(key) == null ? new JSONArray() : sent.getJSONArray(key)) {
                        data.getJSONObject(key).put(((JSONObject) item).getString("uniquecheck"), item);
                    }
                }
                delete(data, sent.getJSONArray("delList"));
            }
            return BackendServer.Response.json("{\"status\":\"0\",\"msg\":\"\"}");
        });
        BackendServer.register(CLOUD + "restore", request -> {
            JSONObject asked = JSON.parseObject(gunzip(request.body));
            JSONObject versions = asked.getJSONObject("versionlist");
            JSONObject data = notes(asked.getString("usr")).get(versions.getString("bookid"));
            if (data == null || !data.containsKey("bookbase")) {
                return gzipped("{\"status\":\"1\",\"msg\":\"no reading data for this book\"}");
            }
            JSONObject res = new JSONObject().fluentPut("bookbase", data.getJSONObject("bookbase")).fluentPut("delList", data.getJSONArray("delList"));
            for (int i = 0; i < ITEM_KEYS.length; i++) {
                String key = ITEM_KEYS[i];
                Map<String, Long> held = new ConcurrentHashMap<String, Long>();
                JSONArray list = versions.getJSONArray(VERSION_KEYS[i]);
                for (Object version : list == null ? new JSONArray() : list) {
                    held.put(((JSONObject) version).getString("uniquecheck"), ((JSONObject) version).getLongValue("marktime"));
                }
                JSONArray items = new JSONArray();
                for (Object item : data.getJSONObject(key).values()) {
                    Long time = held.get(((JSONObject) item).getString("uniquecheck"));
                    if (time == null || time < ((JSONObject) item).getLongValue("marktime")) {
                        items.add(item);
                    }
                }
                res.put(key, items);
            }
            return gzipped(new JSONObject().fluentPut("status", "0").fluentPut("res", res).toString());
        });
        BackendServer.register(CLOUD + "del", request -> {
            JSONObject asked = JSON.parseObject(gunzip(request.body));
            Map<String, JSONObject> books = notes(asked.getString("usr"));
            for (Object one : asked.getJSONArray("delItems")) {
                JSONObject item = (JSONObject) one;
                JSONArray uniques = item.getJSONArray("uniquecheks");
                if (uniques == null || uniques.isEmpty()) {
                    books.remove(item.getString("bookid"));
                } else if (books.containsKey(item.getString("bookid"))) {
                    delete(books.get(item.getString("bookid")), uniques);
                }
            }
            return BackendServer.Response.json("{\"status\":\"0\",\"msg\":\"\"}");
        });
        BackendServer.register(CLOUD + "mynotebook", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject data : notes(request.param("usr", "")).values()) {
                if (data.containsKey("bookbase")) {
                    list.add(new JSONObject(data.getJSONObject("bookbase")).fluentPut("marknum", data.getJSONObject("bookmarks").size())
                            .fluentPut("notenum", data.getJSONObject("booknotes").size())
                            .fluentPut("noteScaleNum", data.getJSONObject("bookScaleNotes").size()));
                }
            }
            return gzipped(new JSONObject().fluentPut("status", "0").fluentPut("res", list).toString());
        });

        // The shelf's backup: uploaded as a file part, its books put on the cloud shelf; offered and handed back for a restore.
        BackendServer.register(StoreEndpoints.APP + "Shelf.Upload", request -> {
            String usr = request.param("usr", "");
            byte[] backup = filePart(request.body);
            SHELF_BACKUPS.put(usr, backup);
            SHELF_TIMES.put(usr, System.currentTimeMillis());
            for (Object one : JSON.parseArray(shelfText(gunzip(backup)))) {
                JSONObject bean = (JSONObject) one;
                JSONArray holders = bean.containsKey("folder") ? bean.getJSONArray("folder") : new JSONArray().fluentAdd(bean.getJSONObject("book"));
                for (Object holder : holders) {
                    JSONObject book = (JSONObject) holder;
                    JSONObject item = StoreEndpoints.book(book.getString("mBookId"));
                    if (item != null) {
                        putBook(usr, item.getIntValue("id"), new File(book.getString("mBookPath")).getName(), item.getString("author"), 0, System.currentTimeMillis());
                    }
                }
            }
            return BackendServer.Response.json("{\"code\":0,\"msg\":\"\"}");
        });
        BackendServer.register(StoreEndpoints.APP + "Shelf.Download", request -> {
            String usr = request.param("usr", "");
            if (!SHELF_BACKUPS.containsKey(usr)) {
                return BackendServer.Response.json("{\"code\":20711,\"msg\":\"no backup\"}");
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(SHELF_TIMES.get(usr)));
            return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "云端有" + time + "备份的书架，是否恢复？")
                    .fluentPut("body", StoreEndpoints.base() + CLOUD + "shelfbackup?usr=" + java.net.URLEncoder.encode(usr, "UTF-8")).toString());
        });
        BackendServer.register(CLOUD + "shelfbackup", request -> new BackendServer.Response(200, "application/octet-stream",
                SHELF_BACKUPS.getOrDefault(request.param("usr", ""), new byte[0])));
    }

    /** Puts a book on usr's cloud shelf, or updates it, stamped with the time given. */
    public static synchronized void putBook(String usr, int bookId, String name, String author, int type, long time) {
        if (!SHELVES.containsKey(usr)) {
            SHELVES.put(usr, new ConcurrentHashMap<Integer, String>());
            TIMES.put(usr, new ConcurrentHashMap<Integer, Long>());
        }
        // The list's time has whole seconds, so the stored one is cut to them too.
        TIMES.get(usr).put(bookId, time / 1000 * 1000);
        SHELVES.get(usr).put(bookId, "{\"bookid\":" + bookId + ",\"name\":\"" + quote(name) + "\",\"author\":\""
                + quote(author) + "\",\"type\":" + type + ",\"ctime\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) + "\"}");
    }

    /** An audio album that usr bought, as the album list gives it; time in seconds. */
    public static void putAlbum(String usr, int id, String name, String author, int type, long time) {
        listOf(ALBUMS, usr).put(String.valueOf(id), new JSONObject().fluentPut("id", id).fluentPut("name", name)
                .fluentPut("author", author).fluentPut("type", type).fluentPut("assetsTime", time));
    }

    /** A book that usr reserved before its sale, at the time given ("yyyy-MM-dd HH:mm:ss"). */
    public static void reserve(String usr, String id, String name, String author, String time, boolean onSale) {
        listOf(RESERVED, usr).put(id, new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("author", author)
                .fluentPut("createTime", time).fluentPut("isShelf", onSale)
                .fluentPut("buyUrl", StoreEndpoints.base() + StoreEndpoints.APP + "Book.Detail&bid=" + id)
                .fluentPut("bookUrl", StoreEndpoints.base() + StoreEndpoints.APP + "Book.Detail&bid=" + id));
    }

    /** A handwritten notebook of usr, kept for the book of that ISBN. */
    public static void putNotebook(String usr, String isbn, String bookName, String name, byte[] file, long time) {
        NOTEBOOK_FILES.put(isbn, file);
        listOf(NOTEBOOKS, usr).put(isbn, new JSONObject().fluentPut("bookId", isbn).fluentPut("bookName", bookName)
                .fluentPut("name", name).fluentPut("fileSize", file.length).fluentPut("updateTime", time).fluentPut("version", 1));
    }

    /** Whether the book of this id is on usr's cloud shelf. */
    private static boolean owns(String usr, String id) {
        return SHELVES.containsKey(usr) && id.matches("\\d+") && SHELVES.get(usr).containsKey(Integer.valueOf(id));
    }

    /** The reading data kept for usr's book of this unique check, as the backups left it; null when none. */
    public static JSONObject readingData(String usr, String unique) {
        return notes(usr).get(unique);
    }

    /** Every user's reading data of the book of that name, as their backups left it: user -> data. */
    static Map<String, JSONObject> readingDataNamed(String name) {
        Map<String, JSONObject> all = new ConcurrentHashMap<String, JSONObject>();
        for (Map.Entry<String, Map<String, JSONObject>> user : NOTES.entrySet()) {
            for (JSONObject data : user.getValue().values()) {
                if (data.containsKey("bookbase") && name.equals(data.getJSONObject("bookbase").getString("name"))) {
                    all.put(user.getKey(), data);
                }
            }
        }
        return all;
    }

    private static Map<String, JSONObject> listOf(Map<String, Map<String, JSONObject>> lists, String usr) {
        return lists.computeIfAbsent(usr, key -> new ConcurrentHashMap<String, JSONObject>());
    }

    private static Map<String, JSONObject> notes(String usr) {
        return listOf(NOTES, usr == null ? "" : usr);
    }

    /** Deletes the items of these unique checks from the book's data, and keeps them for the other installs. */
    private static void delete(JSONObject data, JSONArray uniques) {
        for (Object unique : uniques == null ? new JSONArray() : uniques) {
            for (String key : ITEM_KEYS) {
                data.getJSONObject(key).remove(unique);
            }
            if (!data.getJSONArray("delList").contains(unique)) {
                data.getJSONArray("delList").add(unique);
            }
        }
    }

    /** The shelf backup's text: the app turns each character with the key 0x5A, as it reads it back. */
    private static String shelfText(String sent) {
        char[] chars = sent.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ 0x5A);
        }
        return new String(chars);
    }

    /** The bytes of the multipart body's file part. */
    private static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        return text.substring(start, text.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** {"status":"0","res":res} when res is given, as the cloud's plain replies are. */
    private static BackendServer.Response status(Object res) {
        return BackendServer.Response.json(new JSONObject().fluentPut("status", "0").fluentPut("msg", "").fluentPut("res", res).toString());
    }

    private static BackendServer.Response reply(Object body) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "").fluentPut("body", body).toString());
    }

    private static BackendServer.Response gzipped(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        zip.write(BackendServer.utf8(json));
        zip.close();
        return new BackendServer.Response(200, "application/octet-stream", bytes.toByteArray());
    }

    private static String gunzip(byte[] data) throws IOException {
        GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = zip.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The books on usr's cloud shelf: bookid -> the book's entry of the list, as JSON. */
    static Map<Integer, String> shelf(String usr) {
        return SHELVES.getOrDefault(usr, new ConcurrentHashMap<Integer, String>());
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
