/*
 * Tests the Wi-Fi transfer server on loopback port 10123 by writing raw HTTP multipart requests
 * over sockets. The first test opens the transfer screen from the shelf's add menu and reads the
 * address from its tip. It fetches the page and uploads a whole book, checking the file, the
 * database row, the received line and the shelf count. Two cut uploads must then leave nothing
 * behind. The second test posts to the other upload action, with a different file part name and a
 * form field first. upload builds the body in three pieces so that a cut can drop the tail, and
 * connect keeps retrying until the port accepts.
 */
package com.torbedor.iReader.wifi.liteserver;

import static com.torbedor.iReader.local.LocalScreen.find;
import static com.torbedor.iReader.local.LocalScreen.openFromAddMenu;
import static com.torbedor.iReader.local.LocalScreen.shot;
import static com.torbedor.iReader.local.LocalScreen.useWifiOnLoopback;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadHandlerTest {

    /**
     * The add menu's Wi-Fi item opens the transfer screen, which shows the address of the phone's page; a book
     * sent as that page sends it lands in the book folder, is listed as received and shows on the shelf; an
     * upload cut short gets the error answer and leaves neither file nor shelf row.
     */
    @Test
    public void bookSentFromTheBrowserPageLandsOnTheShelfAndACutUploadIsRefused() throws Exception {
        useWifiOnLoopback();

        ActivityBookShelf shelf = openFromAddMenu("WLAN传书");
        // The shelf goes to the background as the transfer screen opens, and comes back when it closes.
        @SuppressWarnings("unchecked")
        ActivityController<ActivityBookShelf> shelfState = ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(android.app.Activity.class, shelf), ClassParameter.from(android.content.Intent.class, shelf.getIntent()));
        shelfState.pause().stop();
        // Built from the intent the shelf actually fired, so the screen gets the same extras.
        ActivityController<WifiSendActivity> screen = Robolectric.buildActivity(WifiSendActivity.class,
                Shadows.shadowOf(shelf).getNextStartedActivity()).setup();
        TextView tip = find(screen.get().getWindow().getDecorView(), TextView.class, null);
        // The address is the tip's second line; a tip with a single line would throw here.
        String address = tip.getText().toString().split("\n")[1];
        assertEquals("http://127.0.0.1:10123/", address);
        String page = new String(new URL(address).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The page must point its form at the addBook action that upload posts to.
        assertTrue(page.contains("action=addBook"));

        byte[] book = "第一章\r\nOnce upon a time, over Wi-Fi.\r\n".getBytes(StandardCharsets.UTF_8);
        // With a cut of 0 the whole book and the closing parts are sent.
        assertTrue(upload("无线传书.txt", book, 0).startsWith("HTTP/1.1 200"));
        File landed = new File(PATH.getBookDir() + "无线传书.txt");
        assertArrayEquals(book, Files.readAllBytes(landed.toPath()));
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBook(landed.getAbsolutePath()) != null); // the notice, then the shelf's thread
        assertNotNull(DBAdapter.getInstance().queryBook(landed.getAbsolutePath()));
        assertNotNull(find(screen.get().getWindow().getDecorView(), TextView.class, "无线传书.txt  已接收"));
        shot(screen.get().getWindow().getDecorView(), "wifi-received");

        // A cut of 10 sends only 32 of the book's 42 bytes and no tail, so the body ends well
        // short of its Content-Length and the server must answer 500.
        assertTrue(upload("cut.txt", book, 10).startsWith("HTTP/1.1 500"));
        assertFalse(new File(PATH.getBookDir() + "cut.txt").exists());
        assertNull(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "cut.txt"));
        try (Socket socket = new Socket("127.0.0.1", 10123)) { // cut inside its header: closed, not read on
            socket.setSoTimeout(10000);
            // Content-Length promises 500 bytes, but only the part boundary and half a part header
            // arrive; read returning -1 means the server closed without a reply, and the timeout
            // keeps a waiting server from hanging the test.
            socket.getOutputStream().write(("POST /?action=addBook HTTP/1.1\r\nContent-Length: 500\r\n\r\n"
                    + "--b\r\nContent-Disposition: form-data").getBytes(StandardCharsets.ISO_8859_1));
            socket.shutdownOutput();
            assertEquals(-1, socket.getInputStream().read());
        }

        // Closes the transfer screen and brings the shelf back through restart, start and resume,
        // as the system would.
        screen.pause().stop().destroy();
        shelfState.restart().start().resume();
        // One book on the shelf means only the whole upload was added, not cut.txt.
        StartApp.waitUntil(() -> ShelfSyncManager.getInstance().getCount() == 1);
        assertEquals(1, ShelfSyncManager.getInstance().getCount());
        shot(shelf.getWindow().getDecorView(), "wifi-shelf");
    }

    /** A book sent to the transfer action with a form field before its file part still lands in the book folder. */
    @Test
    public void bookSentToTheTransferActionWithAFormFieldLands() throws Exception {
        useWifiOnLoopback();
        Robolectric.buildActivity(WifiSendActivity.class).setup();
        String b = "----phone1700000000000";
        // The first part is a plain Filename field and the file part is named file rather than
        // Filedata, so the server has to skip a field and accept this name.
        byte[] body = ("--" + b + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n另一台.txt\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"另一台.txt\"\r\n\r\n第一章 from a phone\r\n--" + b + "--")
                .getBytes(StandardCharsets.UTF_8);
        try (Socket socket = connect()) {
            // The header goes out as ISO-8859-1, while Content-Length counts the UTF-8 bytes of
            // the body, where each Chinese character takes three bytes.
            socket.getOutputStream().write(("POST /?doAction=UploadFile HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=" + b
                    + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().write(body);
            socket.shutdownOutput();
            assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 200"));
        }
        File landed = new File(PATH.getBookDir() + "另一台.txt");
        StartApp.waitUntil(landed::exists);
        // The file holds exactly the bytes between the part's blank line and the CRLF before the
        // closing boundary.
        assertEquals("第一章 from a phone", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.UTF_8));
    }

    /** Sends the page's request over loopback, less the last {@code cut} bytes of the book and the closing part. */
    private static String upload(String name, byte[] content, int cut) throws Exception {
        String b = "----liteserver1700000000000";
        byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The leading CRLF ends the file content, and an Upload field follows before the closing
        // boundary.
        byte[] tail = ("\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query--" + b + "--")
                .getBytes(StandardCharsets.UTF_8);
        Socket socket = connect();
        OutputStream out = socket.getOutputStream();
        // Content-Length counts head, the whole content and tail even for a cut upload, so a cut
        // request promises more bytes than it sends.
        out.write(("POST /?action=addBook HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: multipart/form-data; boundary=" + b
                + "\r\nContent-Length: " + (head.length + content.length + tail.length) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(head);
        out.write(content, 0, content.length - cut);
        // A cut upload also leaves out the tail, so no closing boundary ever arrives.
        out.write(cut == 0 ? tail : new byte[0]);
        // Half-closing signals the end of the request while the socket stays open to read the
        // answer.
        socket.shutdownOutput();
        // Reads until the server closes; closing the socket's input stream also closes the socket.
        try (InputStream in = socket.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Socket connect() throws Exception {
        Socket socket = null;
        // A failure on tries 101 throws, so there are at most 102 attempts with 101 pauses of 50
        // ms, about five seconds in all.
        for (int tries = 0; socket == null; tries++) {
            try { // the server opens its port on a thread of its own
                socket = new Socket("127.0.0.1", 10123);
            } catch (ConnectException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        return socket;
    }
}
