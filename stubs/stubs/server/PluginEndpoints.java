// Part of the backend stand-in: the packages of the plugins that the side-menu config offers, each built from its stand-in in stubs/.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the backend stand-in: a plugin's package, as the plugin page downloads it and the app's
 * installer unpacks it: a zip of the plugin's manifest (plugin.meta), which lists the files beside
 * it with their MD5 sums, and its plugin.apk, here a jar of the compiled classes of the stand-in's
 * package. A plugin has one where its stand-in lies in stubs/, its folder named by the plugin's id
 * and holding its manifest (plugin_tts, read aloud); the others (the PDF and office plugins) are
 * other programs' code that can't be had, and nothing is served for them.
 */
class PluginEndpoints {

    static final String STUBS = "stubs/";
    static final String META = "plugin.meta";
    static final String APK = "plugin.apk";

    static void register() {
        BackendServer.register("/plugins/package", request -> {
            String id = request.param("id", "");
            if (!id.matches("\\w+") || !new File(STUBS + id, META).isFile()) {
                return new BackendServer.Response(404, "application/json; charset=utf-8",
                        BackendServer.utf8("{\"code\":404,\"msg\":\"no package of plugin " + id.replace("\"", "") + "\"}"));
            }
            return new BackendServer.Response(200, "application/zip", pack(id));
        });
    }

    /** The plugin's package: its manifest with the list of its files, and its apk. */
    private static byte[] pack(String id) throws Exception {
        JSONObject meta = JSON.parseObject(new String(Files.readAllBytes(Paths.get(STUBS + id, META)), StandardCharsets.UTF_8));
        byte[] apk = classes(meta.getString("mainClass"));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
            md5.append(String.format("%02x", b));
        }
        meta.put("fileList", new JSONArray().fluentAdd(new JSONObject().fluentPut("fileName", APK).fluentPut("fileMD5", md5.toString())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, META, meta.toJSONString().getBytes(StandardCharsets.UTF_8));
            entry(zip, APK, apk);
        }
        return out.toByteArray();
    }

    /** A jar of the classes of the main class's package, as the build compiled them. */
    private static byte[] classes(String mainClass) throws Exception {
        String name = mainClass.replace('.', '/');
        File dir = new File(PluginEndpoints.class.getClassLoader().getResource(name + ".class").toURI()).getParentFile();
        String folder = name.substring(0, name.lastIndexOf('/') + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(out)) {
            for (File file : dir.listFiles()) {
                if (file.getName().endsWith(".class")) {
                    entry(jar, folder + file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
