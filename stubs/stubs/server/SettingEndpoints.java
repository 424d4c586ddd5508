// Part of the backend stand-in: the settings' routes (update check, fonts, statements, reading preference, book codes).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the backend stand-in: the routes of the settings.
 * <ul>
 * <li>Version.Check: the app's newest release, which the maker publishes with {@link #publish}
 * (none at first); a client whose version (p3) is older gets its details, any other "OK".</li>
 * <li>Font.List: the fonts of one kind (1 Chinese, 7 English) held in the folder fonts/KIND/
 * beside this class, each file named by the font's name; /fonts?kind=KIND&amp;file=FILE serves the file.
 * Kind 2 lists the skins, one folder each under skins/ holding the skin's resources;
 * /skins?name=NAME serves one, built with aapt into the skin package that the app reads.</li>
 * <li>The user agreement and the privacy statement pages.</li>
 * <li>The reading preference page: the store catalog's categories, those a user ticked kept per
 * user for as long as the server runs.</li>
 * <li>User.Info: the signed-in user's page (avatar, nickname, name, bound phone) from the account server,
 * whose button uploads a new avatar to the account server.</li>
 * <li>Search.Barcode: a book's code (its ISBN in the catalog) leads to that book's detail page.</li>
 * </ul>
 */
public class SettingEndpoints {

    static final String FONT_DIR = "stubs/stubs/server/fonts/";
    static final String SKIN_DIR = "stubs/stubs/server/skins/";
    static final String KIND_SKIN = "2";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private static volatile JSONObject sRelease;
    /** usr -> the categories the user prefers */
    private static final Map<String, Set<String>> PREFER = new ConcurrentHashMap<String, Set<String>>();
    /** skin name -> its download, built once a run */
    private static final Map<String, byte[]> SKINS = new ConcurrentHashMap<String, byte[]>();

    /** The maker publishes a release: its version code (compared with a client's p3), name and notes. */
    public static void publish(int version, String name, String... notes) {
        sRelease = new JSONObject().fluentPut("VesionId", String.valueOf(version)).fluentPut("VersionName", name)
                .fluentPut("FileName", "midu_" + version + ".apk").fluentPut("UpdateUrl", StoreEndpoints.base() + "/update/midu_" + version + ".apk")
                .fluentPut("Updateinfo", new JSONArray(Arrays.<Object>asList(notes))).fluentPut("Force", false).fluentPut("IsWIFIAuth", false);
    }

    /** The newest release that the maker published, or null. */
    static JSONObject release() {
        return sRelease;
    }

