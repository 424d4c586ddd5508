// Part of the backend stand-in: the account server: users, codes, passwords and login tokens.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the account server, kept for as long as the server runs. A device
 * gets an account of its own at its first start; a phone gets a code (kept here, sent nowhere) and
 * logs in with it, which registers a new phone; a user logs in with a name or phone and password,
 * sets, changes or resets that password, binds a phone, reads its info and uploads its avatar
 * (served back under /avatar). A login ends in the
 * app's platform step, which this server answers for the user that the device's imei last proved,
 * with a token in the form the app reads: the key of {@link #tokenKey()} signs an 8-digit DES key,
 * which seals the session id and the session's own signing key. It also keeps each user's reading:
 * the sessions that the app uploads as its reading experience, summed up when the app fetches it,
 * and the minutes read per book.
 */
public class AccountEndpoints {

    static final String API = "/zybook3/u/p/api.php?Act=";

    static class User {
        String uid, name, regType, zyeid, phone = "", password = "", nick = "", avatar = "", kToken = "";
    }

    /** name -> user */
    private static final Map<String, User> USERS = new ConcurrentHashMap<String, User>();
    /** phone -> name, imei -> device account's name */
    private static final Map<String, String> PHONES = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<String, String>();
    /** phone -> the last code sent to it */
    private static final Map<String, String> CODES = new ConcurrentHashMap<String, String>();
    /** imei -> the user that the device last proved (by code or password), until its platform step */
    private static final Map<String, User> PROVED = new ConcurrentHashMap<String, User>();
    /** pcode_sid -> the user whose code it proves, for one password change */
    private static final Map<String, User> SIDS = new ConcurrentHashMap<String, User>();
    /** name -> the user's avatar picture, as uploaded */
    private static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<String, byte[]>();
    /** usr -> the reading sessions uploaded (book, type, end reached, open and close times) */
    private static final Map<String, List<JSONObject>> EXPERIENCE = new ConcurrentHashMap<String, List<JSONObject>>();
    /** usr -> book -> minutes read */
    private static final Map<String, Map<String, Integer>> READ_TIME = new ConcurrentHashMap<String, Map<String, Integer>>();
    /** The DES key of the experience upload's body, as the app's AccountExperienceManager seals it. */
    private static final String EXPERIENCE_KEY = "YOUR_DES_KEY";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final KeyPair KEYS = newKeyPair();

    /** The server's public key (Base64 X.509), which the app checks its tokens with. */
    public static String tokenKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    /** The minutes that usr read in the book, as the app reported them. */
    public static int readTimeOf(String usr, String book) {
        Map<String, Integer> books = READ_TIME.get(usr);
        return books == null || !books.containsKey(book) ? 0 : books.get(book);
    }

    /** The minutes that usr read in all books, as the app reported them. */
    static int readMinutes(String usr) {
        int minutes = 0;
        for (int book : READ_TIME.getOrDefault(usr, new ConcurrentHashMap<String, Integer>()).values()) {
            minutes += book;
        }
        return minutes;
    }

    /** The last code sent to the phone, or null. */
    public static String codeSentTo(String phone) {
        return CODES.get(phone);
    }

    /** The user of that name, or null. */
    static User userNamed(String name) {
        return USERS.get(name);
    }

    static void register() {
        registerReading();
        route("register", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = deviceUser(request);
                return ok(new JSONObject().put("name", user.name).put("reg_type", user.regType).put("zyeid", user.zyeid));
            }
        });
        route("autoRegister", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = deviceUser(request);
                return BackendServer.Response.json(new JSONObject().put("Status", "OK").put("Data", new JSONObject()
                        .put("UserName", user.name).put("Rgt", user.regType).put("zyeid", user.zyeid)).toString());
            }
        });
        route("zyeid", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = USERS.get(request.param("user_name", ""));
                return user == null ? fail(30001, "用户不存在") : ok(new JSONObject().put("zyeid", user.zyeid));
            }
        });
        route("getPcode", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String phone = request.param("phone", "");
                if (!phone.matches("1\\d{10}")) {
                    return fail(30010, "手机号格式不正确");
                }
                // The code has six digits, from 100000 to 999999; asking again at once replaces
                // the kept code, and the reported interval and remains are fixed at 60 and never
                // enforced.
                CODES.put(phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
                return ok(new JSONObject().put("interval", 60).put("remains", 60));
            }
        });
        BackendServer.Endpoint phoneLogin = new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String phone = request.param("phone", "");
                String code = CODES.get(phone);
                if (code == null || !code.equals(request.param("pCode", ""))) {
                    return fail(30020, "验证码错误");
                }
                CODES.remove(phone);
                User user;
                if ("bindPhone".equals(request.param("Act", ""))) {
                    user = USERS.get(request.param("usr", ""));
                    String owner = PHONES.get(phone);
                    if (user == null || owner != null && !owner.equals(user.name)) {
                        return fail(30030, "该手机号已绑定其他账号");
                    }
                } else {
                    // A phone not seen before gets a new account of reg type 2, separate from the
                    // device's own type 1 account.
                    user = PHONES.containsKey(phone) ? USERS.get(PHONES.get(phone)) : newUser("2");
                }
                if (!user.phone.equals(phone)) {
                    PHONES.remove(user.phone);
                    user.phone = phone;
                    PHONES.put(phone, user.name);
                    if (user.nick.length() == 0) {
                        // The default nick ends with the phone's last four digits, e.g.
                        // 13812345678 gives substring(7) = "5678".
                        user.nick = "书友" + phone.substring(7);
                    }
                }
                return proved(request, user);
            }
        };
        route("phoneLogin", phoneLogin);
        route("bindPhone", phoneLogin);
        route("passwordLogin", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String name = request.param("user_name", "");
                User user = USERS.get(PHONES.containsKey(name) ? PHONES.get(name) : name);
                if (user == null || user.password.length() == 0 || !user.password.equals(request.param("password", ""))) {
                    return fail(30040, "账号或密码错误");
                }
                return proved(request, user);
            }
        });
        route("platformLogin", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                // remove lets each proof serve one platform step: a second call with the same imei
                // fails with 30050 until the device logs in again.
                User user = PROVED.remove(request.param("imei", ""));
                if (user == null) {
                    return fail(30050, "登录已失效，请重新登录");
                }
                String sid = Long.toHexString(RANDOM.nextLong());
                SIDS.put(sid, user);
                return ok(account(user).put("pcode_sid", sid));
            }
        });
        BackendServer.Endpoint setBySid = new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = SIDS.remove(request.param("pcode_sid", ""));
                if (user == null) {
                    return fail(30060, "验证已失效，请重新获取验证码");
                }
                // Any password is stored, even an empty one, and passwordLogin rejects an empty
                // password, so setting one blocks password login.
                user.password = request.param("password", "");
                return ok(account(user));
            }
        };
        route("resetPassword", setBySid);
        route("changeSid", setBySid);
        route("changePassword", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = USERS.get(request.param("user_name", ""));
                if (user == null || !user.password.equals(request.param("old_pwd", ""))) {
                    return fail(30070, "原密码错误");
                }
                user.password = request.param("new_pwd", "");
                return ok(account(user));
            }
        });
        route("uploadIcon", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = USERS.get(request.param("usr", ""));
                byte[] picture = filePart(request.body, "upfile");
                if (user == null || picture == null || picture.length == 0) {
                    return fail(30080, "上传失败");
                }
                AVATARS.put(user.name, picture);
                user.avatar = StoreEndpoints.base() + "/avatar?usr=" + user.name + "&v=" + RANDOM.nextInt(1000000);
                return ok(new JSONObject().put("avatar", user.avatar));
            }
        });
        BackendServer.register("/avatar", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                byte[] picture = AVATARS.get(request.param("usr", ""));
                return picture == null ? new BackendServer.Response(404, "image/jpeg", new byte[0])
                        : new BackendServer.Response(200, "image/jpeg", picture);
            }
        });
        route("userInfo", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                User user = USERS.get(request.param("userName", ""));
                // Only the kToken of the user's latest code or password login passes; the tokens
                // that account() builds are not checked here.
                if (user == null || user.kToken.length() == 0 || !user.kToken.equals(request.param("token", ""))) {
                    return fail(50000, "未登录");
                }
                return ok(info(user));
            }
        });
    }

    static void registerReading() {
        BackendServer.register("/zybook3/app/app.php?ca=Experience.Upload", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                JSONObject upload = new JSONObject(new String(gunzip(des(Cipher.DECRYPT_MODE, EXPERIENCE_KEY, request.body)), "UTF-8"));
                JSONArray items = upload.getJSONArray("uploadItems");
                List<JSONObject> sessions = experience(request.param("usr", ""));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject book = items.getJSONObject(i);
                    JSONArray actions = book.getJSONArray("readActions");
                    for (int j = 0; j < actions.length(); j++) {
                        sessions.add(new JSONObject().put("bookName", book.getString("bookName"))
                                .put("fileType", book.optString("fileType")).put("endFlag", book.optString("endFlag"))
                                .put("openDate", actions.getJSONObject(j).getLong("openDate"))
                                .put("closeDate", actions.getJSONObject(j).getLong("closeDate")));
                    }
                }
                String reply = new JSONObject().put("status", 1).put("nextOrderId", String.valueOf(sessions.size()))
                        .put("intervalSecond", 10).toString();
                // The status is fixed at 1, and nextOrderId is only the count of sessions kept for
                // usr.
                return new BackendServer.Response(200, "application/octet-stream", des(Cipher.ENCRYPT_MODE, EXPERIENCE_KEY, gzip(BackendServer.utf8(reply))));
            }
        });
        BackendServer.register("/zybook3/app/app.php?ca=Experience.Down", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String usr = request.param("usr", "");
                Set<String> books = new HashSet<String>(), ended = new HashSet<String>(), days = new HashSet<String>();
                Map<String, Integer> types = new java.util.TreeMap<String, Integer>(), hours = new java.util.TreeMap<String, Integer>();
                long seconds = 0, first = Long.MAX_VALUE;
                for (JSONObject session : experience(usr)) {
                    long open = session.getLong("openDate");
                    books.add(session.getString("bookName"));
                    if ("1".equals(session.getString("endFlag"))) {
                        ended.add(session.getString("bookName"));
                    }
                    days.add(new SimpleDateFormat("yyyyMMdd").format(new Date(open)));
                    count(types, session.getString("fileType"));
                    count(hours, new SimpleDateFormat("H").format(new Date(open)));
                    // Each session adds its whole seconds, e.g. open 0 and close 90500 ms add 90;
                    // the remainder is dropped per session.
                    seconds += (session.getLong("closeDate") - open) / 1000;
                    first = Math.min(first, open);
                }
                JSONArray typeStat = new JSONArray(), timeline = new JSONArray();
                for (Map.Entry<String, Integer> type : types.entrySet()) {
                    typeStat.put(new JSONObject().put("typeName", type.getKey()).put("count", String.valueOf(type.getValue())));
                }
                for (Map.Entry<String, Integer> hour : hours.entrySet()) {
                    timeline.put(new JSONObject().put("hours", hour.getKey()).put("count", String.valueOf(hour.getValue())));
                }
                return BackendServer.Response.json(new JSONObject().put("res", new JSONObject().put("userName", usr)
                        .put("readNum", String.valueOf(books.size())).put("readCompleteNum", String.valueOf(ended.size()))
                        .put("dayNum", String.valueOf(days.size())).put("secondNum", String.valueOf(seconds))
                        .put("firstReadTime", first == Long.MAX_VALUE ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(first)))
                        .put("bookTypeStat", typeStat).put("timeline", timeline)).toString());
            }
        });
        BackendServer.register("/zybook3/app/app.php?ca=Experience.ReadUpload", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                String usr = request.param("usr", "");
                JSONArray history = new JSONObject(URLDecoder.decode(request.param("data", "{}"), "UTF-8")).getJSONArray("read_history");
                READ_TIME.putIfAbsent(usr, new ConcurrentHashMap<String, Integer>());
                for (int i = 0; i < history.length(); i++) {
                    count(READ_TIME.get(usr), history.getJSONObject(i).getString("book_name"), history.getJSONObject(i).getInt("read_time"));
                }
                return BackendServer.Response.json("{\"code\":0,\"msg\":\"\"}");
            }
        });
    }

    /** The bytes of the multipart body's file part of that field name, or null. */
    private static byte[] filePart(byte[] body, String field) throws Exception {
        // ISO-8859-1 turns each byte into one char, so the indexes found in the text are the byte
        // offsets used to copy the body.
        String text = new String(body, "ISO-8859-1");
        int part = text.indexOf("name=\"" + field + "\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n--", start + 4);
        // The part runs from after the blank line that ends its headers to the next boundary; if
        // any marker is missing, the result is null.
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private static List<JSONObject> experience(String usr) {
        EXPERIENCE.putIfAbsent(usr, new CopyOnWriteArrayList<JSONObject>());
        return EXPERIENCE.get(usr);
    }

    private static void count(Map<String, Integer> counts, String key) {
        count(counts, key, 1);
    }

    private static synchronized void count(Map<String, Integer> counts, String key, int n) {
        // Synchronized on the class, so two uploads adding to one count do not lose an increment.
        counts.put(key, (counts.containsKey(key) ? counts.get(key) : 0) + n);
    }

    /** DES/ECB with an eight-character key, as the app's IpsCipher. */
    private static byte[] des(int mode, String key, byte[] data) throws Exception {
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return des.doFinal(data);
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void route(String act, BackendServer.Endpoint endpoint) {
        BackendServer.register(API + act, endpoint);
    }

    private static synchronized User newUser(String regType) {
        User user = new User();
        // Uids count up from 10000 by the number of users, e.g. the third user gets 10002, name
        // i10002 and zyeid zy10002; synchronized, so no two users get the same size.
        user.uid = String.valueOf(10000 + USERS.size());
        user.name = "i" + user.uid;
        user.regType = regType;
        user.zyeid = "zy" + user.uid;
        USERS.put(user.name, user);
        return user;
    }

    /** The device's own account, made at its first registering. */
    private static synchronized User deviceUser(BackendServer.Request request) {
        String imei = request.param("imei", "");
        if (!DEVICES.containsKey(imei)) {
            DEVICES.put(imei, newUser("1").name);
        }
        return USERS.get(DEVICES.get(imei));
    }

    /** The user proved by code or password: the login's first answer, which the app's platform step follows. */
    private static BackendServer.Response proved(BackendServer.Request request, User user) throws Exception {
        user.kToken = Long.toHexString(RANDOM.nextLong());
        PROVED.put(request.param("imei", ""), user);
        // The authToken is random and kept nowhere, so no endpoint here checks it.
        return ok(new JSONObject().put("uid", user.uid).put("authToken", Long.toHexString(RANDOM.nextLong()))
                .put("userName", user.name).put("token", user.kToken).put("usrMsg", info(user).toString()));
    }

    private static JSONObject info(User user) throws Exception {
        return new JSONObject().put("nick", user.nick).put("avatar", user.avatar).put("bindPhone", user.phone)
                .put("bindWechat", "").put("bindQQ", "");
    }

    /** The account and a new session's token, as a login's platform step and a password change answer. */
    private static JSONObject account(User user) throws Exception {
        return new JSONObject().put("name", user.name).put("reg_type", user.regType).put("zyeid", user.zyeid)
                .put("nick", user.nick).put("avatar", user.avatar).put("phone", user.phone).put("token", token());
    }

    /** A new session: its id and signing key, sealed with a DES key that the server's private key signs. */
    private static String token() throws Exception {
        // Eight digits, from 10000000 to 99999999, which give the eight key bytes that DESKeySpec
        // reads.
        String desKey = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The private key encrypts, so the DES key can only be read with the public key that
        // tokenKey gives.
        rsa.init(Cipher.ENCRYPT_MODE, KEYS.getPrivate());
        String session = new JSONObject().put("flag", 1).put("device_list", new JSONArray())
                .put("session_id", Long.toHexString(RANDOM.nextLong()))
                .put("rsa_public_key", Base64.getEncoder().encodeToString(newKeyPair().getPrivate().getEncoded())).toString();
        return new JSONObject().put("DesKey", Base64.getEncoder().encodeToString(rsa.doFinal(desKey.getBytes("UTF-8"))))
                .put("Data", Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, desKey, session.getBytes("UTF-8")))).toString();
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BackendServer.Response ok(JSONObject body) throws Exception {
        return BackendServer.Response.json(new JSONObject().put("code", 0).put("msg", "").put("body", body).toString());
    }

    private static BackendServer.Response fail(int code, String msg) throws Exception {
        return BackendServer.Response.json(new JSONObject().put("code", code).put("msg", msg).toString());
    }
}
