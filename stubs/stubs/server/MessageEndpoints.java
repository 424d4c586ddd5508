// Part of the backend stand-in: each user's messages and the new-message counts derived from them.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the messages sent to each user (by other users or the service,
 * which {@link #send} stands for), kept for as long as the server runs, and the count of new ones
 * per message module (e.g. "community", "notice", "message") that the app asks for at start.
 */
public class MessageEndpoints {

    /** One stored message. */
    static class Message {
        final String moduleType;
        final long time;

        Message(String moduleType, long time) {
            this.moduleType = moduleType;
            this.time = time;
        }
    }

    /** usr -> messages, oldest first */
    private static final Map<String, List<Message>> MESSAGES = new ConcurrentHashMap<String, List<Message>>();

    /** Stores a message of the module for the user, at the given time (ms). */
    public static void send(String usr, String moduleType, long time) {
        List<Message> list = MESSAGES.get(usr);
        if (list == null) {
            list = new ArrayList<Message>();
            MESSAGES.put(usr, list);
        }
        synchronized (list) {
            list.add(new Message(moduleType, time));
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
    }
}
