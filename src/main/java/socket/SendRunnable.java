/*
 * Sends queued frames over a socket from its own thread. sendMessage wraps data in the begin and
 * end markers, appends it to messages and wakes the loop. The loop waits on this object's monitor
 * until a message or an exit request arrives. It stops after exit, after sending an
 * acknowledgement that processSend reports, or on a write error.
 */
package socket;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;

/**
 * 等待消息并向一根Socket发送数据，提供关闭接口
 *
 */
public class SendRunnable implements Runnable {

    private volatile boolean exited;
    /**
     * Guarded by this object's monitor; both producers and the send loop lock on this.
     */
    private final LinkedList<String> messages = new LinkedList<>();
    private Socket socket;

    public SendRunnable(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        boolean connected = true;
        while (connected) {
            try {
                String message;
                synchronized (this) {
                    // The loop guards against spurious wake-ups and wakes for either a new message
                    // or exit.
                    while (messages.isEmpty() && !exited) {
                        wait();
                    }
                    message = messages.poll();
                }
                // Exit is checked after dequeuing, so a message still queued when exit is called
                // is dropped rather than sent.
                if (exited) {
                    break;
                }
                // The writer is flushed but not closed, because closing it would close the
                // socket's output stream.
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                pw.write(message);
                pw.flush();

                connected = !ProtocolHandler.processSend(message);

            } catch (Exception e) {
                e.printStackTrace();
                connected = false;
            }
        }
    }

    public void exit() {
        exited = true;
        synchronized (this) {
            notify();
        }
    }

    public void sendMessage(String data) {
        synchronized (this) {
            messages.add(Protocol.SOAP_BEGIN + data + Protocol.SOAP_END);
            notify();
        }
    }

}
