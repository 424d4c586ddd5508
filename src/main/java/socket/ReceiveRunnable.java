/*
 * Reads text from a socket, splits it into frames bounded by the begin and end markers, and hands
 * each complete frame to ProtocolHandler. Partial frames stay in buffer until more data arrives.
 * The loop ends on end of stream, when a frame asks to stop, when the buffer grows past 16384
 * characters, or on an exception; the socket is then closed in every case.
 */
package socket;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.CharBuffer;

/**
 * 从一根Socket读取数据，保留接关闭Socket功能。
 *
 */
public class ReceiveRunnable implements Runnable {

    private Socket socket;
    private SocketWrap socketWrap;
    private SendRunnable sender;

    /**
     * Accumulates text across reads so a frame split over several reads can be rebuilt.
     */
    private StringBuilder buffer = new StringBuilder();

    public ReceiveRunnable(Socket socket, SendRunnable sendRunnable, SocketWrap socketWrap) {
        this.socket = socket;
        this.socketWrap = socketWrap;
        this.sender = sendRunnable;
    }

    @Override
    public void run() {
        try {
            Reader reader = new InputStreamReader(socket.getInputStream());
            CharBuffer buf = CharBuffer.allocate(8192);
            read:
            while (reader.read(buf) != -1) {
                buf.flip();

                buffer.append(buf.toString());
                String recStr = buffer.toString();
                while (recStr.indexOf(Protocol.SOAP_BEGIN) != -1 && recStr.indexOf(Protocol.SOAP_END) != -1) {
                    // end points just past the first end marker, so the frame passed on runs from
                    // index 0 and includes any text before its begin marker; for "xByE" with
                    // markers B and E, end is 4 and "xByE" is processed.
                    int end = recStr.indexOf(Protocol.SOAP_END) + Protocol.SOAP_END.length();
                    boolean flag = ProtocolHandler.processReceive(socketWrap, sender, recStr.substring(0, end));
                    if (flag) {
                        // The labelled break leaves both loops at once, so nothing after a
                        // stopping frame is read and the finally block closes the socket.
                        break read;
                    } else {
                        buffer.delete(0, end);
                        recStr = buffer.toString();
                    }
                }
                if (recStr.indexOf(Protocol.SOAP_BEGIN) != -1) {
                    // Text ahead of an unfinished frame's begin marker can never belong to a
                    // frame, so it is dropped.
                    buffer.delete(0, buffer.indexOf(Protocol.SOAP_BEGIN));
                }

                // Bounds memory when a peer sends data without closing frames.
                if (buffer.length() > 16384) {
                    // protect from exhausting memory of OOM
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
