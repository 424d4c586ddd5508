// Part of the backend stand-in: the shelf's routes (update checks and downloads again of the store books on a shelf).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the backend stand-in: what the shelf asks about its books. Chapter.Update answers, for
 * each store book that the shelf names, how many chapters the store's catalog (catalog.json) has
 * now, which the app compares with the chapters it holds. Share.Index gives what a shared book
 * shows. Shelf.DownloadBook gives a store book's
 * download address again, for a shelf whose file of it is gone.
 */
class ShelfEndpoints {

    static void register() {
        BackendServer.register(StoreEndpoints.APP + "Chapter.Update", request -> {
            JSONObject body = new JSONObject();
            body.put("reader", chapterCounts(request.param("bookIds", "")));
            body.put("ting", chapterCounts(request.param("tingBookIds", "")));
            body.put("readingGroup", new JSONArray());
            return reply(body);
        });
        // What a shared book shows: its name, intro and detail page.
        BackendServer.register(StoreEndpoints.APP + "Share.Index", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            if (book == null) {
                return BackendServer.Response.json("{\"code\":404,\"msg\":\"no such book\"}");
            }
            return reply(new JSONObject().fluentPut("title", book.getString("name")).fluentPut("summary", book.getString("intro"))
                    .fluentPut("url", StoreEndpoints.base() + StoreEndpoints.APP + "Book.Detail&bid=" + book.getIntValue("id")).fluentPut("picUrl", ""));
        });
        // A store book whose file left the shelf: where to download it again, as the store's download command says.
        BackendServer.register(StoreEndpoints.APP + "Shelf.DownloadBook", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            if (book == null) {
                return BackendServer.Response.json("{\"code\":404,\"msg\":\"no such book\"}");
            }
            JSONObject info = new JSONObject().fluentPut("FileId", book.getIntValue("id"))
                    .fluentPut("DownloadUrl", StoreEndpoints.base() + StoreEndpoints.APP + "Book.Download&bid=" + book.getIntValue("id"));
            return BackendServer.Response.json(new JSONObject().fluentPut("command", new JSONObject().fluentPut("Action", "download")
                    .fluentPut("Data", new JSONObject().fluentPut("DownloadInfo", info))).toJSONString());
        });
    }

    /** {bookId, chapterCnt} for each of the comma-separated ids that the catalog has. */
    private static JSONArray chapterCounts(String ids) {
        JSONArray counts = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject book = StoreEndpoints.book(id.trim());
            if (book != null) {
                counts.add(new JSONObject().fluentPut("bookId", book.getIntValue("id"))
                        .fluentPut("chapterCnt", book.getJSONArray("chapters").size()));
            }
        }
        return counts;
    }

    private static BackendServer.Response reply(JSONObject body) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "ok").fluentPut("body", body).toJSONString());
    }
}
