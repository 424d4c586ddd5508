/*
 * Keeps one process-wide listener thread for a local HTTP endpoint on 127.0.0.1. start reuses a
 * listener that is still bound, only swapping its ResponseStream, and otherwise replaces it with a
 * fresh one. stop closes the listener and drops it. getHttpAddr builds the URL from the port
 * recorded last.
 */
package localserver;

public class LocalServer {
    private static LocalServer instance = null;
    private ThreadGroup threadGroup;
    private ListenerThread server;
    private int port;
    private static final int DEFAULT_PORT = 0;

    public static LocalServer getInstance() {
        if (instance == null) {
            instance = new LocalServer();
        }
        return instance;
    }

    private LocalServer() {
        this.threadGroup = new ThreadGroup(LocalServer.class.getName());
    }

    private LocalServer(ResponseStream stream, int port) {
        this.port = port;
        this.threadGroup = new ThreadGroup(LocalServer.class.getName());
    }

    public boolean start(ResponseStream responseStream, int port) {
        this.port = port = port == 0 ? port : port;

        try {
            if (this.server != null) {
                if (this.server.isBound()) {
                    // The actual bound port is kept, so a different port argument has no effect
                    // while the old listener stays bound.
                    this.port = this.server.getPort();
                    this.server.setStream(responseStream);
                    return true;
                }

                this.server.close();
            }

            this.server = new ListenerThread(responseStream, this.threadGroup, port);
            this.port = this.server.getPort();
            this.server.start();
            return true;
        } catch (Exception e) {
            this.server = null;
            e.printStackTrace();
            return false;
        }
    }

    public void stop() {
        if (this.server != null) {
            this.server.close();
            this.server = null;
        }

    }

    public boolean isStarted() {
        return this.server != null;
    }

    /**
     * Before any start the port is 0.
     */
    public String getHttpAddr() {
        return "http://127.0.0.1:" + this.port;
    }

    protected void finalize() throws Throwable {
        this.stop();
    }
}
