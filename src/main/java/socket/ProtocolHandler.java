/*
 * Interprets framed control messages for both client and server. processReceive strips the frame
 * markers and handles exit requests by acknowledging, shutting down and broadcasting; it returns
 * true when the receive loop must stop. processSend tells the send loop whether the message just
 * written was an acknowledgement and so should end sending. response posts the matching broadcast
 * on the app's current handler.
 */
package socket;

import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;

public class ProtocolHandler {

    public static boolean processReceive(SocketWrap socket, SendRunnable sendRunnable, String content) {
        boolean flag = false;
        // replace removes every occurrence of the markers, not just the outer pair, before
        // matching.
        String recMsg = content.replace(Protocol.SOAP_BEGIN, "").replace(Protocol.SOAP_END, "");
        switch (recMsg) {
            // ENTER needs no reply; it and any unrecognised message return false so reading
            // continues.
            case Protocol.ENTER:

                break;
            case Protocol.CLIENT_EXIT:
                // The acknowledgement is queued before the pool is shut down, and shutdown does
                // not stop the already running sender, so it can still go out.
                sendRunnable.sendMessage(Protocol.ACE_CLIENT_EXIT);
                socket.shutDown();
                response(recMsg);
                flag = true;
                break;
            case Protocol.SERVER_EXIT:
                sendRunnable.sendMessage(Protocol.ACE_SERVER_EXIT);
                socket.shutDown();
                response(recMsg);
                flag = true;
                break;
            case Protocol.ACE_CLIENT_EXIT:
            // An acknowledgement from the peer ends the exchange: the local sender is told to exit
            // and the connection shuts down.
            case Protocol.ACE_SERVER_EXIT:
                sendRunnable.exit();
                socket.shutDown();
                flag = true;
                break;
        }

        return flag;
    }


    public static boolean processSend(String content) {
        boolean flag = false;
        String sendMsg = content.replace(Protocol.SOAP_BEGIN, "").replace(Protocol.SOAP_END, "");
        // Returns true only after sending one of the two acknowledgements, so the sender stops
        // once it has confirmed the peer's exit.
        switch (sendMsg) {
            case Protocol.ENTER:
                break;
            case Protocol.ACE_CLIENT_EXIT:
            case Protocol.ACE_SERVER_EXIT:
                flag = true;
                break;
        }
        return flag;
    }


    public static void response(String protocol) {
        if (APP.getCurrHandler() != null) {
            String action = null;
            // Only the two exit requests map to a broadcast action; any other value leaves action
            // null and nothing is posted.
            switch (protocol) {
                case Protocol.CLIENT_EXIT:
                    action = "ACTION_WIFI_CLIENT_EXIT";
                    break;
                case Protocol.SERVER_EXIT:
                    action = "ACTION_WIFI_SERVER_EXIT";
                    break;
            }
            if (action != null) {
                final String finalAction = action;
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ActionManager.sendBroadcast(new Intent(finalAction));
                    }
                });
            }
        }
    }

}
