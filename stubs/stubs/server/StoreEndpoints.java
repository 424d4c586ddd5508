// Part of the backend stand-in: the store's catalog and pages, each user's channel navigation, the mine tab's data and the plugin list.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the store. Its catalog is the data file catalog.json beside this
 * class (see the README): channels, each showing the books of its categories (all books when it
 * names none, the free ones when "free"), and items of a kind ("book"), each with id, name,
 * author, category, a whole-book price (0 = free) and chapters with their own price and text.
 * From it the routes compute the store's pages: channel pages, categories, the rank (books by how
 * many users took them), a book's detail, search and its keys, and each user's page. The pages are
 * plain HTML whose buttons name the bridge commands (TorbeDorJS.do_command) as a store page does;
 * a free or bought book is served whole as an EBK3 file, the header line of a book read online
 * (FeeEndpoints) with the whole book's type, 9, then all its chapters' lines; a refusal is an
 * error status (403), so that the app's download fails. The channel navigation each user saves
 * (Channel.SaveNav) is what Channel.Nav answers that user; kept for as long as the server runs.
 * Web plugins are other programs' code and can't be had: Plugin.List has no package for any of
 * them, so the app shows the plugin page's web page, served here under /plugin/. The plugins that
 * the app's plugin list (ActivityPluginMain) downloads come from PluginEndpoints.
 */
class StoreEndpoints {

    static final String CATALOG_FILE = "stubs/stubs/server/catalog.json";
    static final String APP = "/zybook3/app/app.php?ca=";
    static final int CODE_NO_PLUGIN = 3;

    private static final JSONObject CATALOG = JSON.parseObject(read(CATALOG_FILE));
    /** usr -> {"ids": channel ids in the user's order, "timestamp": the save's time} */
    private static final Map<String, JSONObject> NAV = new ConcurrentHashMap<String, JSONObject>();
    /** usr -> the ids of the books the user took from the store */
    private static final Map<String, Set<Integer>> TAKEN = new ConcurrentHashMap<String, Set<Integer>>();

