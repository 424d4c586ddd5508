/*
 * Reads and writes one cache entry as a binary file laid out as: expiry long, header count, a key
 * and a value string per header, body length, then body bytes. get reads the fields back strictly
 * in the order put writes them, so the two must change together.
 */
package com.torbedor.net.httpCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缓存文件读写: 过期时刻, 响应头个数与各头, 响应体长度与内容
 */
class DiskCache {

    CacheEntry get(String path) {
        File file = new File(path);
        // A path that does not exist, or that names a directory, gives null.
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            CacheEntry entry = new CacheEntry();
            entry.expiresTime = in.readLong();
            int count = in.readInt();
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (int i = 0; i < count; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            entry.headers = headers;
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (Exception e) {
            // Any read failure, such as a truncated file or one with another layout, deletes the
            // file so later calls do not fail on it again.
            file.delete();
            return null;
        } finally {
            close(in);
        }
    }

    boolean put(String path, CacheEntry entry) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeLong(entry.expiresTime);
            out.writeInt(entry.headers.size());
            for (Map.Entry<String, String> header : entry.headers.entrySet()) {
                // writeUTF throws for strings longer than 65535 encoded bytes; that lands in the
                // catch below, and put returns false.
                out.writeUTF(header.getKey());
                // A null header value is written as an empty string, so it reads back as "" rather
                // than null.
                out.writeUTF(header.getValue() == null ? "" : header.getValue());
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
            out.flush();
            return true;
        } catch (Exception e) {
            // A partly written file is removed so get never reads half an entry; the parent
            // directory must already exist, since FileOutputStream does not create it.
            new File(path).delete();
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
