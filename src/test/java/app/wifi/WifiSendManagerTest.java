package app.wifi;

import static com.torbedor.iReader.local.LocalScreen.find;
import static com.torbedor.iReader.local.LocalScreen.openFromAddMenu;
import static com.torbedor.iReader.local.LocalScreen.row;
import static com.torbedor.iReader.local.LocalScreen.run;
import static com.torbedor.iReader.local.LocalScreen.shot;
import static com.torbedor.iReader.local.LocalScreen.tap;
import static com.torbedor.iReader.local.LocalScreen.useWifiOnLoopback;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import qrcode.CameraManager;
import socket.Protocol;
import socket.ReceiveRunnable;
import socket.SendRunnable;
import socket.SocketServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiSendManagerTest {

    /**
     * One phone opens its Wi-Fi transfer screen; the other scans its code from the store tab, which opens the
     * send page on that address; two books sent from there are listed on the receiving screen as coming, then
     * land in its book folder and on its shelf; the sender marks them sent and its send list shows them done.
     * Both phones are this app on loopback.
     */
    @Test
    public void booksSentToAnotherPhoneLandOnItsShelf() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/send");
        assertTrue(dir.mkdirs());
        byte[] text = new byte[12 * 1024];
        text[0] = 'A';
        Files.write(new File(dir, "发给你.txt").toPath(), text);
        Files.write(new File(dir, "另一本.epub").toPath(), new byte[12 * 1024]);
        useWifiOnLoopback();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ActivityBookShelf shelf = openFromAddMenu("WLAN传书");
        WifiSendActivity receiver = Robolectric.buildActivity(WifiSendActivity.class,
                Shadows.shadowOf(shelf).getNextStartedActivity()).setup().get();
        Bitmap code = ((BitmapDrawable) find(receiver.getWindow().getDecorView(), ImageView.class, null).getDrawable()).getBitmap();

        find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(1).performClick();
        run(1000);
        shelf.getWindow().getDecorView().findViewById(R.id.iv_search_scan).performClick();
        Activity capture = open(Shadows.shadowOf(shelf).getNextStartedActivity());
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(preview.getHolder(), 0, 320, 470);
        }
        run(300);
        showToCamera(code);
        StartApp.waitUntil(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
        ActivityBase sender = (ActivityBase) open(Shadows.shadowOf(capture).getNextStartedActivity());
        LocalBookFragment page = (LocalBookFragment) sender.getCoverFragmentManager().getTopFragment();
        StartApp.waitUntil(() -> page.getView().findViewById(R.id.viewpager).findViewById(R.id.file_browser_list_id) != null);
        ListView list = (ListView) page.getView().findViewById(R.id.viewpager).findViewById(R.id.file_browser_list_id);
        StartApp.waitUntil(() -> list.getCount() > 0);
        run(300);
        row(list, "发给你").findViewById(R.id.selectBox).performClick();
        row(list, "另一本").findViewById(R.id.selectBox).performClick();
        tap(page.getView().findViewById(R.id.llBottom), "发送");

        File landed = new File(PATH.getBookDir() + "发给你.txt");
        StartApp.waitUntil(() -> find(receiver.getWindow().getDecorView(), TextView.class, "另一本.epub  已接收") != null
                && find(receiver.getWindow().getDecorView(), TextView.class, "发给你.txt  已接收") != null);
        assertArrayEquals(text, Files.readAllBytes(landed.toPath()));
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBook(PATH.getBookDir() + "另一本.epub") != null);
        assertNotNull(DBAdapter.getInstance().queryBook(landed.getPath()));
        run(300);
        assertTrue(row(list, "发给你").findViewById(R.id.tvinclude).isShown());
        assertEquals("传输结束", ((TextView) page.getView().findViewById(R.id.wifi_sending_text)).getText().toString());
        shot(sender.getWindow().getDecorView(), "wifi-sent");
        shot(receiver.getWindow().getDecorView(), "wifi-send-received");

        page.getView().findViewById(R.id.wifi_sending).performClick();
        StartApp.waitUntil(() -> sender.getCoverFragmentManager().getTopFragment() instanceof WifiSendlistFragment);
        View sendList = sender.getCoverFragmentManager().getTopFragment().getView();
        StartApp.waitUntil(() -> find(sendList, TextView.class, "传输成功") != null);
        shot(sender.getWindow().getDecorView(), "wifi-send-list");
        assertNotNull(find(sendList, TextView.class, "传输成功"));
    }

    /** Books that the other end answers with an error page, not its JSON reply, are marked failed, not sent. */
    @Test
    public void booksAnsweredWithAnErrorPageAreNotCountedAsSent() throws Exception {
        useWifiOnLoopback(); // the manager also links to the socket port, which one test JVM at a time holds
        HttpServer errorPages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errorPages.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPages.start();
        ArrayList<FileIndexItem> books = new ArrayList<>();
        for (String name : new String[] {"一本.txt", "二本.txt"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            Files.write(file.toPath(), new byte[] {'A'});
            FileIndexItem book = new FileIndexItem();
            book.mFilePath = file.getPath();
            book.mName = name;
            book.mSelect = true;
            books.add(book);
        }
        WifiSendManager manager = WifiSendManager.getInstance();
        manager.setServerUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + errorPages.getAddress().getPort() + "/");
        manager.uploadBooks(books, false);
        StartApp.waitUntil(() -> books.get(1).mUploadStatus == 4 || books.get(1).mUploadStatus == 5);
        manager.destory();
        errorPages.stop(0);
        assertEquals(4, books.get(0).mUploadStatus);
        assertEquals(4, books.get(1).mUploadStatus);
    }

    /**
     * The socket link between the phones sends what it is given before its sender thread waits, and a
     * second message given before the first went out: both reach the other end, in order.
     */
    @Test
    public void theSocketLinkSendsMessagesGivenBeforeItsSenderWaits() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            SendRunnable sender = new SendRunnable(socket);
            sender.sendMessage(Protocol.ENTER);
            sender.sendMessage(Protocol.CLIENT_EXIT);
            new Thread(sender).start();
            String expected = "<SOAP-BEGIN>enter</SOAP-END><SOAP-BEGIN>client_exit</SOAP-END>";
            byte[] received = new byte[expected.length()];
            peer.setSoTimeout(5000);
            new DataInputStream(peer.getInputStream()).readFully(received);
            sender.exit();
            assertEquals(expected, new String(received, "UTF-8"));
        }
    }

    /**
     * When the other phone has gone and the link's reading side has closed the socket, the sender ends at its
     * next message instead of waiting for ever.
     */
    @Test
    public void theSocketLinksSenderEndsOnceTheOtherEndHasGone() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            SendRunnable sender = new SendRunnable(socket);
            Thread receiving = new Thread(new ReceiveRunnable(socket, sender, null));
            Thread sending = new Thread(sender);
            receiving.start();
            sending.start();
            server.accept().close();
            receiving.join(5000);
            sender.sendMessage(Protocol.CLIENT_EXIT);
            sending.join(5000);
            assertFalse(sending.isAlive());
        }
    }

    /** A phone's greeting and goodbye read in one go are both taken: the socket server ends the link at the goodbye. */
    @Test
    public void theSocketLinkTakesAGreetingAndAGoodbyeReadTogether() throws Exception {
        try (Socket phone = linkToNewSocketServer()) {
            phone.setSoTimeout(5000);
            phone.getOutputStream().write("<SOAP-BEGIN>enter</SOAP-END><SOAP-BEGIN>client_exit</SOAP-END>".getBytes("UTF-8"));
            phone.getInputStream().readAllBytes();
        }
    }

    /**
     * Once a phone has said goodbye, the socket server takes no new link (the links it has stay): a phone that
     * comes later is refused at once, not let in and then never answered.
     */
    @Test
    public void aSocketServerThatStoppedTakingLinksRefusesTheNextPhone() throws Exception {
        try (Socket phone = linkToNewSocketServer()) {
            phone.setSoTimeout(5000);
            phone.getOutputStream().write("<SOAP-BEGIN>client_exit</SOAP-END>".getBytes("UTF-8"));
            phone.getInputStream().readAllBytes();
            assertThrows(ConnectException.class, () -> new Socket(phone.getInetAddress(), phone.getPort()).close());
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        run(500);
        return activity;
    }

    /** A phone's end of the link to a new socket server on a free port of this machine, once it listens. */
    private static Socket linkToNewSocketServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new SocketServer(port).start();
        for (int tries = 1; ; tries++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The camera's next preview frame is the picture: its luminance in the NV21 layout the decoder reads. */
    public static void showToCamera(Bitmap picture) {
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "mCamera");
        int w = picture.getWidth();
        int h = picture.getHeight();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = picture.getPixel(x, y);
                frame[y * w + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
    }
}
