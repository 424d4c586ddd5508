// Part of the backend stand-in: reading task reports and the smaller tools' routes.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the reading tasks that the app reports (Act=taskReport), kept per
 * user and day for as long as the server runs; the week's read time of the shelf is counted from them.
 * The help centre page, and the two files that the network diagnosis fetches. The log agent and
 * the report logs keep what they receive per topic ({@link #received}). The gift centre offers one
 * gift that each signed-in user receives once.
 */
public class MiscEndpoints {

    /** The report type of read time (the app's ReadTaskUtil). */
    private static final int TYPE_READ = 6;

    /** The gift's picture (a placeholder), beside this file. */
    static final String GIFT_IMAGE = "stubs/stubs/server/gift.png";

    /** The users who received the gift. */
    private static final Set<String> GIFTED = ConcurrentHashMap.newKeySet();

    /** topic -> the logs and reports received */
    private static final Map<String, List<byte[]>> LOGS = new ConcurrentHashMap<String, List<byte[]>>();

    /** user -> day (yyyy-MM-dd) -> seconds read */
    private static final Map<String, Map<String, Integer>> READ_SECONDS = new ConcurrentHashMap<String, Map<String, Integer>>();

    static void register() {
        BackendServer.register("/zybook3/u/p/api.php?Act=taskReport", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String user = request.param("user_name", "");
                if (user.length() == 0) {
                    return BackendServer.Response.json("{\"code\":1,\"msg\":\"no user\"}");
                }
                JSONArray tasks = new JSONArray(request.param("data", "[]"));
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    if (task.optInt("type") == TYPE_READ) {
                        addReadTime(user, task.getJSONObject("data"));
                    }
                }
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"days\":" + days(user).size() + "}}");
            }
        });
        // The help centre: its button opens the app's network diagnosis through the page's bridge.
        BackendServer.register("/zybook3/app/app.php?ca=Help.Index", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                return new BackendServer.Response(200, "text/html; charset=utf-8", BackendServer.utf8(
                        "<html><body><h3>帮助与反馈</h3><p>打不开书城、下载失败时，请先诊断网络。</p><button onclick=\"TorbeDorJS.do_command("
                        + "'{&quot;Action&quot;:&quot;openURL&quot;,&quot;Data&quot;:&quot;page://main/NetworkDiagnoseFragment&quot;}')\">网络诊断</button></body></html>"));
            }
        });
        // What the network diagnosis fetches from the service and from its CDN: a server that answers says "ok".
        BackendServer.Endpoint up = new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                return new BackendServer.Response(200, "text/plain; charset=utf-8", BackendServer.utf8("ok"));
            }
        };
        BackendServer.register("/book3/network.html", up);
        BackendServer.register("/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt", up);
        // The log agent: a frame of the form text (topic, messageMD5) and the message, each after its 4-byte length.
        BackendServer.register("/log/agent", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.body));
                byte[] form = new byte[in.readInt()];
                in.readFully(form);
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                Map<String, String> fields = new HashMap<String, String>();
                for (String pair : new String(form, "UTF-8").split("&")) {
                    int index = pair.indexOf('=');
                    fields.put(pair.substring(0, Math.max(index, 0)), pair.substring(index + 1));
                }
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(message)) {
                    md5.append(String.format("%02x", b));
                }
                if (!md5.toString().equals(fields.get("messageMD5"))) {
                    return new BackendServer.Response(400, "application/json; charset=utf-8", BackendServer.utf8("{\"code\":1,\"msg\":\"bad md5\"}"));
                }
                return keep(fields.get("topic"), message);
            }
        });
        // The report logs: form posts of a topic and its data.
        BackendServer.Endpoint log = new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                return keep(request.param("topic", null), BackendServer.utf8(request.param("data", "")));
            }
        };
        BackendServer.register("/log_agent/rlog", log);
        BackendServer.register("/log_agent/pflog", log);
        // The gift centre: one gift on offer that each user receives once (signed in) on its page.
        BackendServer.register("/zybook3/app/app.php?ca=User_GiftCenter.Index", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                if (GIFTED.contains(request.param("usr", ""))) {
                    return BackendServer.Response.json("{\"code\":\"1\",\"msg\":\"no gift\"}");
                }
                String base = "http://127.0.0.1:" + BackendServer.port();
                return BackendServer.Response.json("{\"code\":\"0\",\"isPop\":true,\"isLogin\":true,\"time\":" + System.currentTimeMillis() / 1000
                        + ",\"imgUrl\":\"" + base + "/gift/gift.png\",\"goUrl\":\"" + base + "/zybook3/app/app.php?ca=User_GiftCenter.Receive\"}");
            }
        });
        BackendServer.register("/zybook3/app/app.php?ca=User_GiftCenter.Receive", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String usr = request.param("usr", "");
                String text = usr.length() == 0 ? "请先登录" : GIFTED.add(usr) ? "礼物已领取" : "礼物已经领过了";
                return new BackendServer.Response(200, "text/html; charset=utf-8", BackendServer.utf8("<html><body><p>" + text + "</p></body></html>"));
            }
        });
        BackendServer.register("/gift/gift.png", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                return new BackendServer.Response(200, "image/png", Files.readAllBytes(Paths.get(GIFT_IMAGE)));
            }
        });
    }

    /** Each day's books ("d1": bid, time in seconds) are added to what the user read that day; "history" holds no day. */
    private static void addReadTime(String user, JSONObject data) throws Exception {
        Map<String, Integer> days = days(user);
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String day = keys.next();
            JSONArray books = "history".equals(day) ? null : data.getJSONObject(day).optJSONArray("d1");
            for (int i = 0; books != null && i < books.length(); i++) {
                days.merge(day, books.getJSONObject(i).optInt("time"), Integer::sum);
            }
        }
    }

    private static BackendServer.Response keep(String topic, byte[] message) {
        if (topic == null || topic.length() == 0) {
            return BackendServer.Response.json("{\"code\":1,\"msg\":\"no topic\"}");
        }
        received(topic).add(message);
        return BackendServer.Response.json("{\"code\":0,\"msg\":\"\"}");
    }

    /** The messages received under a topic, oldest first. */
    public static List<byte[]> received(String topic) {
        return LOGS.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<byte[]>());
    }

    /** The days the user read, with the seconds of each. */
    static Map<String, Integer> days(String user) {
        return READ_SECONDS.computeIfAbsent(user, key -> new ConcurrentHashMap<String, Integer>());
    }
}
