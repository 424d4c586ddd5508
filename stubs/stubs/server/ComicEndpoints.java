// Part of the backend stand-in: the store's comics, their chapters, fees, downloads and bullet comments.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the backend stand-in: the comics of the store's catalog (items of kind "comic", each
 * chapter with its price, 0 for free, and its number of pages), in the plain form that the comic
 * decoder's stand-in (JNI/runtime/cartcore) reads: a chapter's header is the JSON of its pages, a
 * page is a PNG image drawn here (a solid colour with its chapter and page number), a downloaded
 * chapter is a zip of the header and its pages. The fee route answers a chapter that the user owns
 * (free, or bought: the store's paid record, FeeEndpoints', which only a test's own call sets) with
 * its header's address, whose pages' addresses name the user, and another with its order; the pages
 * and files of a chapter that the user doesn't own are refused.
 * Chapter lists, the batch download page and each comic's bullet comments (kept per comic, chapter
 * and page for as long as the server runs) come from here too.
 */
class ComicEndpoints {

    static final String KIND = "comic";
    /** The pages' size; below 2000 pixels high, so that they are pages and not a long strip. */
    static final int PAGE_WIDTH = 600;
    static final int PAGE_HEIGHT = 800;
    /** The version of every chapter list. */
    static final int LIST_VERSION = 1;
    private static final Color[] COLOURS = {new Color(0xE57373), new Color(0x64B5F6), new Color(0x81C784), new Color(0xFFB74D)};

    /** "comic:chapter:page" -> the bullet comments published on that page */
    private static final Map<String, List<JSONObject>> DANMU = new ConcurrentHashMap<String, List<JSONObject>>();

