package socket;

import android.os.Handler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Server side of the socket link: AcceptTask opens the server socket and, for each accepted
 * connection, runs a receiver and a sender on the pool and records the sender in clients.
 * sendMessage broadcasts to every recorded sender. A SERVER_EXIT broadcast also shuts the server
 * down, then after 500 ms tells each sender to exit and clears the map. The server socket and the
 * shuttingDown flag are shared between the accept thread and callers, hence volatile.
 */
public class SocketServer implements SocketWrap {

    private int port;
    private ExecutorService executor;
    private volatile ServerSocket serverSocket;
    private volatile boolean shuttingDown;
    /**
     * Keyed by the remote address string, so a second connection from the same host replaces the
     * first entry, and the first sender no longer receives broadcasts.
     */
    private ConcurrentHashMap<String, SendRunnable> clients = new ConcurrentHashMap<>();
    private Handler handler;

    public SocketServer(int port) {
        this.port = port;
        this.executor = Executors.newFixedThreadPool(10);
        // Built with the constructing thread's Looper, which must exist; the delayed exit cleanup
        // runs on that thread.
        this.handler = new Handler();
    }

    public void start() {
        executor.submit(new AcceptTask());
    }

    public void stop() {
        sendMessage(Protocol.SERVER_EXIT);
    }

    @Override
    public void shutDown() {
        shuttingDown = true;
        executor.shutdown();
        try {
            if (serverSocket != null) {
                // Closing the socket makes a blocked accept throw, which ends AcceptTask since the
                // flag alone is only checked between accepts.
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class AcceptTask implements Runnable {

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(port);
                while (!shuttingDown) {
                    Socket socket = serverSocket.accept();
                    SendRunnable sendRunnable = new SendRunnable(socket);
                    ReceiveRunnable recRunnable = new ReceiveRunnable(socket, sendRunnable, SocketServer.this);
                    executor.submit(recRunnable);
                    executor.submit(sendRunnable);
                    // The sender is recorded after its tasks are submitted, so a broadcast made in
                    // between misses this client.
                    clients.put(socket.getInetAddress().toString(), sendRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendMessage(String data) {
        for (SendRunnable thread : clients.values()) {
            thread.sendMessage(data);
        }
        // The exit message is queued to each client first; the 500 ms delay gives senders time to
        // write it before exit makes them drop anything still pending.
        if (Protocol.SERVER_EXIT.equals(data)) {
            shutDown();
            //延时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (SendRunnable thread : clients.values()) {
                            thread.exit();
                        }
                        clients.clear();
                        // The socket was already closed by shutDown; closing it again has no
                        // effect.
                        serverSocket.close();
                        executor.shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }
}
