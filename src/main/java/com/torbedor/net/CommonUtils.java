/*
 * Static helpers for the net package: host lookup by name, and reading a whole stream as trimmed
 * UTF-8 text.
 */
package com.torbedor.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class CommonUtils {

    private CommonUtils() {
    }

    static InetAddress getAddressByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * 读取整个流为UTF-8字符串并去掉首尾空白, 读完关闭流
     */
    static String readString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 1 KB at a time until the end of the stream, holding all of it in memory before
            // decoding.
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), "UTF-8").trim();
        } finally {
            // Closed in finally, also when reading fails; errors from close are swallowed.
            FileHelper.close(is);
        }
    }
}