    static void register() {
        // The fee route is the whole store's (books and comics); comics are answered here.
        BackendServer.register("/zybook3/app/fee.php", request -> {
            JSONObject comic = comic(request.param("bid", ""));
            return comic == null ? FeeEndpoints.fee(request) : fee(comic, request);
        });
        BackendServer.register("/cartoon/head", request -> {
            JSONObject chapter = ownedChapter(request);
            return chapter == null ? refused() : BackendServer.Response.json(head(comic(request.param("bid", "")), chapter,
                    request.param("usr", "")).toJSONString());
        });
        BackendServer.register("/cartoon/page", request -> {
            JSONObject chapter = ownedChapter(request);
            int page = Integer.parseInt(request.param("pg", "0"));
            if (chapter == null || page < 1 || page > chapter.getIntValue("pages")) {
                return refused();
            }
            return new BackendServer.Response(200, "image/png", page(chapter, page));
        });
        BackendServer.register("/cartoon/chapter", request -> {
            JSONObject chapter = ownedChapter(request);
            if (chapter == null) {
                return refused();
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(file)) {
                zip.putNextEntry(new ZipEntry("head.json"));
                zip.write(BackendServer.utf8(head(comic(request.param("bid", "")), chapter, request.param("usr", "")).toJSONString()));
                for (int page = 1; page <= chapter.getIntValue("pages"); page++) {
                    zip.putNextEntry(new ZipEntry(String.valueOf(page)));
                    zip.write(page(chapter, page));
                }
            }
            return new BackendServer.Response(200, "application/zip", file.toByteArray());
        });
        BackendServer.register(StoreEndpoints.APP + "Cartoon.ChapListUpdate", request -> {
            JSONObject comic = comic(request.param("bid", ""));
            if (comic == null) {
                return missing();
            }
            // A list of another version is sent whole; else the chapters from sid on.
            int from = Integer.parseInt(request.param("vs", "0")) == LIST_VERSION ? Integer.parseInt(request.param("sid", "1")) : 1;
            JSONArray chapters = comic.getJSONArray("chapters");
            JSONArray list = new JSONArray();
            JSONArray free = new JSONArray();
            for (int id = from; id <= chapters.size(); id++) {
                JSONObject chapter = chapters.getJSONObject(id - 1);
                list.add(new JSONObject().fluentPut("id", id).fluentPut("chapterName", chapter.getString("name"))
                        .fluentPut("size", chapter.getIntValue("pages") * PAGE_WIDTH * PAGE_HEIGHT / 50));
                if (chapter.getIntValue("price") == 0) {
                    free.add(id);
                }
            }
            JSONObject attr = new JSONObject().fluentPut("bookId", comic.getString("id")).fluentPut("bookName", comic.getString("name"))
                    .fluentPut("totalcp", chapters.size()).fluentPut("author", comic.getString("author"))
                    .fluentPut("cs", "N").fluentPut("version", LIST_VERSION);
            return BackendServer.Response.json(new JSONObject().fluentPut("attr", attr).fluentPut("freecp", free)
                    .fluentPut("chapters", list).toJSONString());
        });
        BackendServer.register(StoreEndpoints.APP + "Cartoon.Asset", request -> {
            JSONObject comic = comic(request.param("bookIds", ""));
            JSONArray chapters = new JSONArray();
            for (int id = Integer.parseInt(request.param("sid", "1")); comic != null && id <= Integer.parseInt(request.param("eid", "0"))
                    && id <= comic.getJSONArray("chapters").size(); id++) {
                chapters.add(new JSONObject().fluentPut("cId", id).fluentPut("asset", FeeEndpoints.owns(request.param("usr", ""), comic, id)));
            }
            JSONObject book = new JSONObject().fluentPut("asset", false).fluentPut("chapterAssetList", chapters);
            return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("res",
                    new JSONObject().fluentPut("bookAssetList", new JSONArray().fluentAdd(book))).toJSONString());
        });
        BackendServer.register(StoreEndpoints.APP + "Cartoon.Batch", request -> {
            JSONObject comic = comic(request.param("bid", ""));
            if (comic == null) {
                return StoreEndpoints.html(404, "No such comic", "");
            }
            JSONArray batch = new JSONArray();
            StringBuilder body = new StringBuilder("<ul>");
            for (String id : request.param("chapters", "").split(",")) {
                JSONObject chapter = id.matches("\\d+") ? chapter(comic, Integer.parseInt(id)) : null;
                if (chapter != null) {
                    boolean free = chapter.getIntValue("price") == 0;
                    boolean owned = FeeEndpoints.owns(request.param("usr", ""), comic, Integer.parseInt(id));
                    body.append("<li>").append(StoreEndpoints.escape(chapter.getString("name"))).append(" · ")
                            .append(free ? "free" : chapter.getIntValue("price") + (owned ? " coins, bought" : " coins, not bought")).append("</li>");
                    if (owned) {
                        batch.add(new JSONObject().fluentPut("id", Integer.parseInt(id)).fluentPut("downloadURL", headUrl(comic, Integer.parseInt(id))));
                    }
                }
            }
            body.append("</ul>");
            if (!batch.isEmpty()) {
                JSONObject data = order(comic, batch.getJSONObject(0).getIntValue("id")).getJSONObject("Data")
                        .fluentPut("batchData", new JSONObject().fluentPut("batchChapters", batch));
                body.append(StoreEndpoints.button(new JSONObject().fluentPut("Action", "download").fluentPut("Data", data), "Download"));
            }
            return StoreEndpoints.html(200, comic.getString("name"), body.toString());
        });
        BackendServer.register(StoreEndpoints.APP + "Cartoon.DanmuCount", request -> {
            String bookId = request.param("bookId", "");
            JSONObject counts = new JSONObject();
            for (Map.Entry<String, List<JSONObject>> page : DANMU.entrySet()) {
                String[] key = page.getKey().split(":");
                if (key[0].equals(bookId)) {
                    counts.computeIfAbsent(key[1], chapter -> new JSONObject());
                    counts.getJSONObject(key[1]).put(key[2], page.getValue().size());
                }
            }
            return reply(new JSONObject().fluentPut("chapter_counts", counts));
        });
        BackendServer.register(StoreEndpoints.APP + "Cartoon.Danmu", request -> reply(new JSONObject().fluentPut("data", DANMU.getOrDefault(
                request.param("bookId", "") + ":" + request.param("chapterId", "") + ":" + request.param("page", ""), new ArrayList<JSONObject>()))));
        BackendServer.register(StoreEndpoints.APP + "Cartoon.DanmuPublish", request -> {
            AccountEndpoints.User user = AccountEndpoints.userNamed(request.param("usr", ""));
            if (user == null) {
                return BackendServer.Response.json("{\"code\":50000,\"msg\":\"请先登录\"}");
            }
            List<JSONObject> page = danmu(request.param("bookId", ""), request.param("chapterId", ""), request.param("bookPage", ""));
            JSONObject danmu = new JSONObject().fluentPut("bulletId", String.valueOf(System.nanoTime()))
                    .fluentPut("bookId", request.param("bookId", "")).fluentPut("chapterId", request.param("chapterId", ""))
                    .fluentPut("bookPage", request.param("bookPage", "")).fluentPut("userNick", user.nick).fluentPut("avatar", user.avatar)
                    .fluentPut("content", request.param("content", "")).fluentPut("arc", page.size() % 6).fluentPut("type", 0);
            page.add(danmu);
            return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "Success")
                    .fluentPut("body", new JSONObject().fluentPut("bulletData", danmu)).toJSONString());
        });
    }

    /** The store's order of a comic: read from its first chapter. */
    static JSONObject order(JSONObject comic) {
        return order(comic, 1);
    }

    static JSONObject order(JSONObject comic, int chapter) {
        int id = comic.getIntValue("id");
        JSONObject download = new JSONObject().fluentPut("Type", 2).fluentPut("FileName", comic.getString("name"))
                .fluentPut("FileId", id).fluentPut("ChapterId", chapter).fluentPut("DownloadUrl", headUrl(comic, chapter));
        JSONObject data = new JSONObject().fluentPut("DownloadInfo", download).fluentPut("Charging", new JSONObject().fluentPut("Price", "0"))
                .fluentPut("bookCatalog", new JSONObject().fluentPut("type", 2).fluentPut("bookId", id));
        return new JSONObject().fluentPut("Action", "download").fluentPut("Data", data);
    }

    /** A chapter's fee: one that the user owns downloads its header; another answers its order, unpaid. */
    private static BackendServer.Response fee(JSONObject comic, BackendServer.Request request) throws java.io.IOException {
        int id = Integer.parseInt(request.param("cp", "1"));
        JSONObject chapter = chapter(comic, id);
        if (chapter == null) {
            return missing();
        }
        int price = chapter.getIntValue("price");
        String usr = request.param("usr", "");
        boolean owned = FeeEndpoints.owns(usr, comic, id);
        JSONObject charging = new JSONObject().fluentPut("FeeType", owned ? -1 : 2).fluentPut("Price", price / 100.0)
                .fluentPut("DiscountInfo", "").fluentPut("OrderUrl", price == 0 ? "" : StoreEndpoints.base() + FeeEndpoints.APP
                        + "order.php?bid=" + comic.getIntValue("id") + "&cp=" + id + "&usr=" + java.net.URLEncoder.encode(usr, "UTF-8"));
        JSONObject download = new JSONObject().fluentPut("FileId", comic.getIntValue("id")).fluentPut("BookName", comic.getString("name"))
                .fluentPut("ChapterId", id).fluentPut("ChapterName", chapter.getString("name")).fluentPut("FeeUnit", 20)
                .fluentPut("DownloadUrl", owned ? headUrl(comic, id) : "");
        JSONObject data = new JSONObject().fluentPut("Charging", charging).fluentPut("DownloadInfo", download)
                .fluentPut("bookCatalog", new JSONObject().fluentPut("bookType", 0).fluentPut("bookId", comic.getIntValue("id")));
        return BackendServer.Response.json(new JSONObject().fluentPut("Data", data).toJSONString());
    }

    /** A chapter's header for the user, the pages as the decoder's stand-in and the reader read them. */
    private static JSONObject head(JSONObject comic, JSONObject chapter, String usr) throws java.io.IOException {
        int id = comic.getJSONArray("chapters").indexOf(chapter) + 1;
        String base = StoreEndpoints.base() + "/cartoon/";
        String query = "?bid=" + comic.getIntValue("id") + "&cp=" + id + "&usr=" + java.net.URLEncoder.encode(usr, "UTF-8");
        JSONArray pages = new JSONArray();
        for (int page = 1; page <= chapter.getIntValue("pages"); page++) {
            pages.add(new JSONObject().fluentPut("index", page).fluentPut("type", "png").fluentPut("url", base + "page" + query + "&pg=" + page)
                    .fluentPut("width", PAGE_WIDTH).fluentPut("height", PAGE_HEIGHT).fluentPut("size", page(chapter, page).length));
        }
        return new JSONObject().fluentPut("bookID", comic.getString("id")).fluentPut("bookName", comic.getString("name"))
                .fluentPut("chapID", id).fluentPut("chapName", chapter.getString("name")).fluentPut("epubURL", base + "chapter" + query)
                .fluentPut("readType", 0).fluentPut("openType", 0).fluentPut("pageList", pages);
    }

    /** A page's image: a solid colour, the chapter's name and the page's number. */
    private static byte[] page(JSONObject chapter, int page) throws java.io.IOException {
        BufferedImage image = new BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(COLOURS[(page - 1) % COLOURS.length]);
        canvas.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
        canvas.setColor(Color.WHITE);
        canvas.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        canvas.drawString(chapter.getString("name"), 40, 120);
        canvas.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 300));
        canvas.drawString(String.valueOf(page), PAGE_WIDTH / 2 - 90 * String.valueOf(page).length(), PAGE_HEIGHT / 2 + 110);
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String headUrl(JSONObject comic, int chapter) {
        return StoreEndpoints.base() + "/cartoon/head?bid=" + comic.getIntValue("id") + "&cp=" + chapter;
    }

    static JSONObject comic(String id) {
        JSONObject item = StoreEndpoints.book(id);
        return item != null && KIND.equals(item.getString("kind")) ? item : null;
    }

    private static JSONObject chapter(JSONObject comic, int id) {
        JSONArray chapters = comic.getJSONArray("chapters");
        return id >= 1 && id <= chapters.size() ? chapters.getJSONObject(id - 1) : null;
    }

    /** The chapter that the request names, when its user owns it (free or bought); else null. */
    private static JSONObject ownedChapter(BackendServer.Request request) {
        JSONObject comic = comic(request.param("bid", ""));
        JSONObject chapter = comic == null || !request.param("cp", "").matches("\\d+") ? null : chapter(comic, Integer.parseInt(request.param("cp", "")));
        return chapter != null && FeeEndpoints.owns(request.param("usr", ""), comic, Integer.parseInt(request.param("cp", ""))) ? chapter : null;
    }

    private static List<JSONObject> danmu(String comic, String chapter, String page) {
        return DANMU.computeIfAbsent(comic + ":" + chapter + ":" + page, key -> new CopyOnWriteArrayList<JSONObject>());
    }

    private static BackendServer.Response refused() {
        return BackendServer.Response.refused("not bought");
    }

    private static BackendServer.Response missing() {
        return new BackendServer.Response(404, "application/json; charset=utf-8", BackendServer.utf8("{\"code\":404,\"msg\":\"no such comic\"}"));
    }

    private static BackendServer.Response reply(JSONObject body) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "").fluentPut("body", body).toJSONString());
    }
}