    /**
     * A skin's download: a zip holding zy.skin, the resource package of the skin's folder (package
     * com.torbedor.theme, whose resources the app's ThemeManager puts in place of its own), built
     * with aapt as the app's own resources are.
     */
    static byte[] skin(String name) throws Exception {
        byte[] built = SKINS.get(name);
        if (built == null) {
            Path dir = Files.createTempDirectory("skin");
            Path manifest = Files.write(dir.resolve("AndroidManifest.xml"),
                    BackendServer.utf8("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.torbedor.theme\" />"));
            Path apk = dir.resolve("zy.skin");
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-S", SKIN_DIR + name + "/res",
                    "-I", FRAMEWORK_RES, "-F", apk.toString()).inheritIO().start();
            if (aapt.waitFor() != 0) {
                throw new IllegalStateException("aapt could not build the skin " + name);
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("zy.skin"));
                out.write(Files.readAllBytes(apk));
                out.closeEntry();
            }
            built = zip.toByteArray();
            SKINS.put(name, built);
        }
        return built;
    }

    static void register() {
        BackendServer.register(StoreEndpoints.APP + "Version.Check", request -> {
            JSONObject release = sRelease;
            long client;
            try {
                client = Long.parseLong(request.param("p3", ""));
            } catch (NumberFormatException e) {
                return BackendServer.Response.json("{\"code\":1,\"msg\":\"no version\"}");
            }
            return BackendServer.Response.json(release != null && release.getLongValue("VesionId") > client
                    ? release.toJSONString() : "\"OK\"");
        });
        BackendServer.register(StoreEndpoints.APP + "Font.List", request -> {
            String kind = request.param("kind", "");
            boolean skins = KIND_SKIN.equals(kind);
            File[] files = new File(skins ? SKIN_DIR : FONT_DIR + kind).listFiles();
            JSONArray list = new JSONArray();
            for (int i = 0; kind.matches("\\d+") && files != null && i < files.length; i++) {
                String name = skins ? files[i].getName() : files[i].getName().substring(0, files[i].getName().lastIndexOf('.'));
                String file = skins ? name + ".zip" : files[i].getName();
                byte[] bytes = skins ? skin(name) : Files.readAllBytes(files[i].toPath());
                CRC32 crc = new CRC32();
                crc.update(bytes);
                String url = skins ? "/skins?name=" + URLEncoder.encode(name, "UTF-8")
                        : "/fonts?kind=" + kind + "&file=" + URLEncoder.encode(file, "UTF-8").replace("+", "%20");
                list.add(new JSONObject().fluentPut("fileName", file).fluentPut("showName", name).fluentPut("url", StoreEndpoints.base() + url)
                        .fluentPut("size", String.format("%.1fM", bytes.length / 1048576f)).fluentPut("crc", Long.toHexString(crc.getValue())));
            }
            return BackendServer.Response.json(new JSONObject().fluentPut("code", 0).fluentPut("body", list).toJSONString());
        });
        BackendServer.register("/skins", request -> {
            String name = request.param("name", "");
            if (name.contains("/") || !new File(SKIN_DIR + name).isDirectory()) {
                return StoreEndpoints.html(404, "No such skin", "");
            }
            return new BackendServer.Response(200, "application/zip", skin(name));
        });
        BackendServer.register("/fonts", request -> {
            File file = new File(FONT_DIR + request.param("kind", "") + "/" + request.param("file", ""));
            if (!request.param("kind", "").matches("\\d+") || request.param("file", "").contains("/") || !file.isFile()) {
                return StoreEndpoints.html(404, "No such font", "");
            }
            return new BackendServer.Response(200, "font/ttf", Files.readAllBytes(file.toPath()));
        });
        BackendServer.register("/fe3/zybook/other/statement/agreement.html", request -> StoreEndpoints.html(200, "用户协议",
                "<p>使用本应用即表示你同意：书籍内容仅供个人阅读；购买的章节不退款；请勿传播受版权保护的内容。</p>"));
        BackendServer.register("/fe3/zybook/other/statement/privacyagreement.html", request -> StoreEndpoints.html(200, "隐私政策",
                "<p>我们只保存你的账号、书架、阅读进度和设置，用于同步和推荐；不会出售或向第三方提供你的信息。</p>"));
        BackendServer.register("/plugin/pluginwebdiff_freebookstore3/ModifyReadPreferenceFragment", request -> {
            Set<String> prefer = PREFER.computeIfAbsent(request.param("usr", ""), key -> ConcurrentHashMap.newKeySet());
            String chosen = request.param("prefer", "");
            if (chosen.length() > 0 && !prefer.remove(chosen)) {
                prefer.add(chosen);
            }
            StringBuilder body = new StringBuilder("<ul>");
            for (String category : StoreEndpoints.categories()) {
                body.append("<li><a href='?usr=").append(StoreEndpoints.escape(request.param("usr", ""))).append("&prefer=")
                        .append(StoreEndpoints.escape(category)).append("'>").append(prefer.contains(category) ? "☑ " : "☐ ")
                        .append(StoreEndpoints.escape(category)).append("</a></li>");
            }
            return StoreEndpoints.html(200, "阅读偏好", body.append("</ul>").toString());
        });
        BackendServer.register(StoreEndpoints.APP + "User.Info", request -> {
            AccountEndpoints.User user = AccountEndpoints.userNamed(request.param("usr", ""));
            if (user == null) {
                return StoreEndpoints.html(404, "未登录", "");
            }
            String avatar = user.avatar.length() == 0 ? "" : "<img src='" + StoreEndpoints.escape(user.avatar) + "'>";
            JSONObject upload = new JSONObject().fluentPut("Enable", "upfile").fluentPut("uploadUrl", StoreEndpoints.base() + AccountEndpoints.API + "uploadIcon");
            return StoreEndpoints.html(200, "个人资料", avatar + StoreEndpoints.button(StoreEndpoints.command("client", upload), "更换头像")
                    + "<ul><li>昵称：" + StoreEndpoints.escape(user.nick) + "</li><li>用户名："
                    + StoreEndpoints.escape(user.name) + "</li><li>手机号：" + StoreEndpoints.escape(user.phone) + "</li></ul>");
        });
        BackendServer.register(StoreEndpoints.APP + "Search.Barcode", request -> {
            for (JSONObject book : StoreEndpoints.items()) {
                if (request.param("isbn", "").equals(book.getString("isbn"))) {
                    return StoreEndpoints.detail(book);
                }
            }
            return StoreEndpoints.html(404, "没有找到这本书", "<p>" + StoreEndpoints.escape(request.param("isbn", "")) + "</p>");
        });
    }
}
