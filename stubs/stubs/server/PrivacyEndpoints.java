// Part of the backend stand-in: the user's privacy settings of the message settings page.
package stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the user's privacy settings of the message settings page, kept
 * per user for as long as the server runs. Only "author's letters" (kinds 4) is a setting the app
 * shows; it is on until the user turns it off.
 */
class PrivacyEndpoints {

    static final int KINDS_AUTHOR_PUSH = 4;

    /** usr -> kinds -> on */
    private static final Map<String, Map<Integer, Boolean>> SETTINGS = new ConcurrentHashMap<String, Map<Integer, Boolean>>();

    static void register() {
        BackendServer.register("/zyuc/api/homepage/home/privacy", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                boolean on = isOn(request.param("usr", ""), KINDS_AUTHOR_PUSH);
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"author_notice\":\""
                        + (on ? "open" : "close") + "\"}}");
            }
        });
        BackendServer.register("/zyuc/api/homepage/home/setprivacy", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String usr = request.param("usr", "");
                int kinds;
                try {
                    kinds = Integer.parseInt(request.param("kinds", ""));
                } catch (NumberFormatException e) {
                    return BackendServer.Response.json("{\"code\":1,\"msg\":\"bad kinds\"}");
                }
                String status = request.param("status", "");
                boolean on = "1".equals(status) || "open".equals(status);
                Map<Integer, Boolean> user = SETTINGS.get(usr);
                if (user == null) {
                    user = new ConcurrentHashMap<Integer, Boolean>();
                    SETTINGS.put(usr, user);
                }
                user.put(kinds, on);
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"author_notice\":\""
                        + (isOn(usr, KINDS_AUTHOR_PUSH) ? "1" : "0") + "\"}}");
            }
        });
    }

    private static boolean isOn(String usr, int kinds) {
        Map<Integer, Boolean> user = SETTINGS.get(usr);
        Boolean on = user == null ? null : user.get(kinds);
        return on == null || on;
    }
}
