// Part of the backend stand-in: the store's fees and order pages, and its online books chapter by chapter. Nothing here is ever paid.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
 * (FeeType -1), the chapter and the whole book are served. An online book is its header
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

    static void register() {
        BackendServer.register(APP + "order.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            return book == null ? StoreEndpoints.html(404, "No such book", "")
                    : orderPage(request.param("usr", ""), book, Integer.parseInt(request.param("cp", "0")));
        });
        BackendServer.register(APP + "header.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            if (book == null) {
                return StoreEndpoints.html(404, "No such book", "");
            }
            JSONArray names = new JSONArray();
            for (Object chapter : book.getJSONArray("chapters")) {
                names.add(((JSONObject) chapter).getString("name"));
            }
            return line(new JSONObject().fluentPut("bookId", book.getIntValue("id")).fluentPut("name", book.getString("name"))
                    .fluentPut("author", book.getString("author")).fluentPut("chapters", names));
        });
        BackendServer.register(APP + "chapter.php", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            int cp = Integer.parseInt(request.param("cp", "0"));
            if (book == null || cp < 1 || cp > book.getJSONArray("chapters").size()) {
                return StoreEndpoints.html(404, "No such chapter", "");
            }
            if (!owns(request.param("usr", ""), book, cp)) {
                return BackendServer.Response.json("{\"code\":403,\"msg\":\"the chapter is not bought\"}");
            }
            JSONObject chapter = book.getJSONArray("chapters").getJSONObject(cp - 1);
            return line(new JSONObject().fluentPut("index", cp - 1).fluentPut("name", chapter.getString("name"))
                    .fluentPut("text", chapter.getString("text")));
        });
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
        JSONObject download = new JSONObject().fluentPut("Type", 2).fluentPut("FileName", book.getString("name") + ".ebk3")
                .fluentPut("FileId", id).fluentPut("ChapterId", cp).fluentPut("DownloadUrl", chapterUrl(id, cp));
        return new JSONObject().fluentPut("Action", "onlineReader")
                .fluentPut("Data", new JSONObject().fluentPut("DownloadInfo", download).fluentPut("Charging", charging));
    }

    /**
     * The order page of the book's chapter (from 1), or with 0 of the whole book: what it is and
     * costs, and either its pay buttons or, once bought, the order as bought.
     */
    private static BackendServer.Response orderPage(String usr, JSONObject book, int cp) {
        int id = book.getIntValue("id");
        JSONObject download = (cp == 0 ? StoreEndpoints.order(book) : chapterOrder(book, cp))
                .getJSONObject("Data").getJSONObject("DownloadInfo").fluentPut("Ebk3DownloadUrl", "").fluentPut("FeeUnit", cp == 0 ? 10 : 1);
        String what = cp == 0 ? "The whole book" : book.getJSONArray("chapters").getJSONObject(cp - 1).getString("name");
        StringBuilder body = new StringBuilder("<p>" + StoreEndpoints.escape(what) + " · " + price(book, cp) + " coins</p>");
        if (owns(usr, book, cp)) {
            body.append(StoreEndpoints.button(order(download, "-1", null, null), "Bought: read"));
        } else {
            String orderId = usr + "-" + id + "-" + cp;
            for (String channel : CHANNELS) {
                body.append(StoreEndpoints.button(order(download, "1", channel, payment(channel, orderId)), "Pay by " + channel));
            }
        }
        return StoreEndpoints.html(200, "Order: " + book.getString("name"), body.toString());
    }

    private static JSONObject order(JSONObject download, String feeType, String channel, JSONObject payment) {
        JSONObject data = new JSONObject().fluentPut("DownloadInfo", download).fluentPut("Charging", new JSONObject().fluentPut("FeeType", feeType));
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
