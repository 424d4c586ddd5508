/*
 * Keeps the ids of recent messages, newest first, in one shared instance so that repeated
 * deliveries can be detected. The constructor loads a dash-joined list from DataPrefs. add moves
 * an id to the front and reports whether it was absent before, and save writes the list back in
 * the same dash-joined form. Changes persist only after save is called.
 */
package push.nocket;

import android.text.TextUtils;

import com.torbedor.nocket.core.DataPrefs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageIdHistory {
    private static final String SEPARATOR = "-";
    private static final int MAX_HISTORY_SIZE = 10;

    private static MessageIdHistory INSTANCE = new MessageIdHistory();

    public static MessageIdHistory getInstance() {
        return INSTANCE;
    }

    private List<String> messageIds = null;

    private MessageIdHistory() {
        messageIds = new CopyOnWriteArrayList<String>();

        String strData = DataPrefs.getInstance().getCacheStringValue("key_nocket_messid_history", "");
        if(strData!=null && !TextUtils.isEmpty(strData.trim())) {
            messageIds.clear();
            messageIds.addAll(Arrays.asList(strData.split(SEPARATOR)));
        }
    }

    /**
     * add message id
     *
     * @param message the message
     * @return true if a new message
     */
    public boolean add(MessageInfo message) {
        // remove both detects a repeat and drops its old position, so a repeated id moves to the
        // front instead of appearing twice.
        boolean isNew = messageIds.remove(String.valueOf(message.getId())) == false;
        if (isNew) { // keep max size.
            if (messageIds.size() >= MAX_HISTORY_SIZE) {
                messageIds.remove(MAX_HISTORY_SIZE - 1);
            }
        }
        messageIds.add(0, String.valueOf(message.getId()));
        return isNew;
    }

    public void save() {
        // An empty history is never written, so any previously stored value stays.
        if (messageIds == null || messageIds.size() <= 0) return;

        StringBuilder historyKey = new StringBuilder();
        for (int i = 0; i < messageIds.size(); i++) {
            if (i != 0)
                historyKey.append(SEPARATOR);
            historyKey.append(messageIds.get(i));
        }
        DataPrefs.getInstance().setCacheStringValue("key_nocket_messid_history", historyKey.toString(), "");
    }
}
