/*
 * Wraps another NocketListener and forwards every callback to it. Any Throwable the delegate
 * throws is discarded, so a faulty listener cannot stop the code that dispatches events.
 */
package push.nocket;

import java.util.List;
import java.util.Set;

public class SafeNocketListener implements NocketListener {

    private NocketListener delegate;

    /**
     * A null listener is accepted here; each call then throws NullPointerException, which the
     * wrappers swallow.
     */
    public SafeNocketListener(NocketListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onActive() {
        // Catching Throwable also discards Errors such as OutOfMemoryError, not only exceptions.
        try {
            delegate.onActive();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onOfflineMessages(List<MessageInfo> messages) {
        try {
            delegate.onOfflineMessages(messages);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRealtimeMessage(MessageInfo message) {
        try {
            delegate.onRealtimeMessage(message);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onTagList(Set<String> tags) {
        try {
            delegate.onTagList(tags);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLost() {
        try {
            delegate.onLost();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onUserOnline() {
        try {
            delegate.onUserOnline();
        } catch (Throwable e) {
        }
    }
}
