// Part of the backend stand-in: the audio books (albums) of the catalog, their chapters' lists, fees and sound, and the books' audio editions.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the audio books. The albums are the "albums" of the store's catalog
 * (catalog.json): id, type (26), name, author, player (the reader's voice), the book whose audio
 * edition the album is, and chapters, each with an id, a name, a price (0 = free), its length in
 * seconds and the pitch of its sound. A chapter's sound is made here, a WAV file of a plain tone of
 * that length; a chapter with "sound": false has none, so its address answers 404. The routes
 * compute the chapter list (Voice.ChapterList), the album's info (Voice.AlbumInfo), what a user may
 * play (Voice.BatchFee: free, bought, or the order page of a priced chapter), the chapters a user
 * owns (Voice.Asset), a book's audio edition (Book.Relation) and the order page. Nothing here takes
 * a payment: a chapter counts as bought only after a test's own call of {@link #markPaid}.
 */
public class AudioEndpoints {

    static final String APP = StoreEndpoints.APP;
    static final int SAMPLE_RATE = 2000;

    private static final JSONArray ALBUMS = catalog().getJSONArray("albums");
    /** usr -> "album_chapter" of the chapters the user bought */
    private static final Map<String, Set<String>> PAID = new ConcurrentHashMap<String, Set<String>>();

    static void register() {
        BackendServer.register(APP + "Voice.ChapterList", request -> {
            JSONObject album = album(request.param("id", ""));
            if (album == null) {
                return error(404, "no such album");
            }
            JSONArray chapters = album.getJSONArray("chapters");
            int size = Integer.parseInt(request.param("pageSize", "-1"));
            int from = size < 0 ? 0 : (Integer.parseInt(request.param("page", "1")) - 1) * size;
            int to = size < 0 ? chapters.size() : Math.min(chapters.size(), from + size);
            JSONArray list = new JSONArray();
            for (int i = from; i < to; i++) {
                JSONObject chapter = chapters.getJSONObject(i);
                list.add(new JSONObject().fluentPut("albumId", album.getIntValue("id")).fluentPut("albumName", album.getString("name"))
                        .fluentPut("id", chapter.getIntValue("id")).fluentPut("name", chapter.getString("name"))
                        .fluentPut("type", album.getIntValue("type")).fluentPut("duration", chapter.getIntValue("seconds") * 1000)
                        .fluentPut("size", String.valueOf(44 + chapter.getIntValue("seconds") * SAMPLE_RATE))
                        .fluentPut("isFree", chapter.getIntValue("price") == 0 ? 1 : 0)
                        .fluentPut("nextId", i + 1 < chapters.size() ? chapters.getJSONObject(i + 1).getIntValue("id") : 0));
            }
            return reply(new JSONObject().fluentPut("detail", new JSONObject().fluentPut("programList", list)));
        });
        BackendServer.register(APP + "Voice.AlbumInfo", request -> {
            JSONObject album = album(request.param("id", ""));
            if (album == null) {
                return error(404, "no such album");
            }
            JSONObject info = new JSONObject().fluentPut("id", album.getIntValue("id")).fluentPut("name", album.getString("name"))
                    .fluentPut("type", album.getString("type")).fluentPut("author", album.getString("author"))
                    .fluentPut("player", album.getString("player")).fluentPut("cover", "").fluentPut("smallCover", "")
                    .fluentPut("totalPrograms", String.valueOf(album.getJSONArray("chapters").size()));
            return reply(new JSONObject().fluentPut("playInfo", new JSONObject().fluentPut("commonInfo", info)));
        });
        BackendServer.register(APP + "Voice.BatchFee", request -> {
            JSONObject album = album(request.param("id", request.param("albumId", request.param("bookId", ""))));
            String ids = request.param("chapterId", request.param("programId", ""));
            if (album == null || ids.isEmpty()) {
                return error(404, "no such album or chapter");
            }
            String usr = request.param("usr", "");
            int status = 4;
            JSONObject first = null;
            for (String id : ids.split(",")) {
                JSONObject chapter = chapter(album, id);
                if (chapter == null) {
                    return error(404, "no such chapter");
                }
                first = first == null ? chapter : first;
                if (chapter.getIntValue("price") != 0) {
                    status = paid(usr, album, chapter) ? (status == 3 ? 3 : 1) : 3;
                }
            }
            JSONObject body = new JSONObject().fluentPut("status", status).fluentPut("isPreview", "N");
            if (status == 3) {
                body.put("orderInfo", new JSONObject().fluentPut("url", StoreEndpoints.base() + "/voice/order?album="
                        + album.getIntValue("id") + "&chapter=" + ids));
            } else {
                body.put("downloadInfo", new JSONObject().fluentPut("url", sound(album, first, usr)).fluentPut("type", "3").fluentPut("quality", 0)
                        .fluentPut("token", Base64.getEncoder().encodeToString((album.getIntValue("id") + ":" + ids + ":" + usr).getBytes("UTF-8"))));
            }
            return reply(body);
        });
        BackendServer.register(APP + "Voice.Asset", request -> {
            JSONObject album = album(request.param("id", ""));
            JSONArray owned = new JSONArray();
            for (Object chapter : album == null ? new JSONArray() : album.getJSONArray("chapters")) {
                if (((JSONObject) chapter).getIntValue("price") != 0 && paid(request.param("usr", ""), album, (JSONObject) chapter)) {
                    owned.add(((JSONObject) chapter).getIntValue("id"));
                }
            }
            return reply(new JSONObject().fluentPut("assetList", owned));
        });
        BackendServer.register("/voice/audio", request -> {
            JSONObject album = album(request.param("album", ""));
            JSONObject chapter = album == null ? null : chapter(album, request.param("chapter", ""));
            if (chapter == null || !chapter.getBooleanValue("sound") && chapter.containsKey("sound")
                    || chapter.getIntValue("price") != 0 && !paid(request.param("usr", ""), album, chapter)) {
                return new BackendServer.Response(404, "text/plain", BackendServer.utf8("no sound"));
            }
            return new BackendServer.Response(200, "audio/wav", wav(chapter.getIntValue("seconds"), chapter.getIntValue("hz")));
        });
        BackendServer.register("/voice/order", request -> {
            JSONObject album = album(request.param("album", ""));
            JSONObject chapter = album == null ? null : chapter(album, request.param("chapter", ""));
            if (chapter == null) {
                return StoreEndpoints.html(404, "No such chapter", "");
            }
            return StoreEndpoints.html(200, "Order", "<p>" + StoreEndpoints.escape(album.getString("name")) + " · "
                    + StoreEndpoints.escape(chapter.getString("name")) + "</p><p>" + chapter.getIntValue("price") + " coins</p><p>Balance: 0 coins</p>");
        });
        BackendServer.register(APP + "Book.Relation", request -> {
            JSONObject relation = new JSONObject();
            for (Object album : ALBUMS) {
                if (request.param("bid", "").equals(((JSONObject) album).getString("book"))) {
                    relation.fluentPut("relationPzBookId", ((JSONObject) album).getIntValue("id")).fluentPut("relationType", 1);
                }
            }
            return reply(relation);
        });
    }

    /** A test's own call: usr has bought this chapter of the album. */
    public static void markPaid(String usr, int albumId, int chapterId) {
        PAID.computeIfAbsent(usr, key -> ConcurrentHashMap.newKeySet()).add(albumId + "_" + chapterId);
    }

    private static boolean paid(String usr, JSONObject album, JSONObject chapter) {
        Set<String> paid = PAID.get(usr);
        return paid != null && paid.contains(album.getIntValue("id") + "_" + chapter.getIntValue("id"));
    }

    /** The address of a chapter's sound for usr. */
    private static String sound(JSONObject album, JSONObject chapter, String usr) {
        return StoreEndpoints.base() + "/voice/audio?album=" + album.getIntValue("id") + "&chapter=" + chapter.getIntValue("id") + "&usr=" + usr;
    }

    static JSONObject album(String id) {
        for (Object album : ALBUMS) {
            if (id.equals(((JSONObject) album).getString("id"))) {
                return (JSONObject) album;
            }
        }
        return null;
    }

    private static JSONObject chapter(JSONObject album, String id) {
        for (Object chapter : album.getJSONArray("chapters")) {
            if (id.equals(((JSONObject) chapter).getString("id"))) {
                return (JSONObject) chapter;
            }
        }
        return null;
    }

    /** A WAV file (2 kHz, 8-bit mono PCM) of a tone of that pitch and length. */
    static byte[] wav(int seconds, int hz) {
        int samples = seconds * SAMPLE_RATE;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        int32(out, 36 + samples);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        int32(out, 16);
        int32(out, 1 | 1 << 16);
        int32(out, SAMPLE_RATE);
        int32(out, SAMPLE_RATE);
        int32(out, 1 | 8 << 16);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        int32(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> 8 * i & 0xFF);
        }
    }

    private static BackendServer.Response reply(JSONObject body) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "").fluentPut("body", body).toJSONString());
    }

    private static BackendServer.Response error(int code, String msg) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", code).fluentPut("msg", msg).toJSONString());
    }

    private static JSONObject catalog() {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(new File(StoreEndpoints.CATALOG_FILE).toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("the store's catalog " + StoreEndpoints.CATALOG_FILE, e);
        }
    }
}
