package push.nocket;

import java.util.List;
import java.util.Set;

public interface NocketListener {

    void onActive();

    void onOfflineMessages(List<Message2> messages);

    void onRealtimeMessage(Message2 message);

    void onTagList(Set<String> tags);

    void onLost();

    void onUserOnline();

}