    static void register() {
        BackendServer.register("/zybk/channel/index", request -> {
            JSONObject channel = find(CATALOG.getJSONArray("channels"), "id", request.param("key", ""));
            if (channel == null) {
                return html(404, "No such channel", "");
            }
            List<JSONObject> books = new ArrayList<JSONObject>();
            for (JSONObject book : items()) {
                JSONArray categories = channel.getJSONArray("categories");
                if ((categories.isEmpty() || categories.contains(book.getString("category")))
                        && (!channel.getBooleanValue("free") || book.getIntValue("price") == 0)) {
                    books.add(book);
                }
            }
            return html(200, channel.getString("name"), button(command("author", new JSONObject().fluentPut("Type", "ireader")), "Log in") + list(books)
                    + button(command("batchDownload", new JSONObject().fluentPut("currentBookId", "").fluentPut("commands", orders(books))), "Download all"));
        });
        BackendServer.register(APP + "Channel.Index", request -> {
            String key = request.param("key", "");
            if ("rank".equals(key)) {
                return html(200, "Rank", list(rank()));
            } else if ("category".equals(key)) {
                StringBuilder body = new StringBuilder();
                for (String category : categories()) {
                    List<JSONObject> books = new ArrayList<JSONObject>();
                    for (JSONObject book : items()) {
                        if (category.equals(book.getString("category"))) {
                            books.add(book);
                        }
                    }
                    body.append("<h2>").append(escape(category)).append(" (").append(books.size()).append(")</h2>").append(list(books));
                }
                return html(200, "Categories", body.toString());
            }
            return html(404, "No such page", "");
        });
        BackendServer.register(APP + "Book.Detail", request -> {
            JSONObject book = book(request.param("bid", ""));
            return book == null ? html(404, "No such book", "") : detail(book);
        });
        BackendServer.register(APP + "Book.Download", request -> {
            JSONObject book = book(request.param("bid", ""));
            if (book == null) {
                return html(404, "No such book", "");
            }
            if (!FeeEndpoints.owns(request.param("usr", ""), book, 0)) {
                return BackendServer.Response.refused("not a free or bought book");
            }
            taken(request.param("usr", "")).add(book.getInteger("id"));
            CloudEndpoints.putBook(request.param("usr", ""), book.getIntValue("id"), book.getString("name") + ".ebk3", book.getString("author"), 0, System.currentTimeMillis());
            StringBuilder text = new StringBuilder(FeeEndpoints.header(book).fluentPut("bookType", 9).toJSONString() + "\n");
            for (int cp = 1; cp <= book.getJSONArray("chapters").size(); cp++) {
                text.append(FeeEndpoints.chapter(book, cp).toJSONString()).append("\n");
            }
            return new BackendServer.Response(200, "application/octet-stream", BackendServer.utf8(text.toString()));
        });
        BackendServer.register(APP + "Search.Keys", request -> {
            JSONArray keywords = new JSONArray();
            for (JSONObject book : rank()) {
                keywords.add(book.getString("name"));
            }
            return reply(new JSONObject().fluentPut("keywords", keywords));
        });
        BackendServer.register("/plugin/pluginweb_search/", request -> {
            String word = request.param("keyWord", "").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject book : items()) {
                String text = (book.getString("name") + " " + book.getString("author") + " " + book.getString("category")).toLowerCase(Locale.ROOT);
                if (word.length() > 0 && text.contains(word)) {
                    found.add(book);
                }
            }
            return html(200, "Search: " + request.param("keyWord", ""), found.isEmpty() ? "<p>Nothing found</p>" : list(found));
        });
        BackendServer.register("/plugin/pluginwebdiff_bookdetail/PersonalFragment", request -> {
            String user = request.param("userName", "");
            List<JSONObject> books = new ArrayList<JSONObject>();
            for (Integer id : taken(user)) {
                books.add(book(String.valueOf(id)));
            }
            return html(200, user, "<p>" + books.size() + " books from the store</p>" + list(books)
                    + button(booklist("MyBookList"), "My book lists") + button(booklist("BookListChannel"), "Book lists")
                    + button(booklist("BookListSearch"), "Book list tags"));
        });
        BackendServer.register("/zyapi/bookstore/user/mytab", request -> {
            String usr = request.param("usr", "");
            AccountEndpoints.User user = AccountEndpoints.userNamed(usr);
            if (user == null) {
                return BackendServer.Response.json("{\"code\":50000,\"msg\":\"not logged in\"}");
            }
            JSONObject body = new JSONObject();
            body.put("userInfo", new JSONObject().fluentPut("nick", user.nick).fluentPut("avatar", user.avatar)
                    .fluentPut("readBook", taken(usr).size()).fluentPut("rank", String.valueOf(MineEndpoints.level(usr))));
            body.put("account", new JSONObject().fluentPut("balance", 0).fluentPut("voucher", 0));
            body.put("vip", new JSONObject());
            body.put("voucher", new JSONObject());
            return reply(body);
        });
        BackendServer.register(APP + "Channel.Nav", request -> {
            JSONObject saved = NAV.get(request.param("usr", ""));
            JSONArray mine = new JSONArray();
            JSONArray more = new JSONArray();
            for (Object item : CATALOG.getJSONArray("channels")) {
                JSONObject channel = (JSONObject) item;
                boolean chosen = saved == null ? channel.getBooleanValue("native") : saved.getJSONArray("ids").contains(channel.getString("id"));
                if (!chosen) {
                    more.add(nav(channel));
                }
            }
            if (saved == null) {
                for (Object item : CATALOG.getJSONArray("channels")) {
                    if (((JSONObject) item).getBooleanValue("native")) {
                        mine.add(nav((JSONObject) item));
                    }
                }
            } else {
                for (Object id : saved.getJSONArray("ids")) {
                    JSONObject channel = find(CATALOG.getJSONArray("channels"), "id", String.valueOf(id));
                    if (channel != null) {
                        mine.add(nav(channel));
                    }
                }
            }
            JSONObject body = new JSONObject().fluentPut("myChannel", mine).fluentPut("moreChannel", more)
                    .fluentPut("activity", new JSONArray()).fluentPut("preferenceKey", "")
                    .fluentPut("timestamp", saved == null ? 0 : saved.getLongValue("timestamp"))
                    .fluentPut("time", System.currentTimeMillis() / 1000);
            return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "")
                    .fluentPut("body", body).fluentPut("navList", "").toJSONString());
        });
        BackendServer.register(APP + "Channel.SaveNav", request -> {
            JSONArray ids = JSON.parseArray(request.param("channel_list", "[]"));
            NAV.put(request.param("usr", ""), new JSONObject().fluentPut("ids", ids)
                    .fluentPut("timestamp", Long.parseLong(request.param("timestamp", "0"))));
            return BackendServer.Response.json("{\"code\":0,\"msg\":\"\"}");
        });
        BackendServer.register(APP + "Plugin.List", request -> BackendServer.Response.json("{\"code\":" + CODE_NO_PLUGIN
                + ",\"msg\":\"no package of plugin " + request.param("plugin_id", "").replace("\"", "") + "\"}"));
    }

    /** The address of this server as the app reaches it. */
    static String base() {
        return "http://127.0.0.1:" + BackendServer.port();
    }

    static List<JSONObject> items() {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Object item : CATALOG.getJSONArray("items")) {
            items.add((JSONObject) item);
        }
        return items;
    }

    /** A part of the catalog beside its books: its "apps". */
    static JSONArray catalog(String key) {
        return CATALOG.getJSONArray(key);
    }

    static JSONObject book(String id) {
        return find(CATALOG.getJSONArray("items"), "id", id);
    }

    /** A book's detail page: its order and its chapters. */
    static BackendServer.Response detail(JSONObject book) {
        StringBuilder body = new StringBuilder("<p>" + escape(book.getString("author")) + " · " + escape(book.getString("category"))
                + " · " + price(book.getIntValue("price")) + "</p><p>" + escape(book.getString("intro")) + "</p>"
                + orderButton(book) + button(read(book), "Read") + button(FeeEndpoints.chapterOrder(book, 1), "Read online"));
        if ("book".equals(book.getString("kind"))) {
            body.append(button(FeeEndpoints.packOrder(book), "Download free chapters"));
        }
        List<JSONObject> similar = new ArrayList<JSONObject>();
        for (JSONObject other : items()) {
            if (other != book && other.getString("category").equals(book.getString("category"))) {
                similar.add(other);
            }
        }
        if (!similar.isEmpty()) {
            body.append(button(command("batchSimilarDownload", new JSONObject().fluentPut("commands", orders(similar))), "Download similar books"));
        }
        StringBuilder chapters = new StringBuilder("<ol>");
        for (Object chapter : book.getJSONArray("chapters")) {
            chapters.append("<li>").append(escape(((JSONObject) chapter).getString("name"))).append(" · ")
                    .append(price(((JSONObject) chapter).getIntValue("price"))).append("</li>");
        }
        chapters.append("</ol>").append(button(command("closeWindow", new JSONObject()), "Close"));
        body.append(button(command("showWindow", new JSONObject().fluentPut("title", "Chapters").fluentPut("html", chapters.toString())
                .fluentPut("is_close", true).fluentPut("mask", true)), "Chapters"));
        body.append(button(command("share", new JSONObject().fluentPut("title", book.getString("name")).fluentPut("summary", book.getString("intro"))
                .fluentPut("url", base() + APP + "Book.Detail&bid=" + book.getIntValue("id")).fluentPut("shareType", "weixin")), "Share"));
        return html(200, book.getString("name"), body.toString());
    }

    /** The books, those that most users took first. */
    static List<JSONObject> rank() {
        final Map<Integer, Integer> takers = new ConcurrentHashMap<Integer, Integer>();
        for (Set<Integer> ids : TAKEN.values()) {
            for (Integer id : ids) {
                takers.merge(id, 1, Integer::sum);
            }
        }
        List<JSONObject> books = items();
        Collections.sort(books, (a, b) -> takers.getOrDefault(b.getInteger("id"), 0) - takers.getOrDefault(a.getInteger("id"), 0));
        return books;
    }

    static List<String> categories() {
        List<String> categories = new ArrayList<String>();
        for (JSONObject book : items()) {
            if (!categories.contains(book.getString("category"))) {
                categories.add(book.getString("category"));
            }
        }
        return categories;
    }

    static Set<Integer> taken(String usr) {
        return TAKEN.computeIfAbsent(usr, key -> ConcurrentHashMap.newKeySet());
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (Object item : array) {
            if (value.equals(((JSONObject) item).getString(key))) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static JSONObject nav(JSONObject channel) {
        return new JSONObject().fluentPut("id", channel.getString("id")).fluentPut("name", channel.getString("name"))
                .fluentPut("url", base() + "/zybk/channel/index?key=" + channel.getString("id"))
                .fluentPut("isEdit", channel.getBooleanValue("editable")).fluentPut("isNative", channel.getBooleanValue("native"));
    }

    /** The store's order of a whole book: a free one is downloaded, a priced one goes through its fee page. */
    static JSONObject order(JSONObject book) {
        if (ComicEndpoints.KIND.equals(book.getString("kind"))) {
            return ComicEndpoints.order(book);
        }
        int id = book.getIntValue("id");
        JSONObject charging = new JSONObject().fluentPut("Price", String.valueOf(book.getIntValue("price")));
        if (book.getIntValue("price") != 0) {
            charging.put("OrderUrl", base() + "/zybook3/app/fee.php?bid=" + id);
        }
        JSONObject download = new JSONObject().fluentPut("Type", 1).fluentPut("FileName", book.getString("name") + ".ebk3")
                .fluentPut("FileId", id).fluentPut("DownloadUrl", base() + APP + "Book.Download&bid=" + id);
        return command("download", new JSONObject().fluentPut("DownloadInfo", download).fluentPut("Charging", charging));
    }

    /** The orders of the books, as a batch command lists them. */
    private static JSONArray orders(List<JSONObject> books) {
        JSONArray orders = new JSONArray();
        for (JSONObject book : books) {
            orders.add(order(book));
        }
        return orders;
    }

    /** Reading a book at once: the order of the whole book as an online read, which opens a book already on the device. */
    static JSONObject read(JSONObject book) {
        return order(book).fluentPut("Action", "onlineReader");
    }

    /** A book list command of the page's bridge (BookListEndpoints serves the lists). */
    private static JSONObject booklist(String action) {
        return command("client", new JSONObject().fluentPut("Enable", "booklist").fluentPut("Action", action));
    }

    static JSONObject command(String action, Object data) {
        return new JSONObject().fluentPut("Action", action).fluentPut("Data", data);
    }

    /** A list of books, each with its detail page, its order and its reading as bridge commands. */
    private static String list(List<JSONObject> books) {
        StringBuilder html = new StringBuilder("<ul>");
        for (JSONObject book : books) {
            html.append("<li>").append(escape(book.getString("name"))).append(" · ").append(escape(book.getString("author")))
                    .append(" · ").append(price(book.getIntValue("price")))
                    .append(button(command("openURL", base() + APP + "Book.Detail&bid=" + book.getIntValue("id")), "Details"))
                    .append(orderButton(book)).append(button(read(book), "Read")).append("</li>");
        }
        return html.append("</ul>").toString();
    }

    private static String orderButton(JSONObject book) {
        return button(order(book), book.getIntValue("price") == 0 ? "Add to shelf" : "Buy");
    }

    static String button(JSONObject command, String label) {
        return "<button data-command='" + escape(command.toJSONString())
                + "' onclick='TorbeDorJS.do_command(this.dataset.command)'>" + label + "</button>";
    }

    private static String price(int price) {
        return price == 0 ? "free" : price + " coins";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static BackendServer.Response html(int status, String title, String body) {
        return new BackendServer.Response(status, "text/html; charset=utf-8", BackendServer.utf8("<html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>"));
    }

    private static BackendServer.Response reply(JSONObject body) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "").fluentPut("body", body).toJSONString());
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("the store's catalog " + path, e);
        }
    }
}
