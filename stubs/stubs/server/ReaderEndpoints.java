// Part of the backend stand-in: the reader's routes (error reports, the right to post, ideas and their praise, the book's circle, update notices).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the backend stand-in: what the reader asks for. Error reports on a book's text are kept
 * per book ({@link #reports}). Posting an idea needs a signed-in user with a bound phone (the
 * account server's users). The ideas on a store book are the public ones that its readers
 * backed up to the cloud (CloudEndpoints): the percent ideas (scale notes) grouped by the percent
 * of the chapter where they were written, the paragraph ideas (notes with a remark) by paragraph.
 * Their counts and lists come from them, and the book's best notes (the most praised); each
 * reader's praise is kept per idea ({@link #praisesOf}), and the book's circle (its page and its
 * count of new posts) shows them too.
 */
public class ReaderEndpoints {

    /** Ideas written in the last week count as the circle's new posts. */
    private static final long RECENT_MS = 7L * 24 * 3600 * 1000;

    /** book id -> the reports received: type and the reported text */
    private static final Map<String, List<String[]>> REPORTS = new ConcurrentHashMap<String, List<String[]>>();
    /** idea (user:unique) -> the users who praised it */
    private static final Map<String, Set<String>> PRAISES = new ConcurrentHashMap<String, Set<String>>();
    /** The ideas' numbers, where a list counts them by number: idea -> number and back. */
    private static final Map<String, Integer> NUMBERS = new ConcurrentHashMap<String, Integer>();
    private static final Map<Integer, String> NUMBERED = new ConcurrentHashMap<Integer, String>();
    /** user -> the books whose new chapters the user is told of */
    private static final Map<String, Set<String>> UPDATE_NOTIFY = new ConcurrentHashMap<String, Set<String>>();

    static void register() {
        // An error in the text: kept when it names its kind and the text, else refused.
        BackendServer.register(StoreEndpoints.APP + "Book.FindError", request -> {
            String type = request.param("type", ""), message = request.param("message", "");
            if (!type.matches("[0-5]") || message.trim().isEmpty()) {
                return BackendServer.Response.json("{\"code\":1,\"msg\":\"incomplete report\"}");
            }
            REPORTS.computeIfAbsent(request.param("bookid", "0"), k -> new CopyOnWriteArrayList<String[]>())
                    .add(new String[]{type, message});
            return new BackendServer.Response(200, "text/plain; charset=utf-8", BackendServer.utf8("ok"));
        });
        // The account's right to post (an idea, a comment): a signed-in user with a bound phone.
        BackendServer.register(StoreEndpoints.APP + "Account.Auth", request -> {
            AccountEndpoints.User user = AccountEndpoints.userNamed(request.param("usr", ""));
            if (user == null) {
                return BackendServer.Response.json("{\"code\":50000,\"msg\":\"not signed in\"}");
            }
            return user.phone.isEmpty() ? BackendServer.Response.json("{\"code\":50001,\"msg\":\"no phone bound\"}")
                    : reply(new JSONObject());
        });
        // The counts of the chapters from startChapterId on (step more), with their ideas when asked (fetchData=1).
        BackendServer.register(StoreEndpoints.APP + "Idea.PercentNum", request -> counts(request, true));
        BackendServer.register(StoreEndpoints.APP + "Idea.ParagraphNum", request -> counts(request, false));
        // A page of the ideas of the groups named in value (comma-separated), and the groups' totals.
        BackendServer.register(StoreEndpoints.APP + "Idea.PercentList", request -> list(request, true));
        BackendServer.register(StoreEndpoints.APP + "Idea.ParagraphList", request -> list(request, false));
        // The user's praise of an idea (by its topic or its number), given or taken back.
        BackendServer.register(StoreEndpoints.APP + "Idea.Praise", request -> {
            String usr = request.param("usr", ""), topic = request.param("topicId", "");
            topic = topic.matches("[0-9]+") ? NUMBERED.get(Integer.parseInt(topic)) : topic;
            if (usr.isEmpty() || topic == null || topic.isEmpty()) {
                return BackendServer.Response.json("{\"code\":1,\"msg\":\"who praises what\"}");
            }
            Set<String> users = PRAISES.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet());
            if (!users.remove(usr)) {
                users.add(usr);
            }
            return reply(new JSONObject().fluentPut("like_num", users.size()));
        });
        // The book's best notes: its public ideas, the most praised first, a page at a time.
        BackendServer.register(StoreEndpoints.APP + "Idea.Wonderful", request -> {
            String bookId = request.param("bookId", "");
            JSONObject book = StoreEndpoints.book(bookId);
            List<JSONObject> ideas = ideas(bookId, true, request.param("usr", ""));
            ideas.addAll(ideas(bookId, false, request.param("usr", "")));
            ideas.sort((a, b) -> a.getIntValue("like_num") != b.getIntValue("like_num") ? b.getIntValue("like_num") - a.getIntValue("like_num")
                    : Long.compare(b.getLongValue("marktime"), a.getLongValue("marktime")));
            int size = Math.max(1, Integer.parseInt(request.param("pageSize", "10")));
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            JSONArray list = new JSONArray();
            for (JSONObject idea : ideas.subList(Math.min(ideas.size(), (page - 1) * size), Math.min(ideas.size(), page * size))) {
                list.add(new JSONObject().fluentPut("id", number(idea.getString("topic_id"))).fluentPut("status", "normal")
                        .fluentPut("liked", idea.getIntValue("liked") == 1).fluentPut("like_num", idea.getIntValue("like_num"))
                        .fluentPut("name", idea.getString("user")).fluentPut("content", idea.getString("content"))
                        .fluentPut("circle", new JSONObject().fluentPut("circle_code", bookId).fluentPut("circle_name", book.getString("name")))
                        .fluentPut("user", new JSONObject().fluentPut("name", idea.getString("user")).fluentPut("nick", idea.getString("nick_name")))
                        .fluentPut("ext", new JSONObject().fluentPut("note", new JSONObject().fluentPut("chapter", idea.getIntValue("chapterId"))
                                .fluentPut("book", Integer.parseInt(bookId)))));
            }
            return reply(new JSONObject().fluentPut("list", list).fluentPut("noteCount", ideas.size())
                    .fluentPut("pageInfo", new JSONObject().fluentPut("current_page", page).fluentPut("page_size", size)
                            .fluentPut("total_page", (ideas.size() + size - 1) / size).fluentPut("total_record", ideas.size())));
        });
        // The new posts of the book's circle: the public ideas of the last week.
        BackendServer.register(StoreEndpoints.APP + "Circle.RecentCount", request -> {
            int recent = 0;
            for (JSONObject idea : ideas(request.param("bid", ""), true, "")) {
                recent += System.currentTimeMillis() - idea.getLongValue("marktime") < RECENT_MS ? 1 : 0;
            }
            return BackendServer.Response.json(new JSONObject().fluentPut("recentCount", recent)
                    .fluentPut("chapterDiscussion", new JSONArray()).toString());
        });
        // Rewarding the author: the book and its author; nothing is paid here.
        BackendServer.register(StoreEndpoints.APP + "Book.Reward", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            return new BackendServer.Response(book == null ? 404 : 200, "text/html; charset=utf-8", BackendServer.utf8(book == null
                    ? "<html><body>No such book.</body></html>" : "<html><body><h1>" + book.getString("name") + "</h1><p>"
                    + book.getString("author") + "</p></body></html>"));
        });
        // A signed-in user's update notice for a book: asked for, or set on (set=1) or off (set=0).
        BackendServer.register(StoreEndpoints.APP + "Book.UpdateNotify", request -> updateNotify(request, null));
        BackendServer.register(StoreEndpoints.APP + "Book.ChangeUpdateNotify", request -> updateNotify(request, "1".equals(request.param("set", ""))));
        // The book's circle: its readers' public ideas, newest first.
        BackendServer.register(StoreEndpoints.APP + "Book.Bbs", request -> {
            JSONObject book = StoreEndpoints.book(request.param("bid", ""));
            StringBuilder html = new StringBuilder("<html><body><h1>" + (book == null ? "" : book.getString("name")) + "</h1>");
            List<JSONObject> ideas = ideas(request.param("bid", ""), true, "");
            ideas.sort((a, b) -> Long.compare(b.getLongValue("marktime"), a.getLongValue("marktime")));
            for (JSONObject idea : ideas) {
                html.append("<p>").append(idea.getString("nick_name")).append(": ").append(idea.getString("content")).append("</p>");
            }
            return new BackendServer.Response(200, "text/html; charset=utf-8", BackendServer.utf8(html.append("</body></html>").toString()));
        });
    }

    /** The idea's number, given when it is first listed by number. */
    private static synchronized int number(String topic) {
        Integer number = NUMBERS.get(topic);
        if (number == null) {
            number = NUMBERS.size() + 1;
            NUMBERS.put(topic, number);
            NUMBERED.put(number, topic);
        }
        return number;
    }

    /** The users who praised the idea. */
    public static Set<String> praisesOf(String topic) {
        return PRAISES.getOrDefault(topic, ConcurrentHashMap.newKeySet());
    }

    /** The reports on the book: kind and text each. */
    public static List<String[]> reports(String bookId) {
        return REPORTS.getOrDefault(bookId, new CopyOnWriteArrayList<String[]>());
    }

    /** The chapters' counts by group, and, with fetchData=1, their ideas by group. */
    private static BackendServer.Response counts(BackendServer.Request request, boolean percent) {
        int start = Integer.parseInt(request.param("startChapterId", "1"));
        int step = Integer.parseInt(request.param("step", "0"));
        JSONObject counts = new JSONObject(), data = new JSONObject();
        for (int chapter = start; chapter <= start + step; chapter++) {
            Map<String, JSONArray> groups = groups(request.param("bookId", ""), percent, chapter, request.param("usr", ""));
            JSONObject count = new JSONObject();
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                count.put(group.getKey(), group.getValue().size());
            }
            counts.put(String.valueOf(chapter), count);
            if ("1".equals(request.param("fetchData", "0"))) {
                data.put(String.valueOf(chapter), groups);
            }
        }
        return reply(new JSONObject().fluentPut("chapter_counts", counts).fluentPut("data", data));
    }

    /** A page (size a page) of each asked group's ideas, and the totals of those groups. */
    private static BackendServer.Response list(BackendServer.Request request, boolean percent) {
        int size = Integer.parseInt(request.param("size", "10"));
        int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
        Map<String, JSONArray> groups = groups(request.param("bookId", ""), percent,
                Integer.parseInt(request.param("chapterId", "0")), request.param("usr", ""));
        JSONObject total = new JSONObject(), data = new JSONObject();
        for (String asked : request.param("value", "").split(",")) {
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                if (!asked.isEmpty() && Double.parseDouble(asked) == Double.parseDouble(group.getKey())) {
                    JSONArray ideas = group.getValue();
                    total.put(group.getKey(), ideas.size());
                    data.put(group.getKey(), new JSONArray(ideas.subList(Math.min(ideas.size(), (page - 1) * size),
                            Math.min(ideas.size(), page * size))));
                }
            }
        }
        return reply(new JSONObject().fluentPut("total", total).fluentPut("data", data));
    }

    /** The chapter's public ideas by group: the percent (0 to 100) or the paragraph where they were written. */
    private static Map<String, JSONArray> groups(String bookId, boolean percent, int chapter, String asker) {
        Map<String, JSONArray> groups = new TreeMap<String, JSONArray>();
        for (JSONObject idea : ideas(bookId, percent, asker)) {
            if (idea.getIntValue("chapterId") == chapter) {
                groups.computeIfAbsent(idea.getString("group"), k -> new JSONArray()).add(idea);
            }
        }
        return groups;
    }

    /**
     * The store book's public ideas, each as the app reads an idea of the server (its topic id is
     * the writer and the idea's unique check), with its chapter, group and time; liked for the asker.
     */
    private static List<JSONObject> ideas(String bookId, boolean percent, String asker) {
        List<JSONObject> ideas = new ArrayList<JSONObject>();
        JSONObject book = StoreEndpoints.book(bookId);
        if (book == null) {
            return ideas;
        }
        for (Map.Entry<String, JSONObject> reader : CloudEndpoints.readingDataNamed(book.getString("name")).entrySet()) {
            AccountEndpoints.User user = AccountEndpoints.userNamed(reader.getKey());
            for (Object one : reader.getValue().getJSONObject(percent ? "bookScaleNotes" : "booknotes").values()) {
                JSONObject note = (JSONObject) one;
                if (note.getIntValue("notesType") != 2 || note.getString("remark") == null || note.getString("remark").isEmpty()) {
                    continue;
                }
                String topic = reader.getKey() + ":" + note.getString("uniquecheck");
                Set<String> praised = PRAISES.getOrDefault(topic, ConcurrentHashMap.newKeySet());
                ideas.add(new JSONObject().fluentPut("topic_id", topic).fluentPut("content", note.getString("remark"))
                        .fluentPut("nick_name", user == null || user.nick.isEmpty() ? reader.getKey() : user.nick)
                        .fluentPut("user", reader.getKey()).fluentPut("circle_id", bookId)
                        .fluentPut("uniq_check", note.getString("uniquecheck")).fluentPut("like_num", praised.size())
                        .fluentPut("liked", praised.contains(asker) ? 1 : 0).fluentPut("chapterId", note.getIntValue("chapterId"))
                        .fluentPut("marktime", note.getLongValue("marktime"))
                        .fluentPut("group", percent ? String.valueOf(Math.round(note.getDoubleValue("scale") * 10000) / 100.0)
                                : String.valueOf((double) note.getIntValue("paragraphId"))));
            }
        }
        return ideas;
    }

    private static BackendServer.Response updateNotify(BackendServer.Request request, Boolean on) {
        String usr = request.param("usr", ""), bookId = request.param("bookId", "");
        if (AccountEndpoints.userNamed(usr) == null || StoreEndpoints.book(bookId) == null) {
            return BackendServer.Response.json("{\"code\":50000,\"msg\":\"not signed in or no such book\"}");
        }
        Set<String> books = UPDATE_NOTIFY.computeIfAbsent(usr, k -> ConcurrentHashMap.newKeySet());
        if (on != null && on) {
            books.add(bookId);
        } else if (on != null) {
            books.remove(bookId);
        }
        return reply(new JSONObject().fluentPut("state", books.contains(bookId)));
    }

    private static BackendServer.Response reply(JSONObject body) {
        return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("msg", "").fluentPut("body", body).toString());
    }
}
