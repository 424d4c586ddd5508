/*
 * Shared constants for the push client: the HTTP method names used by the ModuleRequest factories,
 * heartbeat and scheduling defaults, tag markers and switch flags.
 */
package push.nocket;

import java.nio.charset.Charset;

public class NocketConstants {

    /** http 方法*/public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String HEAD = "HEAD";
    public static final String DELETE = "DELETE";
    public static final String PUT = "PUT";
    public static final String OPTIONS = "OPTIONS";
    public static final String PATCH = "PATCH";

    public static final int PUSH_NOCKET_PF = 8;

    public static final long DEFAULT_HEART_BEAT_PERIOD = 180;

    public static Charset UTF8 = Charset.forName("utf-8");

    public static String TAG_UNICAST = "";

    public static String TAG_BROADCAST = "@";

    public static final short DEVICE_ID_ILLEGAL = 1;

    public static final String NOCKET_SWITCH = "nocket_switch";

    public static final boolean KEEP_ALIVE_SWITCH = true;

    public static final boolean NOCKET_DEFAULT_SWITCH = true;

    /**
     * 0x493E0 equals 300000 in decimal.
     */
    public static final int JOB_SCHEDULER_INTERVAL = 0x493E0;
}
