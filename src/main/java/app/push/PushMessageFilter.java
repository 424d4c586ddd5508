/*
 * Spots repeated push ids through a short most-recent-first history kept on disk as one "-"-joined
 * line. add reads the line, moves the id to the front or inserts it, keeps at most eight entries
 * and writes the line back. It returns whether the id was new. All state is in the file, so every
 * call rereads it.
 */
package app.push;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 过滤重复消息
 */
public class PushMessageFilter {

    private static final String HISTORY_FILE = PATH.getCacheDirInternal() + ".key_pushid_history";
    private static final String SEPARATOR = "-";
    private static final int MAX_HISTORY_SIZE = 8;

    public PushMessageFilter() {
    }

    /**
     * @return true or false true表示数据不存在 没有重复
     */
    public static boolean add(String pushId) {
        List<String> array = new CopyOnWriteArrayList<String>();
        // array_pushid-array_pushid
        String strData = FILE.readPathContent(HISTORY_FILE);
        LOG.I("PushMessageFilter", "strData:" + strData + " pushId:" + pushId + " myPid:" + android.os.Process.myPid());
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            // Each piece of the split is one stored, escaped id.
            array.addAll(Arrays.asList(strData.split(SEPARATOR)));
        }
        // remove returns true when the id was already stored, so result is true only for an unseen
        // id; a repeated id is moved to the front rather than stored twice.
        boolean result = !array.remove(escape(String.valueOf(pushId)));
        // Only a new id grows the list: with 8 stored ids, index 7 (the oldest) is dropped and the
        // insert below brings the count back to 8.
        if (result && array.size() >= MAX_HISTORY_SIZE) {
            array.remove(MAX_HISTORY_SIZE - 1);
        }
        array.add(0, escape(String.valueOf(pushId)));
        StringBuilder historyKey = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            if (i != 0) {
                historyKey.append(SEPARATOR);
            }
            historyKey.append(array.get(i));
        }
        FILE.writePathContent(HISTORY_FILE, historyKey.toString());
        LOG.I("PushMessageFilter", "historyKey.toString():" + historyKey.toString() + " result:" + result);
        array.clear();
        historyKey.setLength(0);
        return result;
    }

    // Ids are stored with SEPARATOR escaped so one id stays one entry.
    private static String escape(String id) {
        // "%" is escaped first, so an id holding a literal "%2D" becomes "%252D" and can't match
        // an escaped separator.
        return id.replace("%", "%25").replace(SEPARATOR, "%2D");
    }
}
