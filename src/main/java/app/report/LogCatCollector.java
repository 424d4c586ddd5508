/*
 * Runs logcat for its most recent warning-and-above lines and returns the output as one
 * newline-joined string, or "N/A" when the process cannot be started. collectLogCat builds the
 * command and passes the process output to streamToString, which reads it line by line into a list
 * sized by the line limit.
 */
package app.report;

import android.text.TextUtils;

import com.torbedor.iReader.tools.Util;
import com.torbedor.report.BoundedLinkedList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LogCatCollector {

    private static final int NO_LIMIT = -1;
    public static final int DEFAULT_BUFFER_SIZE_IN_BYTES = 8192;
    public static final int DEFAULT_LOGCAT_LINES = 100;
    private int pid;

    public String collectLogCat() {
        pid = android.os.Process.myPid();
        List<String> commandLine = new ArrayList<String>();
        commandLine.add("logcat");
        commandLine.add("-t");
        commandLine.add(Integer.toString(DEFAULT_LOGCAT_LINES));
        commandLine.add("-v");
        commandLine.add("time");
        // -t 100 asks for the last 100 lines and then exits, -v time prefixes each line with a
        // timestamp, and *:W keeps every tag at warning level or higher.
        commandLine.add("*:W");

        String logcatString = "N/A";

        try {
            // Stderr is merged into stdout, so any error text from logcat is returned along with
            // the log.
            Process process = new ProcessBuilder().command(commandLine).redirectErrorStream(true).start();
            logcatString = streamToString(process.getInputStream(), DEFAULT_LOGCAT_LINES);
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return logcatString;
    }

    /**
     * Pass NO_LIMIT (-1) for an unbounded list. The reader is closed even when reading throws, and
     * an empty stream yields an empty string.
     */
    public String streamToString(InputStream is, int lines) throws IOException {
        String result = "N/A";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_SIZE_IN_BYTES);
        try {
            String line;
            List<String> logcatSubset;

            // Keep only the last "lines" lines unless no limit is requested
            if (lines == NO_LIMIT) {
                logcatSubset = new LinkedList<String>();
            } else {
                logcatSubset = new BoundedLinkedList<String>(lines);
            }

            while ((line = bufferedReader.readLine()) != null) {
                logcatSubset.add(line);
            }

            result = TextUtils.join("\n",logcatSubset);
        } finally {
            Util.close(bufferedReader);
        }
        return result;
    }
}
