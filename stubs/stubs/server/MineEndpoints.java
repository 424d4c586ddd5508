// Part of the backend stand-in: the pages that the mine tab's rows open.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in: the pages of the mine tab's rows, plain HTML computed from the
 * user's data, whose buttons name the bridge commands as a store page does. The account (User.Assets):
 * the balance, which stays 0 since no payment is ever confirmed, the books taken from the store and
 * a link to the user's page. VIP (Vip.Index) and recharge (Recharge.Index): their offers, each of
 * which starts an order through a pay channel; no route here or elsewhere confirms one, so the
 * user stays without VIP and the balance stays 0. The level (User_Grading.PointsToGrading): one
 * level for each hour read, and the user's own from the minutes the account server counted. The
 * satisfaction survey (Feedback.Satisfaction): a score of 1 to 5, kept per user. The app market
 * (Market.Index): this app and the newest release that its maker published, and the store's apps (FeeEndpoints).
 */
class MineEndpoints {

    static final int MINUTES_A_LEVEL = 60;

    /** The user's level: one for each hour the account server counted. */
    static int level(String usr) {
        return 1 + AccountEndpoints.readMinutes(usr) / MINUTES_A_LEVEL;
    }

    /** usr -> the score the user gave in the satisfaction survey */
    private static final Map<String, Integer> SCORES = new ConcurrentHashMap<String, Integer>();

    static void register() {
        BackendServer.register(StoreEndpoints.APP + "User.Assets", request -> {
            AccountEndpoints.User user = AccountEndpoints.userNamed(request.param("usr", ""));
            if (user == null) {
                return StoreEndpoints.html(404, "未登录", "");
            }
            return StoreEndpoints.html(200, "我的账户", "<p>余额：0阅饼</p><p>代金券：0</p><p>从书城取得的书："
                    + StoreEndpoints.taken(user.name).size() + "本 <a href='plugin://pluginwebdiff_bookdetail/PersonalFragment?userName="
                    + StoreEndpoints.escape(user.name) + "'>我的书籍</a></p>"
                    + StoreEndpoints.button(StoreEndpoints.command("openURL", StoreEndpoints.base() + "/zytc/public/index.php?ca=Recharge.Index"), "充值")
                    + StoreEndpoints.button(StoreEndpoints.command("client", new JSONObject().fluentPut("Enable", "soft")), "应用推荐"));
        });
        BackendServer.register(StoreEndpoints.APP + "Vip.Index", request -> {
            String usr = request.param("usr", "");
            return StoreEndpoints.html(200, "包月会员", "<p>" + (AccountEndpoints.userNamed(usr) == null ? "登录后开通" : "未开通")
                    + "</p>" + offer(usr, "vip_month", "连续包月", 12) + offer(usr, "vip_season", "季卡", 30));
        });
        BackendServer.register("/zytc/public/index.php?ca=Recharge.Index", request -> {
            String usr = request.param("usr", "");
            return StoreEndpoints.html(200, "充值", "<p>余额：0阅饼</p>" + offer(usr, "coins_600", "600阅饼", 6)
                    + offer(usr, "coins_3000", "3000阅饼", 30) + offer(usr, "coins_9800", "9800阅饼", 98));
        });
        BackendServer.register(StoreEndpoints.APP + "User_Grading.PointsToGrading", request -> {
            StringBuilder body = new StringBuilder();
            String usr = request.param("usr", "");
            if (AccountEndpoints.userNamed(usr) != null) {
                int minutes = AccountEndpoints.readMinutes(usr);
                body.append("<p>已阅读").append(minutes).append("分钟，Lv.").append(level(usr)).append("，再读")
                        .append(MINUTES_A_LEVEL - minutes % MINUTES_A_LEVEL).append("分钟升级</p>");
            }
            body.append("<p>每阅读").append(MINUTES_A_LEVEL).append("分钟升一级：Lv.N 需阅读").append("(N-1)×").append(MINUTES_A_LEVEL).append("分钟</p>");
            return StoreEndpoints.html(200, "等级说明", body.toString());
        });
        BackendServer.register(StoreEndpoints.APP + "Feedback.Satisfaction", request -> {
            String usr = request.param("usr", "");
            if (request.param("score", "").matches("[1-5]") && AccountEndpoints.userNamed(usr) != null) {
                SCORES.put(usr, Integer.parseInt(request.param("score", "")));
            }
            StringBuilder body = new StringBuilder("<p>").append(SCORES.containsKey(usr) ? "你的评分：" + SCORES.get(usr) : "你对本应用满意吗？").append("</p>");
            for (int score = 1; score <= 5; score++) {
                body.append("<a href='?ca=Feedback.Satisfaction&usr=").append(StoreEndpoints.escape(usr)).append("&score=").append(score)
                        .append("'>").append(score).append("分</a> ");
            }
            return StoreEndpoints.html(200, "满意度调查", body.toString());
        });
        BackendServer.register(StoreEndpoints.APP + "Market.Index", request -> {
            JSONObject release = SettingEndpoints.release();
            return StoreEndpoints.html(200, "应用推荐", "<p>本应用 版本" + StoreEndpoints.escape(request.param("p3", "")) + "</p>"
                    + (release == null ? "<p>已是最新版本</p>" : "<p>新版本：" + StoreEndpoints.escape(release.getString("VersionName")) + "</p>")
                    + StoreEndpoints.button(StoreEndpoints.command("client", new JSONObject().fluentPut("Enable", "apkUpdate")), "检查更新") + FeeEndpoints.apps());
        });
    }

    /** An offer's button: an order of the product for the user through the pay channel, for the price in yuan. */
    private static String offer(String usr, String product, String name, int yuan) {
        JSONObject charging = new JSONObject().fluentPut("Payinfo", "out_trade_no=" + usr + "-" + product + "-" + System.nanoTime()
                + "&subject=" + product + "&total_fee=" + yuan);
        return "<p>" + StoreEndpoints.escape(name) + " ¥" + yuan + StoreEndpoints.button(StoreEndpoints.command("recharge",
                new JSONObject().fluentPut("ChargingType", "alipay").fluentPut("Charging", charging)), "支付宝支付") + "</p>";
    }
}
