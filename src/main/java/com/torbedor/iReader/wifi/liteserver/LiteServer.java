/*
 * startAsync opens the port on a daemon acceptor thread and starts a new thread for each accepted
 * socket; stop closes the listening socket, which makes the blocked accept throw and ends the
 * loop. Handlers live in a copy-on-write list, so they can be registered or cleared while request
 * threads iterate over it.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server for Wi-Fi transfer: each connection carries one request, which goes to the
 * first registered handler that accepts its URI; the connection closes after the answer.
 */
public class LiteServer {

    private static final String TAG = "liteserver";

    private final ServerConfig mConfig;
    private final List<RequestHandler> mHandlers = new CopyOnWriteArrayList<>();
    /**
     * Volatile and set only after the port is open, so other threads see isRunning true only once
     * the socket exists.
     */
    private volatile ServerSocket mServerSocket;

    public LiteServer(ServerConfig config) {
        mConfig = config;
    }

    public void registerResourceUriHandler(RequestHandler handler) {
        mHandlers.add(handler);
    }

    public void unregisterResourceUriHandler() {
        // Removes every handler; later requests then match none and get no answer before the
        // connection closes.
        mHandlers.clear();
    }

    /** Opens the port and serves on a thread of its own. */
    public void startAsync() {
        Thread acceptor = new Thread("liteserver-" + mConfig.getPort()) {
            @Override
            public void run() {
                try {
                    ServerSocket serverSocket = new ServerSocket(mConfig.getPort());
                    serverSocket.setReuseAddress(true);
                    mServerSocket = serverSocket;
                    while (!serverSocket.isClosed()) {
                        // accept blocks until a client connects; once stop closes the socket it
                        // throws, and the catch ends the thread.
                        serve(serverSocket.accept());
                    }
                } catch (IOException e) {
                    LOG.E(TAG, "server stopped: " + e.getMessage());
                }
            }
        };
        // Daemon, so the acceptor doesn't keep the process alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        ServerSocket serverSocket = mServerSocket;
        // Cleared before closing, so isRunning turns false at once.
        mServerSocket = null;
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    public boolean isRunning() {
        return mServerSocket != null && !mServerSocket.isClosed();
    }

    private void serve(final Socket socket) {
        new Thread("liteserver-request") {
            @Override
            public void run() {
                try {
                    RequestContext rc = new RequestContext(socket);
                    String uri = rc.getUri();
                    for (RequestHandler handler : mHandlers) {
                        if (handler.isAccept(uri)) {
                            handler.handle(uri, rc);
                            break;
                        }
                    }
                    // The output is buffered, so this flush sends what the handler wrote before
                    // the socket closes; with no accepting handler nothing is sent.
                    rc.getOutputStream().flush();
                } catch (Exception e) {
                    LOG.E(TAG, "request failed: " + e.getMessage());
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // already closed by the client
                    }
                }
            }
        }.start();
    }
}
