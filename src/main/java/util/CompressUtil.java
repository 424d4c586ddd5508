package util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * The push server sends message contents zlib-compressed.
 */
public class CompressUtil {

    /** The UTF-8 text of the compressed bytes; null when they are missing or not zlib data */
    public static String decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buf = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Logger.e(e);
            return null;
        } finally {
            inflater.end();
        }
    }
}
