package com.torbedor.iReader.wifi.liteserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.ui.activity.WifiSendActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import app.wifi.WifiServerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UploadHandlerTest {

    private static FileChannel sPorts;

    /**
     * With the Wi-Fi transfer screen open, a book sent as assets/wifi/index.html sends it lands in the
     * book folder and on the shelf; an upload cut short gets the error answer and leaves neither.
     */
    @Test
    public void browserUploadLandsOnTheShelfAndACutUploadIsRefused() throws Exception {
        // The Wi-Fi ports are the app's own and fixed: runs side by side on one machine take turns here,
        // each holding the lock until its JVM ends and the ports are free again.
        sPorts = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "midu-wifi-ports.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        sPorts.lock();
        ActivityController<WifiSendActivity> screen = Robolectric.buildActivity(WifiSendActivity.class).setup();
        try {
            byte[] book = "第一章\r\nOnce upon a time, over Wi-Fi.\r\n".getBytes(StandardCharsets.UTF_8);
            assertTrue(upload("无线传书.txt", book, 0).startsWith("HTTP/1.1 200"));
            File landed = new File(PATH.getBookDir() + "无线传书.txt");
            assertArrayEquals(book, Files.readAllBytes(landed.toPath()));
            for (int i = 0; i < 200 && DBAdapter.getInstance().queryBook(landed.getAbsolutePath()) == null; i++) {
                ShadowLooper.idleMainLooper(); // the upload's notice, then the shelf's thread
                Thread.sleep(50);
            }
            assertNotNull(DBAdapter.getInstance().queryBook(landed.getAbsolutePath()));

            assertTrue(upload("cut.txt", book, 10).startsWith("HTTP/1.1 500"));
            assertFalse(new File(PATH.getBookDir() + "cut.txt").exists());
            assertNull(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "cut.txt"));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    /** Sends the page's request over loopback, less the last {@code cut} bytes of the book and the closing part. */
    private static String upload(String name, byte[] content, int cut) throws Exception {
        String b = "----liteserver1700000000000";
        byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query--" + b + "--")
                .getBytes(StandardCharsets.UTF_8);
        Socket socket = null;
        for (int tries = 0; socket == null; tries++) {
            try { // the server opens its port on a thread of its own
                socket = new Socket("127.0.0.1", WifiServerManager.wifiSendPort);
            } catch (ConnectException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(("POST /?action=addBook HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: multipart/form-data; boundary=" + b
                + "\r\nContent-Length: " + (head.length + content.length + tail.length) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(head);
        out.write(content, 0, content.length - cut);
        out.write(cut == 0 ? tail : new byte[0]);
        socket.shutdownOutput();
        try (InputStream in = socket.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
