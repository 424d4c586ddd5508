// Part of the backend stand-in: each user's messages, their read state, the new-message counts derived from them, and the message channel's task configs.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
 * per message module and group (e.g. "community", "notice", "message") that the app asks for at
 * start: the unread ones. The message screen reads them back: a module's groups, and a group's
 * messages newest first, page by page; it marks them read, one or a group at a time, deletes one
 * and clears them all.
 * The message channel's task configs (Msg.Task) are the server's too: {@link #setTask} stands for
 * the service publishing a new version of a task, which the app is sent when it asks with another.
 * The server publishes the side-menu config (task 8) that ships with it, the data file slide.json
 * beside this class: its plugin row lists the plugins with their addresses on this server.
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
        volatile boolean read;

        Message(String moduleType, String groupType, String title, String content, long time) {
            this.moduleType = moduleType;
            this.groupType = groupType;
            this.title = title;
            this.content = content;
            this.time = time;
        }
    }

    static final int PAGE_SIZE = 20;
    /** MsgConfig.MSG_TASK_ID_SLIDE: the side menu's config */
    static final int TASK_SLIDE = 8;
    static final String SLIDE_FILE = "stubs/stubs/server/slide.json";
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /** usr -> messages, oldest first */
    private static final Map<String, List<Message>> MESSAGES = new ConcurrentHashMap<String, List<Message>>();
    /** task id -> its config: task, version, interval, flag, preTime, data, route */
    private static final Map<Integer, Map<String, Object>> TASKS = new ConcurrentHashMap<Integer, Map<String, Object>>();

    /** Publishes a version of the channel task, its data handed to the app's handler of that task. */
    public static void setTask(int task, String version, String data) {
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        config.put("task", task);
        config.put("version", version);
        config.put("interval", 0);
        config.put("flag", "Y");
        config.put("preTime", 0);
        config.put("data", data);
        config.put("route", 0);
        TASKS.put(task, config);
    }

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
        publishSlide();
        // Per module and group the user has messages in: how many unread ones came after
        // "timestamp" and when the newest of those came (0 when none did).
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
                            for (String type : new String[]{message.moduleType, message.groupType}) {
                                long[] count = counts.get(type);
                                if (count == null && type.length() > 0) {
                                    count = new long[2];
                                    counts.put(type, count);
                                }
                                if (count != null && message.time > since && !message.read) {
                                    count[0]++;
                                    count[1] = Math.max(count[1], message.time);
                                }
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
        // Marks the messages "msgIds" (comma separated) of the user read.
        BackendServer.register("/zybk/api/message/setRead", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                List<String> ids = Arrays.asList(request.param("msgIds", "").split(","));
                int marked = 0;
                for (Message message : messages(request.param("usr", ""), request.param("moduleType", ""), null)) {
                    if (ids.contains(String.valueOf(message.id))) {
                        message.read = true;
                        marked++;
                    }
                }
                return done(marked, "no such message");
            }
        });
        // Marks all the user's messages of the module's group read.
        BackendServer.register("/zybk/api/message/setReadAll", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                List<Message> group = messages(request.param("usr", ""), request.param("moduleType", ""), request.param("groupType", ""));
                for (Message message : group) {
                    message.read = true;
                }
                return done(1, "");
            }
        });
        // Deletes the messages "msgIds" (comma separated) of the user.
        BackendServer.register("/zybk/api/message/delete", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                List<String> ids = Arrays.asList(request.param("msgIds", "").split(","));
                int deleted = 0;
                List<Message> list = MESSAGES.get(request.param("usr", ""));
                if (list != null) {
                    synchronized (list) {
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (ids.contains(String.valueOf(list.get(i).id))) {
                                list.remove(i);
                                deleted++;
                            }
                        }
                    }
                }
                return done(deleted, "no such message");
            }
        });
        // Deletes all the user's messages.
        BackendServer.register("/zybook3/app/app.php?ca=ClientApi_Message.DelAll", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                MESSAGES.remove(request.param("usr", ""));
                return done(1, "");
            }
        });
        // The channel tasks asked for ("tasks" and their "versions", comma separated) whose
        // published version the app doesn't have yet.
        BackendServer.register("/zybook3/app/app.php?ca=Msg.Task", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String[] tasks = request.param("tasks", "").split(",");
                String[] versions = request.param("versions", "").split(",");
                List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < tasks.length; i++) {
                    Map<String, Object> config;
                    try {
                        config = TASKS.get(Integer.valueOf(tasks[i].trim()));
                    } catch (NumberFormatException e) {
                        return BackendServer.Response.json("{\"code\":1,\"msg\":\"bad tasks\"}");
                    }
                    if (config != null && !config.get("version").equals(i < versions.length ? versions[i] : "0")) {
                        data.add(config);
                    }
                }
                Map<String, Object> root = new LinkedHashMap<String, Object>();
                root.put("code", 0);
                root.put("data", data);
                return BackendServer.Response.json(JSON.toJSONString(root));
            }
        });
    }

    /** Publishes the side-menu config of slide.json, each plugin's address (a path) on this server. */
    private static void publishSlide() {
        JSONObject slide;
        try {
            slide = JSON.parseObject(new String(Files.readAllBytes(Paths.get(SLIDE_FILE)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("the side-menu config " + SLIDE_FILE, e);
        }
        for (Object line : slide.getJSONArray("lines")) {
            for (Object row : ((JSONObject) line).getJSONArray("rows")) {
                for (Object plugin : ((JSONObject) row).getJSONArray("children")) {
                    ((JSONObject) plugin).put("url", StoreEndpoints.base() + ((JSONObject) plugin).getString("url"));
                }
            }
        }
        setTask(TASK_SLIDE, "1", slide.toJSONString());
    }

    /** Code 0 when the action changed something, else 1 with the reason. */
    private static BackendServer.Response done(int changed, String reason) {
        return BackendServer.Response.json(changed > 0 ? "{\"code\":0,\"msg\":\"\"}" : "{\"code\":1,\"msg\":\"" + reason + "\"}");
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
        row.put("url", ""); // the page a message leads to: these lead nowhere, opening one marks it read
        row.put("isRead", message.read ? 1 : 0);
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
