// Part of the backend stand-in: the book lists users create, the books they put in them, and the comments on them.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the backend stand-in: the book lists each user creates (user_name), kept for as long as
 * the server runs, the books added to them (with the owner's word on each), who liked and who
 * collected each list, and the comments on the lists: replies to comments, their likes, and the
 * books a comment suggests for the list (its additions, which users like in turn). From this one
 * store the routes compute every answer: a user's own and collected lists, a list's detail a page
 * at a time, the channel (lists by likes and by time), tags (the catalog categories of a list's
 * books), tag and word search, the comment pages. Books are the store's catalog (StoreEndpoints);
 * the add-books screen's cloud books are the user's cloud shelf (CloudEndpoints). Replies are code,
 * msg and body, as the app's parsers read them; start is the 1-based index of the first item.
 */
class BookListEndpoints {

    /** The action was done already (a second like or collect). */
    static final int CODE_DONE = 31201;
    /** The list, comment or collect isn't the user's. */
    static final int CODE_NOT_BELONG = 31202;
    static final int CODE_CONTENT_INVALID = 31205;
    static final int CODE_NO_BOOK = 31207;
    static final int CODE_NAME_INVALID = 31213;
    static final int PAGE = 10;
    /** Nested replies shown under a reply, and paged in, this many at a time. */
    static final int REPLY_PAGE = 3;

    /** One stored book list. */
    static class BookList {
        int id;
        String owner;
        String name;
        String description;
        String type;
        String isPublic = "public";
        String canAdd = "yes";
        String createTime;
        String updateTime;
        /** book id -> the owner's word on it */
        final Map<String, String> books = new LinkedHashMap<String, String>();
        final Set<String> likers = new LinkedHashSet<String>();
        /** usr -> when collected */
        final Map<String, String> collectors = new LinkedHashMap<String, String>();
    }

    /** A comment on a list, or (parent != 0) a reply to a comment. */
    static class Comment {
        int id;
        int listId;
        int parent;
        String usr;
        String content;
        String time;
        final Set<String> likers = new LinkedHashSet<String>();
        /** The books it suggests for the list: id, book_id, book_name, author, and their likers. */
        final List<JSONObject> additions = new ArrayList<JSONObject>();
    }

    private static final List<BookList> LISTS = new ArrayList<BookList>();
    private static final List<Comment> COMMENTS = new ArrayList<Comment>();
    private static int sLastId;

    interface Handler {
        JSONObject handle(BackendServer.Request request, String usr) throws Exception;
    }

    static void register() {
        String base = "/cmnt/booklist/client";
        route(base + "/client_add_booklist", (request, usr) -> {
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
            list.id = ++sLastId;
            LISTS.add(list);
            return reply(0, "", new JSONObject().fluentPut("id", list.id).fluentPut("times", 1));
        });
        route(base + "/client_add_books_v1", (request, usr) -> {
            BookList list = own(usr, request.param("booklist_id", ""));
            if (list == null) {
                return reply(CODE_NOT_BELONG, "no such book list of yours", null);
            }
            addBooks(list, request.param("books", "[]"));
            list.updateTime = now();
            return reply(0, "", new JSONObject().fluentPut("id", list.id).fluentPut("times", 1));
        });
        route(base + "/client_my_list_v1", (request, usr) -> {
            String bookId = request.param("book_id", "");
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (BookList list : newest(list -> list.owner.equals(usr))) {
                items.add(item(list, usr).fluentPut("create_by", list.owner).fluentPut("is_contain", list.books.containsKey(bookId)));
            }
            return page(items, request, "book_lists");
        });
        route(StoreEndpoints.APP + "BookList.My", (request, usr) ->
                page(items(newest(list -> list.owner.equals(usr)), usr), request, "book_lists"));
        route(StoreEndpoints.APP + "BookList.CollectList", (request, usr) -> {
            List<BookList> collected = newest(list -> list.collectors.containsKey(usr));
            collected.sort((a, b) -> b.collectors.get(usr).compareTo(a.collectors.get(usr)));
            return page(items(collected, usr), request, "book_lists");
        });
        route(StoreEndpoints.APP + "BookList.DeleteMy", (request, usr) -> {
            BookList list = own(usr, request.param("booklist_id", ""));
            if (list == null) {
                return reply(CODE_NOT_BELONG, "no such book list of yours", null);
            }
            LISTS.remove(list);
            COMMENTS.removeIf(comment -> comment.listId == list.id);
            return reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "BookList.DeleteCollect", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            return list == null || list.collectors.remove(usr) == null
                    ? reply(CODE_NOT_BELONG, "not collected", null) : reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "BookList.Detail", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            if (list == null || !list.owner.equals(usr) && !"public".equals(list.isPublic)) {
                return reply(CODE_NOT_BELONG, "no such book list", null);
            }
            int size = Integer.parseInt(request.param("size", String.valueOf(PAGE)));
            int page = Integer.parseInt(request.param("page", "1"));
            JSONArray books = new JSONArray();
            List<String> ids = new ArrayList<String>(list.books.keySet());
            for (int i = (page - 1) * size; i < ids.size() && i < page * size; i++) {
                books.add(book(ids.get(i), list.books.get(ids.get(i))));
            }
            if (request.params.containsKey("page")) {
                return reply(0, "OK", null).fluentPut("body", books);
            }
            List<JSONObject> additions = additions(list);
            JSONArray shown = new JSONArray();
            for (int i = additions.size() - 1; i >= 0 && shown.size() < 3; i--) {
                shown.add(addition(additions.get(i)));
            }
            JSONObject body = item(list, usr).fluentPut("user_name", list.owner).fluentPut("avatar", avatar(list.owner))
                    .fluentPut("total", additions.size()).fluentPut("can_add", list.canAdd).fluentPut("is_public", list.isPublic)
                    .fluentPut("likable", String.valueOf(!list.likers.contains(usr)))
                    .fluentPut("favorite_able", String.valueOf(!list.collectors.containsKey(usr))).fluentPut("books", books)
                    .fluentPut("addition_books", new JSONObject().fluentPut("total", additions.size()).fluentPut("addition_books", shown));
            return reply(0, "OK", body);
        });
        route(StoreEndpoints.APP + "BookList.Like", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            return list == null ? reply(CODE_NOT_BELONG, "no such book list", null)
                    : list.likers.add(usr) ? reply(0, "OK", null) : reply(CODE_DONE, "liked already", null);
        });
        route(StoreEndpoints.APP + "BookList.Collect", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            if (list == null || list.collectors.containsKey(usr)) {
                return reply(list == null ? CODE_NOT_BELONG : CODE_DONE, "not collected", null);
            }
            list.collectors.put(usr, now());
            return reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "BookList.Uncollect", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            return list == null || list.collectors.remove(usr) == null
                    ? reply(CODE_NOT_BELONG, "not collected", null) : reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "BookList.UpdateInfo", (request, usr) -> {
            BookList list = own(usr, request.param("booklist_id", ""));
            if (list == null) {
                return reply(CODE_NOT_BELONG, "no such book list of yours", null);
            }
            String name = request.param("name", list.name).trim();
            if (name.length() == 0) {
                return reply(CODE_NAME_INVALID, "书单名称不能为空", null);
            }
            list.name = name;
            list.description = request.param("description", list.description);
            list.isPublic = request.param("is_public", list.isPublic);
            list.canAdd = request.param("can_add", list.canAdd);
            JSONArray books = JSON.parseArray(request.param("books", "[]"));
            for (int i = 0; i < books.size(); i++) {
                String id = books.getJSONObject(i).getString("id");
                if (list.books.containsKey(id)) {
                    list.books.put(id, books.getJSONObject(i).getString("desc"));
                }
            }
            list.updateTime = now();
            return reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "BookList.DeleteBook", (request, usr) -> {
            BookList list = own(usr, request.param("booklist_id", ""));
            if (list == null || list.books.remove(request.param("book_id", "")) == null) {
                return reply(list == null ? CODE_NOT_BELONG : CODE_NO_BOOK, "no such book in your list", null);
            }
            list.updateTime = now();
            return reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "BookList.Replenish2More", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            List<JSONObject> additions = list == null ? new ArrayList<JSONObject>() : additions(list);
            // hot: the three most liked (liked at all), on the first page; new: the others, newest first
            List<JSONObject> hot = new ArrayList<JSONObject>(additions);
            hot.removeIf(addition -> likers(addition).isEmpty());
            hot.sort((a, b) -> likers(b).size() - likers(a).size());
            hot = new ArrayList<JSONObject>(hot.subList(0, Math.min(3, hot.size())));
            List<JSONObject> others = new ArrayList<JSONObject>(additions);
            others.removeAll(hot);
            Collections.reverse(others);
            int page = Integer.parseInt(request.param("page", "1"));
            JSONArray hotList = new JSONArray();
            JSONArray newList = new JSONArray();
            for (JSONObject addition : page == 1 ? hot : new ArrayList<JSONObject>()) {
                hotList.add(addition(addition).fluentPut("comment", comment(commentOf(addition))));
            }
            for (int i = (page - 1) * PAGE; i < others.size() && i < page * PAGE; i++) {
                newList.add(addition(others.get(i)).fluentPut("comment", comment(commentOf(others.get(i)))));
            }
            return reply(0, "OK", new JSONObject().fluentPut("hot", new JSONObject().fluentPut("count", hot.size()).fluentPut("list", hotList))
                    .fluentPut("new", new JSONObject().fluentPut("count", others.size()).fluentPut("list", newList)));
        });
        route(StoreEndpoints.APP + "BookList.Replenish2Like", (request, usr) -> {
            for (Comment comment : COMMENTS) {
                for (JSONObject addition : comment.additions) {
                    if (addition.getString("id").equals(request.param("addition_id", ""))) {
                        return !likers(addition).contains(usr) && likers(addition).add(usr) ? reply(0, "OK", null) : reply(CODE_DONE, "liked already", null);
                    }
                }
            }
            return reply(CODE_NO_BOOK, "no such book", null);
        });
        route(StoreEndpoints.APP + "BookList.Replenish2Delete", (request, usr) -> {
            for (Comment comment : new ArrayList<Comment>(COMMENTS)) {
                for (JSONObject addition : comment.additions) {
                    if (String.valueOf(comment.listId).equals(request.param("bklist_id", "")) && comment.usr.equals(usr)
                            && addition.getString("book_id").equals(request.param("book_id", ""))) {
                        delete(comment);
                        return reply(0, "OK", null);
                    }
                }
            }
            return reply(CODE_NO_BOOK, "no such book of yours", null);
        });
        route(StoreEndpoints.APP + "BookList.Channel", (request, usr) -> {
            JSONArray classes = new JSONArray();
            for (String id : new String[] {"hot", "new"}) {
                List<BookList> lists = channel(id);
                JSONObject info = new JSONObject().fluentPut("total", lists.size())
                        .fluentPut("book_lists", items(lists.subList(0, Math.min(3, lists.size())), usr));
                classes.add(new JSONObject().fluentPut("id", id).fluentPut("class_name", "hot".equals(id) ? "热门书单" : "最新书单")
                        .fluentPut("has_more", lists.size() > 3 ? "yes" : "no").fluentPut("size", 3).fluentPut("booklist_info", info));
            }
            return reply(0, "OK", null).fluentPut("body", classes);
        });
        route(StoreEndpoints.APP + "BookList.ChannelMore", (request, usr) -> {
            String id = request.param("class_id", "");
            JSONObject info = page(items(channel(id), usr), request, "book_lists").getJSONObject("body");
            return reply(0, "OK", new JSONObject().fluentPut("class_name", "hot".equals(id) ? "热门书单" : "最新书单").fluentPut("booklist_info", info));
        });
        route(StoreEndpoints.APP + "BookList.TagMore", (request, usr) -> {
            String tag = request.param("tag", "");
            return page(items(newest(list -> shown(list) && tags(list).contains(tag)), usr), request, "book_lists");
        });
        route(StoreEndpoints.APP + "BookList.SearchTag", (request, usr) -> {
            Set<String> tags = new LinkedHashSet<String>();
            for (BookList list : newest(BookListEndpoints::shown)) {
                tags.addAll(tags(list));
            }
            return reply(0, "OK", null).fluentPut("body", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "热门标签").fluentPut("values", tags)));
        });
        String search = "/zybook3/u/p/api.php?Act=";
        route(search + "getSuggestionWithType", (request, usr) -> {
            String word = request.param("word", "").toLowerCase(Locale.ROOT);
            Set<String> seen = new LinkedHashSet<String>();
            JSONArray suggestions = new JSONArray();
            for (JSONObject book : StoreEndpoints.items()) {
                for (int type = 1; type <= 2; type++) {
                    String text = book.getString(type == 1 ? "name" : "author");
                    if (word.length() > 0 && text.toLowerCase(Locale.ROOT).contains(word) && seen.add(text)) {
                        suggestions.add(new JSONObject().fluentPut("word", text).fluentPut("type", type));
                    }
                }
            }
            return reply(0, "OK", new JSONObject().fluentPut("suggestion", suggestions));
        });
        route(search + "searchMultiple", (request, usr) -> {
            String word = request.param("keyWord", "").toLowerCase(Locale.ROOT);
            int type = Integer.parseInt(request.param("suggestType", "0"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            if ("bkList".equals(request.param("type", ""))) {
                for (BookList list : newest(BookListEndpoints::shown)) {
                    if (matches(word, list.name, list.description, String.join(" ", tags(list)))) {
                        found.add(item(list, usr).fluentPut("user_name", list.owner));
                    }
                }
            } else {
                for (JSONObject book : StoreEndpoints.items()) {
                    if (matches(word, type == 2 ? "" : book.getString("name"), type == 1 ? "" : book.getString("author"),
                            type == 0 ? book.getString("category") : "")) {
                        found.add(new JSONObject().fluentPut("data_type", 0).fluentPut("data_info", new JSONObject()
                                .fluentPut("bookId", book.getIntValue("id")).fluentPut("displayBookName", book.getString("name"))
                                .fluentPut("bookAuthor", book.getString("author")).fluentPut("bookDescription", book.getString("intro"))
                                .fluentPut("tag", book.getString("category")).fluentPut("picUrl", "")));
                    }
                }
            }
            int pageSize = Integer.parseInt(request.param("pageSize", String.valueOf(PAGE)));
            int current = Integer.parseInt(request.param("currentPage", "1"));
            JSONArray datas = new JSONArray();
            for (int i = (current - 1) * pageSize; i < found.size() && i < current * pageSize; i++) {
                datas.add(found.get(i));
            }
            JSONObject pageInfo = new JSONObject().fluentPut("currentPage", current).fluentPut("pageSize", pageSize)
                    .fluentPut("totalRecord", found.size()).fluentPut("totalPage", (found.size() + pageSize - 1) / pageSize);
            return reply(0, "OK", new JSONObject().fluentPut("bkList".equals(request.param("type", "")) ? "bkList" : "book",
                    new JSONObject().fluentPut("page", pageInfo).fluentPut("datas", datas)));
        });
        route(StoreEndpoints.APP + "Comment.List", (request, usr) -> {
            List<JSONObject> comments = new ArrayList<JSONObject>();
            for (int i = COMMENTS.size() - 1; i >= 0; i--) {
                Comment comment = COMMENTS.get(i);
                if (comment.parent == 0 && String.valueOf(comment.listId).equals(request.param("booklist_id", ""))) {
                    comments.add(comment(comment));
                }
            }
            JSONObject page = page(comments, request.param("p", "1"), PAGE, "list");
            return reply(0, "OK", page.fluentPut("count", page.remove("total")));
        });
        route(StoreEndpoints.APP + "Comment.Detail", (request, usr) -> {
            Comment head = comment(request.param("cmnt_id", ""));
            JSONObject body = new JSONObject();
            if (head != null) {
                List<JSONObject> replies = new ArrayList<JSONObject>();
                Set<Comment> parents = new LinkedHashSet<Comment>();
                for (Comment reply : COMMENTS) {
                    if (reply.parent == head.id) {
                        List<Comment> nested = replies(reply);
                        JSONArray shown = new JSONArray();
                        for (Comment child : nested.subList(0, Math.min(REPLY_PAGE, nested.size()))) {
                            shown.add(comment(child));
                            parents.add(comment(String.valueOf(child.parent)));
                        }
                        replies.add(comment(reply).fluentPut("reply_all", nested.size()).fluentPut("reply_list", shown));
                    }
                }
                JSONArray parentInfo = new JSONArray();
                for (Comment parent : parents) {
                    parentInfo.add(comment(parent));
                }
                body = page(replies, request.param("p", "1"), PAGE, "reply_list")
                        .fluentPut("cmnt", comment(head)).fluentPut("parent_info", parentInfo);
            }
            return reply(0, "OK", body);
        });
        route(StoreEndpoints.APP + "Comment.DetailReply", (request, usr) -> {
            Comment reply = comment(request.param("cmnt_id", ""));
            List<JSONObject> nested = new ArrayList<JSONObject>();
            for (Comment child : reply == null ? new ArrayList<Comment>() : replies(reply)) {
                nested.add(comment(child));
            }
            return reply(0, "OK", page(nested, request.param("p", "1"), REPLY_PAGE, "reply_list"));
        });
        route(StoreEndpoints.APP + "Comment.SubmitReply", (request, usr) -> {
            BookList list = find(request.param("booklist_id", ""));
            Comment parent = comment(request.param("parent", ""));
            JSONArray books = JSON.parseArray(request.param("book_info_list", "[]"));
            String content = request.param("content", "").trim();
            if (list == null || request.params.containsKey("parent") && parent == null) {
                return reply(CODE_NOT_BELONG, "no such book list or comment", null);
            } else if (content.length() == 0 && (parent != null || books.isEmpty())) {
                return reply(CODE_CONTENT_INVALID, "内容不能为空", null);
            }
            Comment comment = new Comment();
            comment.id = ++sLastId;
            comment.listId = list.id;
            comment.parent = parent == null ? 0 : parent.id;
            comment.usr = usr;
            comment.content = content;
            comment.time = now();
            for (int i = 0; parent == null && i < books.size(); i++) {
                JSONObject book = books.getJSONObject(i);
                comment.additions.add(new JSONObject().fluentPut("id", String.valueOf(++sLastId)).fluentPut("cmnt_id", comment.id)
                        .fluentPut("book_id", book.getString("book_id")).fluentPut("book_name", book.getString("book_name"))
                        .fluentPut("author", book.getString("book_author")).fluentPut("likers", new JSONArray()));
            }
            COMMENTS.add(comment);
            return reply(0, "OK", comment(comment));
        });
        route(StoreEndpoints.APP + "Comment.Like", (request, usr) -> {
            Comment comment = comment(request.param("cmnt_id", ""));
            return comment == null ? reply(CODE_NOT_BELONG, "no such comment", null)
                    : comment.likers.add(usr) ? reply(0, "OK", null) : reply(CODE_DONE, "liked already", null);
        });
        route(StoreEndpoints.APP + "Comment.Delete", (request, usr) -> {
            Comment comment = comment(request.param("cmnt_id", ""));
            if (comment == null || !comment.usr.equals(usr)) {
                return reply(CODE_NOT_BELONG, "no such comment of yours", null);
            }
            delete(comment);
            return reply(0, "OK", null);
        });
        route(StoreEndpoints.APP + "Book.DownInfo", (request, usr) -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            return book == null ? reply(CODE_NO_BOOK, "no such book", null) : reply(0, "OK", null).fluentPut("command", StoreEndpoints.order(book));
        });
        BackendServer.register("/cloud/booklist", request -> {
            // The user's cloud shelf, newest first, a page (pageIndex, from 1) of PAGE books at a time, gzipped.
            List<JSONObject> books = new ArrayList<JSONObject>();
            for (String entry : CloudEndpoints.shelf(request.param("usr", "")).values()) {
                books.add(JSON.parseObject(entry));
            }
            books.sort((a, b) -> b.getString("ctime").compareTo(a.getString("ctime")));
            JSONObject res = page(books, request.param("pageIndex", "1"), PAGE, "bookList").fluentPut("totalPages", (books.size() + PAGE - 1) / PAGE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
                zip.write(BackendServer.utf8(new JSONObject().fluentPut("status", "0").fluentPut("res", res).toJSONString()));
            }
            return new BackendServer.Response(200, "application/octet-stream", bytes.toByteArray());
        });
    }

    /** Registers a route whose handler runs with the store held, for the user the request names. */
    private static void route(String path, Handler handler) {
        BackendServer.register(path, request -> {
            synchronized (LISTS) {
                String usr = request.param("user_name", request.param("usr", ""));
                return BackendServer.Response.json(handler.handle(request, usr).toJSONString());
            }
        });
    }

    private static void addBooks(BookList list, String books) {
        JSONArray array = JSON.parseArray(books);
        for (int i = 0; array != null && i < array.size(); i++) {
            String id = array.getJSONObject(i).getString("id");
            if (!list.books.containsKey(id)) {
                list.books.put(id, array.getJSONObject(i).getString("desc"));
            }
        }
    }

    private static BookList find(String id) {
        for (BookList list : LISTS) {
            if (String.valueOf(list.id).equals(id)) {
                return list;
            }
        }
        return null;
    }

    private static BookList own(String usr, String id) {
        BookList list = find(id);
        return list != null && list.owner.equals(usr) ? list : null;
    }

    /** The lists that pass, newest first. */
    private static List<BookList> newest(Predicate<BookList> filter) {
        List<BookList> lists = new ArrayList<BookList>();
        for (int i = LISTS.size() - 1; i >= 0; i--) {
            if (filter.test(LISTS.get(i))) {
                lists.add(LISTS.get(i));
            }
        }
        return lists;
    }

    /** Whether other users see the list: public and holding books. */
    private static boolean shown(BookList list) {
        return "public".equals(list.isPublic) && !list.books.isEmpty();
    }

    /** A channel's lists: "hot" by likes and collects, else the newest updated. */
    private static List<BookList> channel(String id) {
        List<BookList> lists = newest(BookListEndpoints::shown);
        if ("hot".equals(id)) {
            lists.sort((a, b) -> b.likers.size() + b.collectors.size() - a.likers.size() - a.collectors.size());
        } else {
            lists.sort((a, b) -> b.updateTime.compareTo(a.updateTime));
        }
        return lists;
    }

    /** A list's tags: the catalog categories of its books. */
    private static Set<String> tags(BookList list) {
        Set<String> tags = new LinkedHashSet<String>();
        for (String id : list.books.keySet()) {
            JSONObject book = StoreEndpoints.book(id);
            if (book != null) {
                tags.add(book.getString("category"));
            }
        }
        return tags;
    }

    private static boolean matches(String word, String... texts) {
        for (String text : texts) {
            if (word.length() > 0 && text.toLowerCase(Locale.ROOT).contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** A list as the list pages show it. */
    private static JSONObject item(BookList list, String usr) {
        int comments = 0;
        for (Comment comment : COMMENTS) {
            comments += comment.listId == list.id && comment.parent == 0 ? 1 : 0;
        }
        return new JSONObject().fluentPut("id", String.valueOf(list.id)).fluentPut("name", list.name)
                .fluentPut("description", list.description).fluentPut("type", list.type).fluentPut("count", list.books.size())
                .fluentPut("user_nick", nick(list.owner)).fluentPut("like", list.likers.size()).fluentPut("fav_num", list.collectors.size())
                .fluentPut("comment_num", comments).fluentPut("tags", tags(list)).fluentPut("cover", "").fluentPut("is_public", list.isPublic)
                .fluentPut("create_time", list.createTime).fluentPut("update_time", list.updateTime)
                .fluentPut("favorite_time", list.collectors.get(usr));
    }

    private static List<JSONObject> items(List<BookList> lists, String usr) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (BookList list : lists) {
            items.add(item(list, usr));
        }
        return items;
    }

    /** A book of a list: the catalog's book with the owner's word on it. */
    private static JSONObject book(String id, String word) {
        JSONObject book = StoreEndpoints.book(id);
        return new JSONObject().fluentPut("id", id).fluentPut("description", word == null ? "" : word).fluentPut("cover", "")
                .fluentPut("name", book == null ? id : book.getString("name")).fluentPut("author", book == null ? "" : book.getString("author"))
                .fluentPut("is_isbn", id.startsWith("ISBN:") ? "yes" : "no").fluentPut("can_add_bookshelf", book == null ? "no" : "yes");
    }

    /** The list's additions (books its comments suggest), oldest first. */
    private static List<JSONObject> additions(BookList list) {
        List<JSONObject> additions = new ArrayList<JSONObject>();
        for (Comment comment : COMMENTS) {
            if (comment.listId == list.id) {
                additions.addAll(comment.additions);
            }
        }
        return additions;
    }

    private static JSONArray likers(JSONObject addition) {
        return addition.getJSONArray("likers");
    }

    private static Comment commentOf(JSONObject addition) {
        return comment(addition.getString("cmnt_id"));
    }

    private static JSONObject addition(JSONObject addition) {
        return new JSONObject().fluentPut("id", addition.getString("id")).fluentPut("book_id", addition.getString("book_id"))
                .fluentPut("name", addition.getString("book_name")).fluentPut("author", addition.getString("author"))
                .fluentPut("cmnt_id", addition.getString("cmnt_id")).fluentPut("nick_name", nick(commentOf(addition).usr))
                .fluentPut("like_num", likers(addition).size()).fluentPut("cover", "");
    }

    private static Comment comment(String id) {
        for (Comment comment : COMMENTS) {
            if (String.valueOf(comment.id).equals(id)) {
                return comment;
            }
        }
        return null;
    }

    /** The replies under a comment, at any depth, oldest first. */
    private static List<Comment> replies(Comment comment) {
        List<Comment> replies = new ArrayList<Comment>();
        for (Comment reply : COMMENTS) {
            for (Comment parent = comment(String.valueOf(reply.parent)); parent != null; parent = comment(String.valueOf(parent.parent))) {
                if (parent == comment) {
                    replies.add(reply);
                    break;
                }
            }
        }
        return replies;
    }

    private static JSONObject comment(Comment comment) {
        JSONArray books = new JSONArray();
        for (JSONObject addition : comment.additions) {
            books.add(new JSONObject().fluentPut("book_id", addition.getString("book_id")).fluentPut("book_name", addition.getString("book_name"))
                    .fluentPut("author", addition.getString("author")).fluentPut("cmnt_id", comment.id).fluentPut("nick_name", nick(comment.usr)));
        }
        return new JSONObject().fluentPut("id", String.valueOf(comment.id)).fluentPut("user_name", comment.usr)
                .fluentPut("user_nick", nick(comment.usr)).fluentPut("avatar", avatar(comment.usr)).fluentPut("time", comment.time)
                .fluentPut("content", comment.content).fluentPut("agree", comment.likers.size()).fluentPut("reply", replies(comment).size())
                .fluentPut("parent", comment.parent == 0 ? "" : String.valueOf(comment.parent)).fluentPut("addition_books", books);
    }

    /** Deletes a comment with its replies. */
    private static void delete(Comment comment) {
        COMMENTS.removeAll(replies(comment));
        COMMENTS.remove(comment);
    }

    private static String nick(String usr) {
        AccountEndpoints.User user = AccountEndpoints.userNamed(usr);
        return user == null || user.nick.length() == 0 ? usr : user.nick;
    }

    private static String avatar(String usr) {
        AccountEndpoints.User user = AccountEndpoints.userNamed(usr);
        return user == null ? "" : user.avatar;
    }

    /** The items that the request's start (from 1) and size ask for, as a reply with body {total, key: [...]}. */
    private static JSONObject page(List<JSONObject> items, BackendServer.Request request, String key) {
        return reply(0, "OK", page(items, Integer.parseInt(request.param("start", "1")), Integer.parseInt(request.param("size", String.valueOf(PAGE))), key));
    }

    /** Page p (from 1) of size items, as {total, key: [...]}. */
    private static JSONObject page(List<JSONObject> items, String p, int size, String key) {
        return page(items, (Integer.parseInt(p) - 1) * size + 1, size, key);
    }

    private static JSONObject page(List<JSONObject> items, int start, int size, String key) {
        JSONArray page = new JSONArray();
        for (int i = Math.max(1, start) - 1; i < items.size() && i < start - 1 + size; i++) {
            page.add(items.get(i));
        }
        return new JSONObject().fluentPut("total", items.size()).fluentPut(key, page);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static JSONObject reply(int code, String msg, JSONObject body) {
        JSONObject reply = new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
        if (body != null) {
            reply.put("body", body);
        }
        return reply;
    }
}
