package app.push;

import android.content.Intent;

import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.MsgConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.thirdplatform.push.PushManager;

import util.Logger;
import push.nocket.MessageInfo;
import push.nocket.MessageType;
import push.nocket.NocketListener;

import java.util.List;
import java.util.Set;

/**
 * Logs each callback. Offline and realtime messages both go through dealWithMessage: a push is
 * shown as a notification (a refresh push starts the message channel instead), an internal notice
 * goes to the app's nocket_notify receiver.
 */
public class AppNocketListener implements NocketListener {

    private static final String TAG = "AppNocketListener";

    public AppNocketListener() {
    }

    @Override
    public void onActive() {
        Logger.i("onActive");
    }

    @Override
    public void onOfflineMessages(List<MessageInfo> list) {
        Logger.i("onOfflineMessage");
        // Offline messages are handled one by one in list order, the same way as a realtime
        // message.
        for (MessageInfo info : list) {
            dealWithMessage(info);
        }
    }

    @Override
    public void onUserOnline() {
        Logger.i("onUserOnline");
    }

    @Override
    public void onRealtimeMessage(MessageInfo info) {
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

    private void dealWithMessage(MessageInfo info) {
        Logger.i("onDealWithMessage message:" + info);
        if (info.getType() == MessageType.PUSH) {
            PushItem item = PushHelper.parserData(info.getContent(), null, true);
            if (item != null && String.valueOf(PushItem.ACTION_REFRESH_PULL).equals(item.mPushAction)) {
                // The server names channel tasks to fetch now ({"refresh":[{"id","ver"}]}): the app's
                // message channel asks for them at once, as at its alarm.
                SPHelperTemp.getInstance().setString("push_refresh_pull", item.mPushData);
                APP.getAppContext().sendBroadcast(new Intent(MsgConfig.MSG_ACTION));
            } else if (item != null) {
                PushManager.getInstance().showPush(APP.getAppContext(), item);
            }
        } else if (info.getType() == MessageType.INTERN) {
            NocketBroadcastReceiver.sendBroadcast(info.getContent());
        }
    }

}
