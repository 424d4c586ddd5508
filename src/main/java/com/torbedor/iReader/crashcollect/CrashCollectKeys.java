package com.torbedor.iReader.crashcollect;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names shared by the crash collection: where CrashHandler writes a crash record and how
 * CrashLogFinder recognises the files to upload.
 */
public class CrashCollectKeys {

    /** typeCode of the crash entry in the server's "master" config */
    public static final String JSON_KEY_CRASH = "crashData";

    /** Every crash record's file name ends with this */
    public static final String CRASH_SAVE_FILENAME = ".crash";

    /** Directory of the crash records, set by CrashHandler.init */
    public static String CRASH_SAVE_ADDRESS = "";

    /**
     * Writes one crash record: time, device, app version and the stack trace of the throwable.
     */
    public static void collectCrashInfo(Context context, Throwable ex) throws Exception {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        printer.println("time=" + time);
        printer.println("model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
        if (context != null) {
            try {
                printer.println("version=" + context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
                // no version
            }
        }
        ex.printStackTrace(printer);
        printer.flush();

        File dir = new File(CRASH_SAVE_ADDRESS);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, System.currentTimeMillis() + CRASH_SAVE_FILENAME);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(writer.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
