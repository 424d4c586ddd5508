// Part of the backend stand-in: the daily sign-in, the sign page and the user's sign state.
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the daily sign-in. Opening the sign page (Sign.Index) as a user
 * signs that user in for the server's day; Sign.Data answers whether the user has signed today,
 * with the server time, and a tip counting the days signed. Kept for as long as the server runs.
 * Sign.Calendar answers a day's card, Shelf.DigestReadTime the week's read time from the reading
 * tasks reported (MiscEndpoints), Shelf.DigestList the digests for the shelf's head.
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
                Set<String> days = DAYS.computeIfAbsent(usr, key -> ConcurrentHashMap.<String>newKeySet());
                boolean signedNow = days.add(today());
                // The page tells the app through its JS bridge that the user has signed today.
                return new BackendServer.Response(200, "text/html; charset=utf-8", BackendServer.utf8(
                        "<html><body><p>" + (signedNow ? "签到成功" : "今日已签到") + "，已签到" + days.size() + "天</p>"
                        + "<script>TorbeDorJS.do_command('{\"Action\":\"client\",\"Data\":{\"Enable\":\"Sign\",\"Signed\":true}}')</script>"
                        + "</body></html>"));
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
        BackendServer.register("/zybook3/app/app.php?ca=Sign.Calendar", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String date = request.param("date", "");
                Date day = date.length() == 0 ? new Date() : new SimpleDateFormat("yyyyMMdd").parse(date);
                Set<String> days = DAYS.get(request.param("usr", ""));
                String key = new SimpleDateFormat("yyyyMMdd").format(day);
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"date\":\"" + key
                        + "\",\"title\":\"" + new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(day)
                        + "\",\"signed\":" + (days != null && days.contains(key)) + ",\"signedDays\":" + (days == null ? 0 : days.size()) + "}}");
            }
        });
        // The week's read time: the seconds that the user's reading tasks reported for the days since Monday.
        BackendServer.register("/zybook3/app/app.php?ca=Shelf.DigestReadTime", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                Calendar monday = Calendar.getInstance(Locale.CHINA);
                monday.setFirstDayOfWeek(Calendar.MONDAY);
                monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String week = new SimpleDateFormat("yyyy-MM-dd").format(monday.getTime());
                int seconds = 0;
                for (Map.Entry<String, Integer> day : MiscEndpoints.days(request.param("usr", "")).entrySet()) {
                    if (day.getKey().compareTo(week) >= 0) {
                        seconds += day.getValue();
                    }
                }
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"activityId\":\"week" + week
                        + "\",\"jumpUrl\":\"\",\"readingTime\":" + seconds / 60 + ",\"totalTime\":" + 7 * 24 * 60 + "}}");
            }
        });
        // The digests on the shelf's head: the lines kept below, each shown until the end of the day.
        BackendServer.register("/zybook3/app/app.php?ca=Shelf.DigestList", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59:59";
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < DIGESTS.length; i++) {
                    list.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i + 1).append("\",\"digest\":\"").append(DIGESTS[i][0])
                            .append("\",\"name\":\"").append(DIGESTS[i][1]).append("\",\"pic\":\"\",\"endTime\":\"").append(end).append("\"}");
                }
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":[" + list + "]}");
            }
        });
    }

    /** The digests the server keeps: text, book. */
    private static final String[][] DIGESTS = {
            {"学而时习之，不亦说乎？", "论语"},
            {"路漫漫其修远兮，吾将上下而求索。", "离骚"},
            {"读书破万卷，下笔如有神。", "杜工部集"}};

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
