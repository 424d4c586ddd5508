// Part of the backend stand-in: the store's fees and order pages, and its online books chapter by chapter. Nothing here is ever paid.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: what the store's catalog (StoreEndpoints) sells and how a book is
 * read online. fee.php with a chapter ("cp", from 1) tells the reader whether the user may have
 * it (FeeType -1) or must order it (2, with its OrderUrl); fee.php without one, and order.php,
 * are the order pages of a whole book or a chapter: its price, and a button for each way to pay,
 * each an "order" command (FeeType 1) for the app's pay channels, which all stand in unpaid.
 * Billing is not rebuilt: no route confirms a payment. Only a test's own call to
 * {@link #markPaid} records an order as paid; then the order page holds the order as bought
 * (FeeType -1), the chapter and the whole book are served; unbought, chapter.php refuses with an
 * error status (403), so that the app's download fails. An online book is its header
 * (header.php: a JSON line with its id, name, author and chapter names) followed by its chapters
 * (chapter.php: a JSON line with the chapter's index from 0, name and text), the format the
 * engine stand-in reads.
 */
public class FeeEndpoints {

    static final String APP = "/zybook3/app/";
    /** The pay channels that the order page offers, with what each channel's order carries. */
    private static final String[] CHANNELS = {"alipay", "weixin", "qqwallet", "payeco", "mm"};
    /** usr -> what the user bought: "bookId" for a whole book, "bookId:cp" for a chapter */
    private static final Map<String, Set<String>> PAID = new ConcurrentHashMap<String, Set<String>>();
    /** package -> the app's package file, built once a run */
    private static final Map<String, byte[]> APKS = new ConcurrentHashMap<String, byte[]>();

    static void register() {
        BackendServer.register(APP + "order.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            return book == null ? StoreEndpoints.html(404, "No such book", "")
                    : orderPage(request.param("usr", ""), book, Integer.parseInt(request.param("cp", "0")));
        });
        BackendServer.register(APP + "header.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            return book == null ? StoreEndpoints.html(404, "No such book", "") : line(header(book));
        });
        BackendServer.register(APP + "epubheader.php", request -> serial(request.param("bid", ""), book -> head(book)));
        BackendServer.register(APP + "chaplist.php", request -> serial(request.param("bid", ""), book -> utf8(chapList(book))));
        BackendServer.register(APP + "epubres.php", request -> serial(request.param("bookId", ""), book -> resources()));
        BackendServer.register(APP + "epubzip.php", request -> serial(request.param("bid", ""), book -> zip(book.getString("name") + ".zyepub", head(book),
                book.getIntValue("id") + ".catalog", utf8(chapList(book)), book.getIntValue("id") + "_0.res", resources())));
        BackendServer.register(APP + "drm.php?Act=chapToken", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bookId", ""));
            String usr = request.param("usrName", request.param("usr", ""));
            int cp = Integer.parseInt(request.param("chapterId", "0"));
            if (book == null || cp < 1 || cp > book.getJSONArray("chapters").size() || !owns(usr, book, cp)) {
                return BackendServer.Response.json("{\"code\":20708,\"status\":2,\"msg\":\"the chapter is not bought\",\"body\":{}}");
            }
            return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "")
                    .fluentPut("body", new JSONObject().fluentPut(String.valueOf(cp), token(book, cp, usr))).toJSONString());
        });
        BackendServer.register(APP + "drm.php?Act=packToken", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bookId", ""));
            String usr = request.param("usrName", request.param("usr", ""));
            JSONObject tokens = new JSONObject();
            for (String chapter : request.param("chapterIds", "").split(",")) {
                int cp = Integer.parseInt(chapter.trim());
                if (book != null && cp >= 1 && cp <= book.getJSONArray("chapters").size() && owns(usr, book, cp)) {
                    tokens.put(book.getIntValue("id") + "_" + cp, token(book, cp, usr));
                }
            }
            return BackendServer.Response.json(new JSONObject().fluentPut("code", tokens.isEmpty() ? 20708 : 0).fluentPut("body", tokens).toJSONString());
        });
        // A pack of chapters: packfee.php tells whether the user may have chapters 1 to end (status
        // -1) or not (1: some are priced and not bought; nothing is sold here); pack.php serves them, for
        // an online book a zip of its chapter files (bookId_chapter.cap, and "end" when the book's
        // last chapter is in), for a serial EPUB the chapters' addresses from startChapID on.
        BackendServer.register(APP + "packfee.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            int end = book == null ? 0 : Math.min(book.getJSONArray("chapters").size(), Integer.parseInt(request.param("end", "0")));
            boolean owned = book != null;
            for (int cp = 1; cp <= end; cp++) {
                owned &= owns(request.param("usr", ""), book, cp);
            }
            JSONObject data = new JSONObject().fluentPut("Charging", new JSONObject().fluentPut("status", owned ? -1 : 1));
            if (owned && book.getBooleanValue("serial")) {
                data.put("DownLoadInfo", packOrder(book).getJSONObject("Data"));
            }
            return BackendServer.Response.json(new JSONObject().fluentPut("Result", "chapPackDownload").fluentPut("Data", data).toJSONString());
        });
        BackendServer.register(APP + "pack.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bookId", ""));
            if (book == null) {
                return StoreEndpoints.html(404, "No such book", "");
            }
            JSONArray chapters = book.getJSONArray("chapters");
            int start = Integer.parseInt(request.param("startChapID", "1"));
            int end = Math.min(chapters.size(), Integer.parseInt(request.param("endChapID", String.valueOf(chapters.size()))));
            java.util.List<Object> entries = new java.util.ArrayList<Object>();
            JSONArray list = new JSONArray();
            for (int cp = start; cp <= end && owns(request.param("usr", ""), book, cp); cp++) {
                entries.add(book.getIntValue("id") + "_" + cp + ".cap");
                entries.add(utf8(chapter(book, cp).toJSONString() + "\n"));
                list.add(new JSONObject().fluentPut("chapterId", cp).fluentPut("url", chapterUrl(book.getIntValue("id"), cp)));
            }
            if (book.getBooleanValue("serial")) {
                return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("downloadInfos", new JSONObject()
                        .fluentPut("bookId", book.getIntValue("id")).fluentPut("end", true).fluentPut("chapDownInfoList", list)).toJSONString());
            }
            if (end == chapters.size()) {
                entries.add("end");
                entries.add(new byte[0]);
            }
            return new BackendServer.Response(200, "application/zip", zip(entries.toArray()));
        });
        // The store's apps (the catalog's "apps"): /apk serves each one's package, built by aapt
        // from its manifest; the app market page (MineEndpoints) offers them with apps().
        BackendServer.register("/apk", request -> {
            for (Object app : StoreEndpoints.catalog("apps")) {
                if (request.param("id", "").equals(((JSONObject) app).getString("id"))) {
                    return new BackendServer.Response(200, "application/vnd.android.package-archive", apk((JSONObject) app));
                }
            }
            return StoreEndpoints.html(404, "No such app", "");
        });
        BackendServer.register(APP + "chapter.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            int cp = Integer.parseInt(request.param("cp", "0"));
            if (book == null || cp < 1 || cp > book.getJSONArray("chapters").size()) {
                return StoreEndpoints.html(404, "No such chapter", "");
            }
            if (!owns(request.param("usr", ""), book, cp)) {
                return BackendServer.Response.refused("the chapter is not bought");
            }
            JSONObject chapter = book.getJSONArray("chapters").getJSONObject(cp - 1);
            if (book.getBooleanValue("serial")) {
                return new BackendServer.Response(200, "application/epub+zip", epub("<?xml version=\"1.0\"?><package version=\"2.0\"><manifest>"
                        + "<item id=\"text\" href=\"chapter.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"text\"/></spine></package>",
                        "chapter.xhtml", utf8("<html><body><h1>" + StoreEndpoints.escape(chapter.getString("name")) + "</h1><p>"
                                + StoreEndpoints.escape(chapter.getString("text")) + "</p></body></html>")));
            }
            return line(chapter(book, cp));
        });
    }

    /** An online book's header line: its id, name, author and chapter names. */
    static JSONObject header(JSONObject book) {
        JSONArray names = new JSONArray();
        for (Object chapter : book.getJSONArray("chapters")) {
            names.add(((JSONObject) chapter).getString("name"));
        }
        return new JSONObject().fluentPut("bookId", book.getIntValue("id")).fluentPut("name", book.getString("name"))
                .fluentPut("author", book.getString("author")).fluentPut("chapters", names);
    }

    /** A chapter's line (cp from 1): its index from 0, name and text. */
    static JSONObject chapter(JSONObject book, int cp) {
        JSONObject chapter = book.getJSONArray("chapters").getJSONObject(cp - 1);
        return new JSONObject().fluentPut("index", cp - 1).fluentPut("name", chapter.getString("name")).fluentPut("text", chapter.getString("text"));
    }

    /**
     * fee.php for a book: with a chapter, whether the user may have it, else the whole book's order
     * page. The route is registered with the comics' (ComicEndpoints), which hands books here.
     */
    static BackendServer.Response fee(BackendServer.Request request) {
        JSONObject book = StoreEndpoints.book(request.param("bid", ""));
        if (book == null) {
            return StoreEndpoints.html(404, "No such book", "");
        }
        int cp = Integer.parseInt(request.param("cp", "0"));
        if (cp == 0) {
            return orderPage(request.param("usr", ""), book, 0);
        }
        int id = book.getIntValue("id");
        if (book.getBooleanValue("serial")) {
            JSONObject order = chapterOrder(book, cp);
            order.getJSONObject("Data").getJSONObject("Charging").fluentPut("FeeType", owns(request.param("usr", ""), book, cp) ? -1 : 2)
                    .fluentPut("OrderUrl", orderUrl(id, cp));
            return BackendServer.Response.json(order.fluentPut("Result", order.getString("Action")).toJSONString());
        }
        JSONObject charging = new JSONObject().fluentPut("FeeType", owns(request.param("usr", ""), book, cp) ? -1 : 2)
                .fluentPut("Price", String.valueOf(price(book, cp))).fluentPut("OrderUrl", orderUrl(id, cp));
        JSONObject download = new JSONObject().fluentPut("FileId", id).fluentPut("ChapterId", cp)
                .fluentPut("DownloadUrl", chapterUrl(id, cp));
        return BackendServer.Response.json(new JSONObject().fluentPut("Data",
                new JSONObject().fluentPut("Charging", charging).fluentPut("DownloadInfo", download)).toJSONString());
    }

    /** A test's own call: the user has paid for the book's chapter (from 1), or with 0 the whole book. */
    public static void markPaid(String usr, int bookId, int cp) {
        PAID.computeIfAbsent(usr, key -> ConcurrentHashMap.newKeySet()).add(cp == 0 ? String.valueOf(bookId) : bookId + ":" + cp);
    }

    /** The user may have the chapter (from 1), or with 0 the whole book: it is free or bought. */
    static boolean owns(String usr, JSONObject book, int cp) {
        Set<String> paid = PAID.getOrDefault(usr, ConcurrentHashMap.newKeySet());
        int id = book.getIntValue("id");
        return price(book, cp) == 0 || paid.contains(String.valueOf(id)) || (cp > 0 && paid.contains(id + ":" + cp));
    }

    private static int price(JSONObject book, int cp) {
        return cp == 0 ? book.getIntValue("price") : book.getJSONArray("chapters").getJSONObject(cp - 1).getIntValue("price");
    }

    /** The order of a chapter (from 1) read online, as the store's pages and the order page hold it. */
    static JSONObject chapterOrder(JSONObject book, int cp) {
        int id = book.getIntValue("id");
        JSONObject charging = new JSONObject().fluentPut("Price", String.valueOf(price(book, cp)));
        if (price(book, cp) != 0) {
            charging.put("OrderUrl", orderUrl(id, cp));
        }
        boolean serial = book.getBooleanValue("serial");
        JSONObject download = new JSONObject().fluentPut("Type", 2).fluentPut("FileName", book.getString("name") + (serial ? ".epub" : ".ebk3"))
                .fluentPut("FileId", id).fluentPut("ChapterId", cp).fluentPut(serial ? "DownloadURL" : "DownloadUrl", chapterUrl(id, cp));
        JSONObject data = new JSONObject().fluentPut("DownloadInfo", download).fluentPut("Charging", charging);
        if (serial) {
            data.put("bookCatalog", new JSONObject().fluentPut("bookId", id).fluentPut("bookType", 1));
        }
        return new JSONObject().fluentPut("Action", "onlineReader").fluentPut("Data", data);
    }

    /**
     * A serial EPUB ("serial" in the catalog) comes in pieces: its head, an EPUB package whose
     * identifier is the book's id and whose spine names its chapter files (1.epub, ...) beside it;
     * its chapter list; its public resources (a zip whose "version" entry holds their version);
     * all three zipped together for a first download; and its chapters (chapter.php), each an EPUB
     * of its own, which the engine reads with the DRM token (drm.php) that names the user, the book
     * and the chapter.
     */
    private static BackendServer.Response serial(String bid, java.util.function.Function<JSONObject, byte[]> piece) {
        JSONObject book = StoreEndpoints.book(bid);
        return book == null || !book.getBooleanValue("serial") ? StoreEndpoints.html(404, "No such book", "")
                : new BackendServer.Response(200, "application/octet-stream", piece.apply(book));
    }

    /** The store's apps, each with its download (addSoft), as the app market page lists them. */
    static String apps() throws Exception {
        StringBuilder body = new StringBuilder("<ul>");
        for (Object item : StoreEndpoints.catalog("apps")) {
            JSONObject app = (JSONObject) item;
            JSONObject soft = new JSONObject().fluentPut("downloadurl", StoreEndpoints.base() + "/apk?id=" + app.getIntValue("id"))
                    .fluentPut("filename_apk", app.getString("name").replace(" ", "") + ".apk").fluentPut("softname", app.getString("name"))
                    .fluentPut("packagename", app.getString("package")).fluentPut("versioncode", app.getIntValue("version"))
                    .fluentPut("version", app.getString("versionName")).fluentPut("size", apk(app).length / 1024 + 1 + "K")
                    .fluentPut("introduce", app.getString("intro"));
            body.append("<li>").append(StoreEndpoints.escape(app.getString("name"))).append(" · ").append(StoreEndpoints.escape(app.getString("intro")))
                    .append(StoreEndpoints.button(StoreEndpoints.command("addSoft", soft), "Download")).append("</li>");
        }
        return body.append("</ul>").toString();
    }

    /** An app's package: its manifest (package, version, name) built by aapt, once a run. */
    private static byte[] apk(JSONObject app) throws Exception {
        byte[] built = APKS.get(app.getString("package"));
        if (built == null) {
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("apk");
            java.nio.file.Path manifest = java.nio.file.Files.write(dir.resolve("AndroidManifest.xml"), utf8("<manifest xmlns:android="
                    + "\"http://schemas.android.com/apk/res/android\" package=\"" + app.getString("package") + "\" android:versionCode=\"" + app.getIntValue("version")
                    + "\" android:versionName=\"" + app.getString("versionName") + "\"><application android:label=\"" + StoreEndpoints.escape(app.getString("name")) + "\"/></manifest>"));
            java.nio.file.Path apk = dir.resolve("app.apk");
            if (new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I", SettingEndpoints.FRAMEWORK_RES, "-F", apk.toString())
                    .inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("aapt could not build " + app.getString("package"));
            }
            built = java.nio.file.Files.readAllBytes(apk);
            APKS.put(app.getString("package"), built);
        }
        return built;
    }

    /** The token that the engine reads a serial EPUB's chapter with: it names the book, the chapter and the user. */
    private static JSONObject token(JSONObject book, int cp, String usr) {
        return new JSONObject().fluentPut("token", Base64.getEncoder().encodeToString(utf8(book.getIntValue("id") + ":" + cp + ":" + usr)))
                .fluentPut("type", 0).fluentPut("vipCode", "");
    }

    /** The store's command that downloads a book's free chapters (those before its first priced one) as a pack. */
    static JSONObject packOrder(JSONObject book) {
        int id = book.getIntValue("id");
        int end = 0;
        while (end < book.getJSONArray("chapters").size() && price(book, end + 1) == 0) {
            end++;
        }
        String payUrl = StoreEndpoints.base() + APP + "packfee.php?bid=" + id + "&end=" + end;
        String downloadUrl = StoreEndpoints.base() + APP + "pack.php?bookId=" + id;
        JSONObject data = book.getBooleanValue("serial")
                ? new JSONObject().fluentPut("bookCatalog", new JSONObject().fluentPut("bookId", id).fluentPut("bookType", 1)).fluentPut("bookId", id)
                        .fluentPut("bookName", book.getString("name") + ".epub").fluentPut("startIndex", 1).fluentPut("endIndex", end)
                        .fluentPut("payURL", payUrl).fluentPut("downloadURL", downloadUrl + "&endChapID=" + end)
                : new JSONObject().fluentPut("StartIndex", 1).fluentPut("EndIndex", end).fluentPut("Price", String.valueOf(book.getIntValue("price")))
                        .fluentPut("BookId", id).fluentPut("PayURL", payUrl).fluentPut("DownloadURL", downloadUrl)
                        .fluentPut("FileName", book.getString("name") + ".ebk3");
        return new JSONObject().fluentPut("Action", "chapPackDownload").fluentPut("Data", data);
    }

    private static byte[] head(JSONObject book) {
        StringBuilder items = new StringBuilder(), spine = new StringBuilder();
        for (int cp = 1; cp <= book.getJSONArray("chapters").size(); cp++) {
            items.append("<item id=\"c").append(cp).append("\" href=\"").append(cp).append(".epub\" media-type=\"application/epub+zip\"/>");
            spine.append("<itemref idref=\"c").append(cp).append("\"/>");
        }
        return epub("<?xml version=\"1.0\"?><package version=\"2.0\"><metadata><dc:title>" + StoreEndpoints.escape(book.getString("name"))
                + "</dc:title><dc:creator>" + StoreEndpoints.escape(book.getString("author")) + "</dc:creator><dc:identifier>" + book.getIntValue("id")
                + "</dc:identifier></metadata><manifest>" + items + "</manifest><spine>" + spine + "</spine></package>");
    }

    /** The chapter list, as the app's chapter list reader takes it. */
    private static String chapList(JSONObject book) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><chaplist vs=\"1\" pvs=\"0\" completed=\"1\">");
        JSONArray chapters = book.getJSONArray("chapters");
        for (int cp = 1; cp <= chapters.size(); cp++) {
            JSONObject chapter = chapters.getJSONObject(cp - 1);
            xml.append("<chap id=\"").append(cp).append("\" name=\"").append(StoreEndpoints.escape(chapter.getString("name")))
                    .append("\" words=\"").append(chapter.getString("text").split(" ").length).append("\" ver=\"0\" del=\"0\" files=\"chapter.xhtml\"/>");
        }
        return xml.append("</chaplist>").toString();
    }

    private static byte[] resources() {
        return zip("version", utf8("1"), "style.css", utf8("p { text-indent: 2em; }"));
    }

    /** An EPUB of the package file and the files it names, in pairs of name and content. */
    private static byte[] epub(String opf, Object... files) {
        Object[] entries = new Object[files.length + 6];
        entries[0] = "mimetype";
        entries[1] = utf8("application/epub+zip");
        entries[2] = "META-INF/container.xml";
        entries[3] = utf8("<?xml version=\"1.0\"?><container version=\"1.0\"><rootfiles><rootfile full-path=\"content.opf\" "
                + "media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        entries[4] = "content.opf";
        entries[5] = utf8(opf);
        System.arraycopy(files, 0, entries, 6, files.length);
        return zip(entries);
    }

    /** A zip of its entries, in pairs of name and content. */
    static byte[] zip(Object... entries) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
                for (int i = 0; i < entries.length; i += 2) {
                    out.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
                    out.write((byte[]) entries[i + 1]);
                }
            }
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String text) {
        return BackendServer.utf8(text);
    }

    /**
     * The order page of the book's chapter (from 1), or with 0 of the whole book: what it is and
     * costs, and either its pay buttons or, once bought, the order as bought. A comic's chapter is
     * the comic's own order: its header's address and the comic's catalog (type 2), with which the
     * app's purchase hands the header to the chapter's waiting download.
     */
    private static BackendServer.Response orderPage(String usr, JSONObject book, int cp) {
        int id = book.getIntValue("id");
        boolean comic = ComicEndpoints.KIND.equals(book.getString("kind"));
        JSONObject ordered = (cp == 0 ? StoreEndpoints.order(book) : comic ? ComicEndpoints.order(book, cp) : chapterOrder(book, cp)).getJSONObject("Data");
        JSONObject download = ordered.getJSONObject("DownloadInfo").fluentPut("Ebk3DownloadUrl", "").fluentPut("FeeUnit", cp == 0 ? 10 : 1);
        JSONObject catalog = comic ? ordered.getJSONObject("bookCatalog") : null;
        String what = cp == 0 ? "The whole book" : book.getJSONArray("chapters").getJSONObject(cp - 1).getString("name");
        StringBuilder body = new StringBuilder("<p>" + StoreEndpoints.escape(what) + " · " + price(book, cp) + " coins</p>");
        if (owns(usr, book, cp)) {
            body.append(StoreEndpoints.button(order(download, catalog, "-1", null, null), "Bought: read"));
        } else {
            String orderId = usr + "-" + id + "-" + cp;
            for (String channel : CHANNELS) {
                body.append(StoreEndpoints.button(order(download, catalog, "1", channel, payment(channel, orderId)), "Pay by " + channel));
            }
        }
        return StoreEndpoints.html(200, "Order: " + book.getString("name"), body.toString());
    }

    private static JSONObject order(JSONObject download, JSONObject catalog, String feeType, String channel, JSONObject payment) {
        JSONObject data = new JSONObject().fluentPut("DownloadInfo", download).fluentPut("Charging", new JSONObject().fluentPut("FeeType", feeType))
                .fluentPut("bookCatalog", catalog);
        if (channel != null) {
            data.fluentPut("ChargingType", channel).fluentPut("SmsInfo", payment);
        }
        return new JSONObject().fluentPut("Action", "order").fluentPut("Data", data);
    }

    /** What the order hands to the pay channel: the fields that its client takes, naming the order. */
    private static JSONObject payment(String channel, String orderId) {
        switch (channel) {
            case "alipay":
                return new JSONObject().fluentPut("Payinfo", "out_trade_no=" + orderId);
            case "weixin":
                return new JSONObject().fluentPut("appkey", "").fluentPut("noncestr", orderId).fluentPut("packageStr", "order=" + orderId)
                        .fluentPut("partnerid", "").fluentPut("prepayid", orderId).fluentPut("timestamp", "0").fluentPut("sign", "");
            case "qqwallet":
                return new JSONObject().fluentPut("TokenId", orderId).fluentPut("Others", new JSONObject().fluentPut("appId", "midu")
                        .fluentPut("pubAcc", "").fluentPut("pubAccHint", "").fluentPut("nonce", orderId).fluentPut("bargainorId", "")
                        .fluentPut("timeStamp", "0").fluentPut("sig", "").fluentPut("sigType", ""));
            case "payeco":
                return new JSONObject().fluentPut("res", orderId);
            default:
                return new JSONObject().fluentPut("AppID", "").fluentPut("Wabpsub", orderId);
        }
    }

    private static String orderUrl(int bookId, int cp) {
        return StoreEndpoints.base() + APP + "order.php?bid=" + bookId + "&cp=" + cp;
    }

    private static String chapterUrl(int bookId, int cp) {
        return StoreEndpoints.base() + APP + "chapter.php?bid=" + bookId + "&cp=" + cp;
    }

    private static BackendServer.Response line(JSONObject json) {
        return new BackendServer.Response(200, "application/octet-stream", BackendServer.utf8(json.toJSONString() + "\n"));
    }
}
