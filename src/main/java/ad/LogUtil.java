/*
 * Logging hooks with empty bodies, so every call does nothing.
 */
package ad;

/**
 * Logger helper
 */
public class LogUtil {

    public static void I(final String className, final String outString) {
    }

    public static void E(String className, String outString) {
    }
}
