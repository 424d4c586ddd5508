// Part of the backend stand-in: each user's messages and the new-message counts derived from them.
package stubs.server;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the backend stand-in: the messages sent to each user (by other users or the service,
 * which {@link #send} stands for), kept for as long as the server runs, and the count of new ones
 * per message module (e.g. "community", "notice", "message") that the app asks for at start.
 * The message screen reads them back: a module's groups, and a group's messages newest first,
 * page by page.
 */
public class MessageEndpoints {

    /** One stored message. */
    static class Message {
        final long id = NEXT_ID.incrementAndGet();
        final String moduleType;
        final String groupType;
        final String title;
        final String content;
        final long time;

        Message(String moduleType, String groupType, String title, String content, long time) {
            this.moduleType = moduleType;
            this.groupType = groupType;
            this.title = title;
            this.content = content;
            this.time = time;
        }
    }

    static final int PAGE_SIZE = 20;
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /** usr -> messages, oldest first */
    private static final Map<String, List<Message>> MESSAGES = new ConcurrentHashMap<String, List<Message>>();

    /** Stores a message of the module for the user, at the given time (ms). */
    public static void send(String usr, String moduleType, long time) {
        send(usr, moduleType, "", "", "", time);
    }

    /** Stores a message of the module's group for the user, at the given time (ms). */
    public static void send(String usr, String moduleType, String groupType, String title, String content, long time) {
        List<Message> list = MESSAGES.get(usr);
        if (list == null) {
            list = new ArrayList<Message>();
            MESSAGES.put(usr, list);
        }
        synchronized (list) {
            list.add(new Message(moduleType, groupType, title, content, time));
        }
    }

    static void register() {
        // Per module the user has messages in: how many came after "timestamp" and when the newest
        // of those came (0 when none did).
        BackendServer.register("/zybook3/app/app.php?ca=Msg.Num", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                long since;
                try {
                    since = Long.parseLong(request.param("timestamp", "0"));
                } catch (NumberFormatException e) {
                    return BackendServer.Response.json("{\"code\":1,\"msg\":\"bad timestamp\"}");
                }
                Map<String, long[]> counts = new LinkedHashMap<String, long[]>();
                List<Message> list = MESSAGES.get(request.param("usr", ""));
                if (list != null) {
                    synchronized (list) {
                        for (Message message : list) {
                            long[] count = counts.get(message.moduleType);
                            if (count == null) {
                                count = new long[2];
                                counts.put(message.moduleType, count);
                            }
                            if (message.time > since) {
                                count[0]++;
                                count[1] = Math.max(count[1], message.time);
                            }
                        }
                    }
                }
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, long[]> entry : counts.entrySet()) {
                    body.append(body.length() == 0 ? "" : ",").append("{\"type\":\"").append(entry.getKey())
                            .append("\",\"num\":").append(entry.getValue()[0]).append(",\"time\":").append(entry.getValue()[1]).append('}');
                }
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":[" + body + "]}");
            }
        });
        // The module's groups, newest first: one row per group with its newest message.
        BackendServer.register("/zybk/api/message/groups", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                Map<String, Message> newest = new LinkedHashMap<String, Message>();
                for (Message message : messages(request.param("usr", ""), request.param("moduleType", ""), null)) {
                    if (message.groupType.length() > 0 && !newest.containsKey(message.groupType)) {
                        newest.put(message.groupType, message);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Message message : newest.values()) {
                    Map<String, Object> row = row(message);
                    row.put("id", message.groupType);
                    row.put("title", message.groupType);
                    row.put("type", message.groupType);
                    row.put("style", "msg_group");
                    row.put("styleName", "msg_group");
                    rows.add(row);
                }
                return page(rows, "", rows.size());
            }
        });
        // One page of the group's messages, newest first, after the message "lastId" (the first
        // page when empty); the page's last id asks for the next.
        BackendServer.register("/zybk/api/message/list", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                List<Message> all = messages(request.param("usr", ""), request.param("moduleType", ""), request.param("groupType", ""));
                String lastId = request.param("lastId", "");
                int from = 0;
                for (int i = 0; i < all.size(); i++) {
                    if (lastId.equals(String.valueOf(all.get(i).id))) {
                        from = i + 1;
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Message message : all.subList(from, Math.min(all.size(), from + PAGE_SIZE))) {
                    rows.add(row(message));
                }
                return page(rows, rows.isEmpty() ? lastId : String.valueOf(rows.get(rows.size() - 1).get("id")), all.size());
            }
        });
    }

    /** The user's messages of the module (and group, unless null), newest first. */
    private static List<Message> messages(String usr, String moduleType, String groupType) {
        List<Message> found = new ArrayList<Message>();
        List<Message> list = MESSAGES.get(usr);
        if (list != null) {
            synchronized (list) {
                for (Message message : list) {
                    if (message.moduleType.equals(moduleType) && (groupType == null || message.groupType.equals(groupType))) {
                        found.add(message);
                    }
                }
            }
        }
        Collections.sort(found, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return a.time != b.time ? (a.time < b.time ? 1 : -1) : (a.id < b.id ? 1 : -1);
            }
        });
        return found;
    }

    private static Map<String, Object> row(Message message) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", String.valueOf(message.id));
        row.put("title", message.title);
        row.put("content", message.content);
        row.put("type", message.groupType);
        row.put("publishTime", String.valueOf(message.time));
        row.put("isRead", 0);
        return row;
    }

    private static BackendServer.Response page(List<Map<String, Object>> rows, String lastId, int totalCount) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("msgList", rows);
        body.put("lastId", lastId);
        body.put("totalCount", totalCount);
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("code", 0);
        root.put("msg", "");
        root.put("body", body);
        return BackendServer.Response.json(JSON.toJSONString(root));
    }
}
