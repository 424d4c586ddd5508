/*
 * Stores one response string per request key as a UTF-8 file in the response folder under the app
 * cache directory, named by the key's MD5 hex. The path is fixed in the constructor, so every
 * method acts on that one file, and save replaces it through a temporary sibling file.
 */
package com.torbedor.net;

import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 以请求key的MD5为文件名, 把响应字符串存在缓存目录下
 */
class FileResponseCache implements CacheFile {

    private static final String DIR_NAME = "response/";
    private final File mFile;

    /**
     * The same key always maps to the same file, so HttpChannel's key plus version picks exactly
     * one cache entry.
     */
    FileResponseCache(String key) {
        mFile = new File(PATH.getCacheDir() + DIR_NAME + md5(key));
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public long getLastModifyTime() {
        return mFile.lastModified();
    }

    @Override
    public boolean save(String content) {
        if (content == null) {
            return false;
        }
        // Writing a .tmp sibling and then renaming it means load never sees a half-written body;
        // on any exception the temp file is removed and false is returned.
        File temp = new File(mFile.getPath() + ".tmp");
        OutputStream out = null;
        try {
            FileHelper.createDirWithFile(temp.getPath());
            out = new FileOutputStream(temp);
            out.write(content.getBytes("UTF-8"));
            out.close();
            out = null;
            // The old file is deleted before the rename, so the result of save is whether renameTo
            // succeeded.
            mFile.delete();
            return temp.renameTo(mFile);
        } catch (Exception e) {
            temp.delete();
            return false;
        } finally {
            FileHelper.close(out);
        }
    }

    @Override
    public String load() {
        InputStream in = null;
        try {
            in = new FileInputStream(mFile);
            // Reads the whole file into memory; a missing or unreadable file returns null instead
            // of throwing, and HttpChannel treats null as an unusable cache.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            FileHelper.close(in);
        }
    }

    @Override
    public boolean delete() {
        return mFile.delete();
    }

    /**
     * 请求出错时调用, 缓存文件保留
     */
    @Override
    public void close() {
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving a 32-character name; if MD5 or
     * UTF-8 is unavailable, the key's hashCode in decimal is used instead.
     */
    static String md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(key.hashCode());
        }
    }
}
