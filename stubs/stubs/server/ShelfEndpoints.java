// Part of the backend stand-in: the shelf's routes (update checks of the store books on a shelf).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the backend stand-in: what the shelf asks about its books. Chapter.Update answers, for
 * each store book that the shelf names, how many chapters the store's catalog (catalog.json) has
 * now, which the app compares with the chapters it holds.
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
