package socket;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * 等待消息并向一根Socket发送数据，提供关闭接口
 *
 */
public class SendRunnable implements Runnable {

    private volatile boolean exited;
    private volatile String message;
    private Socket socket;

    public SendRunnable(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        boolean connected = true;
        while (connected) {
            try {
                synchronized (this) {
                    wait();
                }
                if (exited) {
                    break;
                }
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                pw.write(message);
                pw.flush();

                connected = !ProtocolHandler.processSend(message);

            } catch (Exception e) {
                e.printStackTrace();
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
        message = Protocol.SOAP_BEGIN + data + Protocol.SOAP_END;
        synchronized (this) {
            notify();
        }
    }

}
