/*
 * Client side of the socket link: start submits ConnectTask to a pool, which opens the socket and
 * runs a SendRunnable and a ReceiveRunnable that share it. One hundred milliseconds after start,
 * the handler queues ENTER on the sender if it exists by then. stop queues CLIENT_EXIT and then
 * shuts the pool down.
 */
package socket;

import android.os.Handler;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientConnection implements SocketWrap {

    private String host;
    private int port;
    private ExecutorService executor;
    private SendRunnable sender;
    private ReceiveRunnable receiver;
    private Handler handler;

    public ClientConnection(String host, int port) {
        this.host = host;
        this.port = port;
        this.executor = Executors.newFixedThreadPool(10);
        // new Handler() binds to the calling thread's Looper, so the object must be built on a
        // thread that has one.
        this.handler = new Handler();
    }

    public void start() {
        executor.submit(new ConnectTask());

        // If the connection is not open within 100 ms, sender is still null and ENTER is never
        // sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sender != null) {
                    sender.sendMessage(Protocol.ENTER);
                }
            }
        }, 100);
    }

    public void stop() {
        sendMessage(Protocol.CLIENT_EXIT);
    }

    @Override
    public void shutDown() {
        executor.shutdown();
    }

    private class ConnectTask implements Runnable {

        @Override
        public void run() {
            Socket socket = null;
            try {
                socket = new Socket(host, port);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed connect shuts the pool down, so this connection object cannot be
                // started again.
                shutDown();
                return;
            }

            sender = new SendRunnable(socket);
            receiver = new ReceiveRunnable(socket, sender, ClientConnection.this);
            executor.submit(sender);
            executor.submit(receiver);
        }
    }

    @Override
    public void sendMessage(String data) {
        if (sender != null) {
            sender.sendMessage(data);
            if (Protocol.CLIENT_EXIT.equals(data)) {
                // shutdown lets already submitted tasks keep running, so the sender can still
                // deliver the queued exit message.
                shutDown();
            }
        }
    }
}
