/*
 * Holds the ad module's shared constants: storage and file names, action strings and service
 * parameter keys, numeric codes for ad platforms, types, actions and log kinds, resource formats
 * and API levels, a Base64 public key and the plan endpoint. None of it runs logic; other classes
 * read these values. The arrays and the plan URL are not final, so they can be reassigned while
 * the app runs.
 */
package ad;

/**
 * Ad module constants
 */
public class AdConstants {

    public static final String DIR_AD = "examplereader_ad";
    /**
     * the ad schedule file.
     */
    public static final String FILE_SCHEDULE = "schedule";

    /**
     * The array names the two platform constants declared after it. This compiles because they are
     * static final int compile-time constants, so the array holds 0 then 1.
     */
    public static int[] SUPPORT_AD_PLATFORM = new int[]{AdConstants.SUPPORT_AD_PLATFORM_TORBEDOR, AdConstants.SUPPORT_AD_PLATFORM_TEST};
    public static final int SUPPORT_AD_PLATFORM_TORBEDOR = 0;
    public static final int SUPPORT_AD_PLATFORM_TEST = 1;
    /**
     * Like the other arrays, this one is not final, so any class can replace it or change its
     * elements at run time.
     */
    public static int[] SUPPORT_AD_TYPE = new int[]{6, 29}; //广告类型

    public static final String ACTION_AD_SCHEDULE_UPDATED = "com.examplereader.ad.schedule.updated";
    /**
     * Base64 text of a key. Only the string is declared here; this class neither parses nor checks
     * it.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDYJ09v9yLwHgnRg5rPAa5286v8uh5LTi5IP4bM0WVboiARmeU62fULcluNs+vRw0MaNKakTuSBWEWtCJIwDRtuIsyoVe72rolpDucWVnB6SpLnJDFEbrsGddfCUDTA6D0Q3O3C6g6PMdD4CguZGk5IGWcMYwT4lBhCuJltuZMMTwIDAQAB";

    /**
     * ad schedule update service data key
     */
    public static final String SERVICE_PARAM_KEY_DATA = "data";
    /**
     * resource download service url key
     */
    public static final String SERVICE_PARAM_KEY_URL = "url";
    /**
     * resource download service max retry key
     */
    public static final String SERVICE_PARAM_KEY_RETRY = "max_retry";
    /**
     * resource download service type key
     */
    public static final String SERVICE_PARAM_KEY_TYPE = "type";
    /**
     * update ad schedule action
     */
    public static final String SERVICE_ACTION_UPDATE_ADSCHEDULE =
        "com.examplereader.ad.update.adschedule";

    /**
     * download resource service action
     */
    public static final String SERVICE_ACTION_DOWNLOAD_RESOURCE =
        "com.examplereader.ad.download.resource";


    public static final String SERVICE_ACTION_REPORT_AD_LOG = "com.examplereader.ad.report.log";


    /**
     * Action-type codes run 0, 1 and 2, then jump to 99 for book download, so code that tests them
     * must not assume a contiguous range.
     */
    public static final int AD_ACTION_TYPE_NOTHING = 0;

    public static final int AD_ACTION_TYPE_OUT_LINK = 1;

    public static final int AD_ACTION_TYPE_INNER_LINK = 2;

    public static final int AD_ACITON_TYPE_BOOK_DOWNLOAD = 99;

    public static final int AD_LOG_TYPE_NORMAL = 0;
    public static final int AD_LOG_TYPE_BOOK_CHAP = 1;

    /**
     * Log action codes skip 2: show is 0, click is 1, install is 3 and video played is 4.
     */
    public static final int AD_LOG_ACTION_TYPE_SHOW     = 0;
    public static final int AD_LOG_ACTION_TYPE_CLICK    = 1;
    public static final int AD_LOG_ACTION_TYPE_INSTALL  = 3;
    public static final int AD_LOG_ACTION_TYPE_VIDEO_PLAYED = 4;

    /**
     * 在Android API 19开始
     */
    public static final int ANDROID_API_KITKAT = 19; //Build.VERSION_CODES.KITKAT
    /**
     * 在Android API 14开始(4.0)
     */
    public static final int ANDROID_API_JELLY_BEAN = 14;//Build.VERSION_CODES.ICE_CREAM_SANDWICH

    /**
     * Holds the same "6" as the only entry of SUPPORT_AD_POSITION, but as a separate literal, so
     * editing one does not update the other.
     */
    public static final String SUPPORT_AD_POSITION_SPLASH = "6";
    public static String[] SUPPORT_AD_POSITION = new String[]{"6"};

    public static final int SUPPORT_AD_RESOURCE_BITMAP = 0;
    public static final int SUPPORT_AD_RESOURCE_GIF = 2;

    public static final String KEY_LOG_ACTION_MAC = "MAC";
    public static final String KEY_LOG_ACTION_IMEI = "IMEI";
    public static final String KEY_LOG_ACTION_UA = "UA";
    public static final String KEY_LOG_ACTION_IP = "IP";
    public static final String KEY_LOG_ACTION_TS = "TS";
    public static final String KEY_LOG_ACTION_OS = "OS";
    public static final String KEY_LOG_ACTION_ANDROIDID = "ANDROIDID";
    public static final String KEY_LOG_ACTION_MAC1 = "MAC1";
    //广告计划API
    public static String URL_API_GET_PLAN = "http://ah2.examplereader.example/erapi/bookstore/ad/boot";
}
