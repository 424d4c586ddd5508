// Part of the backend stand-in: the daily sign-in, the sign page and the user's sign state.
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the daily sign-in. Opening the sign page (Sign.Index) as a user
 * signs that user in for the server's day; Sign.Data answers whether the user has signed today,
 * with the server time, and a tip counting the days signed. Kept for as long as the server runs.
 */
class SignEndpoints {

    /** usr -> the days (yyyyMMdd) the user signed in */
    private static final Map<String, Set<String>> DAYS = new ConcurrentHashMap<String, Set<String>>();

    static void register() {
        BackendServer.register("/zybook3/app/app.php?ca=Sign.Index", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String usr = request.param("usr", "");
                if (usr.length() == 0) {
                    return BackendServer.Response.json("{\"code\":1,\"msg\":\"not logged in\"}");
                }
                Set<String> days = DAYS.get(usr);
                if (days == null) {
                    days = ConcurrentHashMap.newKeySet();
                    DAYS.put(usr, days);
                }
                days.add(today());
                return new BackendServer.Response(200, "text/html; charset=utf-8", BackendServer.utf8(
                        "<html><body><p>" + days.size() + "</p></body></html>"));
            }
        });
        BackendServer.register("/zybook3/app/app.php?ca=Sign.Data", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                Set<String> days = DAYS.get(request.param("usr", ""));
                boolean signed = days != null && days.contains(today());
                int count = days == null ? 0 : days.size();
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"isSigned\":" + (signed ? 1 : 0)
                        + ",\"cacheTime\":1200,\"currentTs\":" + System.currentTimeMillis() / 1000
                        + ",\"button\":[{\"icon\":\"\",\"text\":\"" + (signed ? "已签到" : "签到")
                        + "\",\"url\":\"\"}],\"tip\":[{\"id\":\"days\",\"name\":\"已签到" + count + "天\",\"url\":\"\"}]}}");
            }
        });
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
