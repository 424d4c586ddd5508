/*
 * Receives connection events, the tag set, and offline or realtime message deliveries.
 */
package push.nocket;

import java.util.List;
import java.util.Set;

public interface NocketListener {

    void onActive();

    void onOfflineMessages(List<MessageInfo> messages);

    void onRealtimeMessage(MessageInfo message);

    void onTagList(Set<String> tags);

    void onLost();

    void onUserOnline();

}
