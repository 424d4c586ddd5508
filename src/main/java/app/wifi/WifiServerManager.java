/*
 * Host side of the Wi-Fi transfer: a lazily created singleton that starts an HTTP server with
 * upload, asset, book-list and action handlers, alongside a socket server. startLiteServer must
 * run before stopLiteServer has anything to tear down.
 */
package app.wifi;

import com.torbedor.iReader.wifi.liteserver.AssetHandler;
import com.torbedor.iReader.wifi.liteserver.BookListHandler;
import com.torbedor.iReader.wifi.liteserver.DoActionHandler;
import com.torbedor.iReader.wifi.liteserver.LiteServer;
import com.torbedor.iReader.wifi.liteserver.ServerConfig;
import com.torbedor.iReader.wifi.liteserver.UploadHandler;

import socket.SocketServer;

public class WifiServerManager {

    private static WifiServerManager sInstance;

    private LiteServer liteServer;

    private SocketServer socketServer;

    public final static int wifiSendPort = 10123;
    /**
     * WifiSendManager connects its socket to this port on the server's host.
     */
    public final static int SOCKET_PORT = 10124;

    private WifiServerManager() {
    }

    public static WifiServerManager getInstance() {
        if (sInstance == null) {
            synchronized (WifiServerManager.class) {
                if (sInstance == null) {
                    sInstance = new WifiServerManager();
                }
            }
        }
        return sInstance;
    }

    public void startLiteServer() {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.setPort(wifiSendPort);
        liteServer = new LiteServer(serverConfig);
        liteServer.registerResourceUriHandler(new UploadHandler());
        liteServer.registerResourceUriHandler(new AssetHandler());
        liteServer.registerResourceUriHandler(new BookListHandler());
        liteServer.registerResourceUriHandler(new DoActionHandler());
        // The HTTP server starts without blocking, and the socket server then follows on the same
        // call.
        liteServer.startAsync();

        socketServer = new SocketServer(SOCKET_PORT);
        socketServer.start();

    }

    /**
     * Errors during shutdown are only printed, and one thrown by the HTTP server skips stopping
     * the socket server.
     */
    public void stopLiteServer() {
        try {
            if (liteServer != null) {
                liteServer.unregisterResourceUriHandler();
                liteServer.stop();
            }
            if (socketServer != null) {
                socketServer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
