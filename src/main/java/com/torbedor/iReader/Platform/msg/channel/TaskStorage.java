/*
 * Stores each task's JSON record as a GZIP-compressed UTF-8 file in the backup directory, one file
 * per key, named from a hash of the app package, the current user and customer id, and the key.
 * The singleton's synchronized open and save do the file I/O; getMsg, updateTime and update read a
 * record, change one field and write it back through save. dbLists returns the current user's
 * files and deletes those left by other users or devices.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TaskStorage {
    /**
     * Computed once at class initialisation from the app package name, so all of this app's file
     * names start with the same hash.
     */
    private static final String filePrefix = packageHash();
    private static TaskStorage instance;

    private TaskStorage() {
    }

    public static TaskStorage getInstance() {
        if (instance == null) {
            synchronized (TaskStorage.class) {
                if (instance == null) {
                    instance = new TaskStorage();
                }
            }
        }
        return instance;
    }

    public String getPath(String key) {
        // Example: key "5" with user name "u1" gives the backup dir string, then the package hash,
        // then "u1&", the customer id and "_5"; no separator is added after the directory string.
        return PATH.getBackupDir() + filePrefix + userDeviceKey() + "_" + key;
    }

    public synchronized List<File> dbLists() {
        final File freeDir = new File(PATH.getBackupDir());
        final String tmp = userDeviceKey();
        final ArrayList<File> arrayList = new ArrayList<File>();
        if (freeDir.exists()) {
            // The filter only collects names: files with the package prefix but another
            // user/device key are gathered and deleted after listing, and names without the prefix
            // are left alone.
            File[] allDBFiles = freeDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (StringUtil.isEmpty(filename)) {
                        return false;
                    }

                    if (filename.startsWith(filePrefix)) {
                        if (filename.startsWith(filePrefix + tmp)) {
                            return true;
                        } else {
                            final File file = new File(dir.getAbsolutePath()
                                    + File.separator + filename);
                            arrayList.add(file);
                        }
                    }
                    return false;
                }
            });
            final int size = arrayList.size();
            for (int i = 0; i < size; ++i) {
                File item = arrayList.get(i);
                if (item.exists()) {
                    item.delete();
                }
            }
            arrayList.clear();
            if (allDBFiles != null) {
                return Arrays.asList(allDBFiles);
            }
        }
        // Returns null, not an empty list, when the directory is missing or cannot be listed.
        return null;
    }

    public String getMsg(String key) {
        String ret = open(key);
        String res = "";
        // Gives "" when no record exists, the file could not be read, the JSON does not parse, or
        // it has no data field.
        if (StringUtil.isEmpty(ret)) {
            return res;
        } else {
            try {
                JSONObject json = new JSONObject(ret);
                res = json.optString("data", "");
            } catch (Exception e) {
            }
        }
        return res;
    }

    public void updateTime(String key) {
        String ret = open(key);
        if (StringUtil.isEmpty(ret)) {
            return;
        } else {
            try {
                JSONObject json = new JSONObject(ret);
                // getInt, getString and getLong throw when a field is missing, so a record lacking
                // any of these five fields is left unchanged with no notice.
                int taskerId = json.getInt("task");
                String version = json.getString("version");
                long interval = json.getLong("interval");
                String enable = json.getString("flag");
                String tmp = json.getString("data");
                JSONObject object = new JSONObject();
                object.put("task", taskerId);
                object.put("interval", interval);
                object.put("version", version);
                // Only preTime changes, to the current time; every other field is copied.
                object.put("preTime", System.currentTimeMillis());
                object.put("flag", enable);
                object.put("data", tmp);
                save(key, object.toString());
            } catch (Exception e) {
            }
        }
    }

    public void update(String key, String data) {
        String ret = open(key);
        if (StringUtil.isEmpty(ret)) {
            return;
        } else {
            try {
                JSONObject json = new JSONObject(ret);
                int taskerId = json.getInt("task");
                String version = json.getString("version");
                long interval = json.getLong("interval");
                // A missing preTime becomes the current time, while the data field gets the new
                // value.
                long preTime = json.optLong("preTime", System.currentTimeMillis());
                String enable = json.getString("flag");
                JSONObject object = new JSONObject();
                object.put("task", taskerId);
                object.put("interval", interval);
                object.put("version", version);
                object.put("preTime", preTime);
                object.put("flag", enable);
                object.put("data", data);
                save(key, object.toString());
            } catch (Exception e) {
            }
        }
    }

    public synchronized String open(String key) {
        String res = "";
        String path = getPath(key);
        BufferedInputStream bips = null;
        ByteArrayOutputStream baos = null;
        File file = new File(path);
        try {
            if (file.exists()) {
                int len;
                byte[] buffer = new byte[4096];
                bips = new BufferedInputStream(new FileInputStream(file));
                baos = new ByteArrayOutputStream();
                // The whole file is read into memory first, because unGZip takes the compressed
                // data as one byte array.
                while ((len = bips.read(buffer, 0, 4096)) > 0) {
                    baos.write(buffer, 0, len);
                }
                // An empty file yields "" without trying to decompress.
                if (baos.size() > 0) {
                    byte[] response = ZipUtil.unGZip(baos.toByteArray());
                    res = new String(response, "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or decompression failure deletes the file, so a corrupt record is dropped
            // and the next open returns "".
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(bips);
            FILE.close(baos);
        }
        return res;
    }

    /**
     * open and save both synchronize on the singleton, so reads and writes through it do not
     * interleave within this process; the second parameter holds the record's JSON text.
     */
    public synchronized void save(String key, String date) {
        // An empty string is not written, so an existing record stays as it was.
        if (StringUtil.isEmpty(date)) {
            return;
        }
        String path = getPath(key);
        File file = new File(path);
        BufferedOutputStream bops = null;
        try {
            byte[] data = date.getBytes("UTF-8");
            data = ZipUtil.gZip(data);
            // The old file is deleted before a new one is created and written.
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                bops = new BufferedOutputStream(new FileOutputStream(file));
                bops.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write deletes the file rather than leave a partial GZIP stream behind.
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(bops);
        }
    }

    private static final String userDeviceKey() {
        String user = Account.getInstance().getUserName();
        // With no user name the key starts with "&", so all sessions without a user on the same
        // customer id share the same files.
        if (StringUtil.isEmpty(user)) {
            user = "";
        }
        return (user + "&" + Device.CUSTOMER_ID);
    }

    private static final String packageHash() {
        return MD5.getMD5(ApkInstaller.getPackageName(APP.getAppContext()));
    }

    /**
     * Returns true both when the file was deleted and when it did not exist; false only when the
     * deletion failed.
     */
    public boolean deleteTaskFile(String key) {
        String path = TaskStorage.getInstance().getPath(key);
        boolean success = false;
        File file = new File(path);
        if (file.exists()) {
            success = file.delete();
        } else {
            success = true;
        }
        return success;
    }
}
