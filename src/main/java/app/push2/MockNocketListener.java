package app.push2;

import com.android.internal.util.Predicate;

import util.Logger;
import push.nocket.Message2;
import push.nocket.NocketListener;

import java.util.List;
import java.util.Set;

/**
 * Only logs each callback. Offline and realtime messages both go through dealWithMessage, which
 * just logs the message.
 */
public class MockNocketListener implements NocketListener {

    private static final String TAG = "MockNocketListener";

    public MockNocketListener() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onActive() {
        Logger.i("onActive");
    }

    @Override
    public void onOfflineMessages(List<Message2> list) {
        Logger.i("onOfflineMessage");
        // Offline messages are handled one by one in list order, the same way as a realtime
        // message.
        for (Message2 info : list) {
            dealWithMessage(info);
        }
    }

    @Override
    public void onUserOnline() {
        Logger.i("onUserOnline");
    }

    @Override
    public void onRealtimeMessage(Message2 info) {
        Logger.i("onRealtimeMessage getTitle:" + info.getTitle() + " getContent:" + info.getContent());
        dealWithMessage(info);
    }

    @Override
    public void onTagList(Set<String> tags) {
        Logger.i("onTagList");
    }

    @Override
    public void onLost() {
        Logger.i("onLost");
    }

    private void dealWithMessage(Message2 info) {
        Logger.i("onDealWithMessage message:" + info);
    }

}
