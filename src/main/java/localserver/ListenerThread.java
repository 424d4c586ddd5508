/*
 * Accepts connections on a loopback-only server socket. Each socket goes to a new
 * HttpResponseWriter built on the current ResponseStream, or is closed when no open stream is set.
 * The stream can be swapped while the thread runs. close stops the loop by setting the flag,
 * interrupting the thread and closing the socket.
 */
package localserver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ListenerThread extends Thread {
    ServerSocket serverSocket;
    ResponseStream stream;
    int port;
    volatile boolean stopped;

    public ListenerThread(ResponseStream responseStream, ThreadGroup threadGroup, int port) throws IOException {
        super(threadGroup, "Listener:" + port);
        this.stream = responseStream;
        this.port = port;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // accept gives up every 600000 ms (ten minutes), so the loop can recheck stopped.
        this.serverSocket.setSoTimeout(600000);
        if (!this.serverSocket.getReuseAddress()) {
            this.serverSocket.setReuseAddress(true);
        }
    }

    public final boolean isBound() {
        return this.serverSocket != null && this.serverSocket.isBound();
    }

    public final int getPort() {
        return this.serverSocket != null ? this.serverSocket.getLocalPort() : 0;
    }

    public void close() {
        this.stopped = true;
        this.interrupt();

        try {
            this.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void setStream(ResponseStream responseStream) {
        this.stream = responseStream;
    }

    public void run() {
        while (!this.stopped) {
            try {
                // Blocks until a client connects, the timeout passes or close shuts the socket;
                // timeouts and interrupts are swallowed, and the loop rechecks stopped.
                Socket socket = this.serverSocket.accept();
                boolean served = false;
                // Read once into a local, so a concurrent setStream cannot change the stream
                // between the isOpen check and the writer start.
                ResponseStream responseStream = this.stream;
                if (responseStream != null) {
                    synchronized (responseStream) {
                        if (responseStream.isOpen()) {
                            HttpResponseWriter httpResponseWriter = new HttpResponseWriter(responseStream, socket);
                            httpResponseWriter.start();
                            served = true;
                        }
                    }
                }
                if (!served) {
                    socket.close();
                }
            } catch (SocketTimeoutException e) {
            } catch (InterruptedIOException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
