// Part of the backend stand-in: the book lists users create and the books they put in them.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the backend stand-in: the book lists each user creates (user_name), kept for as long as
 * the server runs, the books added to them, and the user's own lists, newest first, a page at a
 * time (start is the 1-based index of the first list, size the page size). Replies are code, msg
 * and body, as BookListApi reads them.
 */
class BookListEndpoints {

    static final int CODE_NO_SUCH_LIST = 31201;

    /** One stored book list. */
    static class BookList {
        int id;
        String owner;
        String name;
        String description;
        String type;
        String createTime;
        String updateTime;
        final Set<String> bookIds = new LinkedHashSet<String>();
    }

    private static final List<BookList> LISTS = new ArrayList<BookList>();

    static void register() {
        String base = "/cmnt/booklist/client";
        BackendServer.register(base + "/client_add_booklist", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String usr = request.param("user_name", "");
                String name = request.param("name", "");
                if (usr.length() == 0 || name.length() == 0) {
                    return reply(1, "user_name and name are needed", null);
                }
                BookList list = new BookList();
                list.owner = usr;
                list.name = name;
                list.description = request.param("description", "");
                list.type = request.param("type", "");
                list.createTime = list.updateTime = now();
                addBooks(list, request.param("books", "[]"));
                synchronized (LISTS) {
                    list.id = LISTS.size() + 1;
                    LISTS.add(list);
                }
                JSONObject body = new JSONObject();
                body.put("id", list.id);
                body.put("times", 1);
                return reply(0, "", body);
            }
        });
        BackendServer.register(base + "/client_add_books_v1", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                BookList list = find(request.param("user_name", ""), request.param("booklist_id", ""));
                if (list == null) {
                    return reply(CODE_NO_SUCH_LIST, "no such book list", null);
                }
                addBooks(list, request.param("books", "[]"));
                list.updateTime = now();
                JSONObject body = new JSONObject();
                body.put("id", list.id);
                body.put("times", 1);
                return reply(0, "", body);
            }
        });
        BackendServer.register(base + "/client_my_list_v1", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String usr = request.param("user_name", "");
                int start = Math.max(1, Integer.parseInt(request.param("start", "1")));
                int size = Integer.parseInt(request.param("size", "10"));
                List<BookList> mine = new ArrayList<BookList>();
                synchronized (LISTS) {
                    for (int i = LISTS.size() - 1; i >= 0; i--) {
                        if (LISTS.get(i).owner.equals(usr)) {
                            mine.add(LISTS.get(i));
                        }
                    }
                }
                JSONArray lists = new JSONArray();
                for (int i = start - 1; i < mine.size() && i < start - 1 + size; i++) {
                    BookList list = mine.get(i);
                    JSONObject item = new JSONObject();
                    item.put("id", String.valueOf(list.id));
                    item.put("name", list.name);
                    item.put("description", list.description);
                    item.put("type", list.type);
                    item.put("count", list.bookIds.size());
                    item.put("create_by", list.owner);
                    item.put("create_time", list.createTime);
                    item.put("update_time", list.updateTime);
                    lists.add(item);
                }
                JSONObject body = new JSONObject();
                body.put("total", mine.size());
                body.put("book_lists", lists);
                return reply(0, "", body);
            }
        });
    }

    private static void addBooks(BookList list, String books) {
        JSONArray array = JSON.parseArray(books);
        synchronized (LISTS) {
            for (int i = 0; array != null && i < array.size(); i++) {
                list.bookIds.add(array.getJSONObject(i).getString("id"));
            }
        }
    }

    private static BookList find(String usr, String id) {
        synchronized (LISTS) {
            for (BookList list : LISTS) {
                if (String.valueOf(list.id).equals(id) && list.owner.equals(usr)) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static BackendServer.Response reply(int code, String msg, JSONObject body) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        if (body != null) {
            reply.put("body", body);
        }
        return BackendServer.Response.json(reply.toJSONString());
    }
}
