// Part of the backend stand-in: the push server of the app's long connection, its HTTP API and the socket that speaks the app's wire format.
package stubs.server;

import com.torbedor.iReader.BroadcastReceiver.NocketMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Part of the backend stand-in: the push server of the app's long connection (com.torbedor.nocket),
 * which can't be had. Its HTTP API is served here, where the app's setting "nocket.server" points:
 * /api/id/device hands out a new device id, /api/route/hash the address of the socket for a device
 * id (there is one socket), which is opened on loopback when first asked for, on the backend's port
 * plus {@link #PORT_OFFSET}, so runs side by side don't meet.
 * The socket speaks the format of app.protocol: each packet a 2-byte length, then type 1, a subtype
 * and its fields. A connection is sent the heartbeat period (meta), sends its auth, whose device id
 * must be one handed out (else error 1, device id illegal), is sent the end of its offline messages
 * (online), names its user (save alias) and keeps alive with heartbeats, each answered ok.
 * {@link #send} stands for the service pushing a message to a user: it goes out at once while the
 * user is connected, else when they connect, and is kept until the app acknowledges it.
 */
public class NocketEndpoints {

    static final int PORT_OFFSET = 1000;
    static final int HEARTBEAT_SECONDS = 180;
    /** How long a message is valid, from its sending. */
    static final long EXPIRE_MS = 24L * 3600 * 1000;

    // app.protocol.ServerMessageType and ClientMessageType
    private static final byte CLIENT = 1;
    private static final byte OK = 0, ERROR = 1, META = 2, MESSAGE = 3, ONLINE = 4;
    private static final byte HEARTBEAT = 0, AUTH_USER = 1, MESSAGE_ACK = 2, SAVE_ALIAS = 5;

    /** One message to a user, as push.nocket.MessageInfo reads it. */
    static class Message {
        final long id = NEXT_MESSAGE.incrementAndGet();
        final byte type;
        final String title;
        final String content;
        final long createTs = System.currentTimeMillis();

        Message(byte type, String title, String content) {
            this.type = type;
            this.title = title;
            this.content = content;
        }
    }

    private static final AtomicLong NEXT_DEVICE = new AtomicLong(1000);
    private static final AtomicLong NEXT_MESSAGE = new AtomicLong(System.currentTimeMillis());
    private static final Set<Long> DEVICES = ConcurrentHashMap.newKeySet();
    /** alias -> the messages it hasn't acknowledged */
    private static final Map<String, List<Message>> UNACKED = new ConcurrentHashMap<String, List<Message>>();
    /** alias -> its connection */
    private static final Map<String, OutputStream> CONNECTED = new ConcurrentHashMap<String, OutputStream>();
    private static ServerSocket sSocket;

    /** Sends the user a message of the type (push.nocket.MessageType), now or when they connect. */
    public static void send(String alias, byte type, String title, String content) {
        Message message = new Message(type, title, content);
        List<Message> unacked = UNACKED.computeIfAbsent(alias, k -> new ArrayList<Message>());
        synchronized (unacked) {
            unacked.add(message);
        }
        OutputStream out = CONNECTED.get(alias);
        if (out != null) {
            deliver(out, message);
        }
    }

    /** The content of an internal notice: its JSON under the app's notice key (DES), in Base64. */
    public static String intern(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(NocketMessage.DESKEY.getBytes())));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
    }

    public static boolean isConnected(String alias) {
        return CONNECTED.containsKey(alias);
    }

    static void register() {
        BackendServer.register("/api/id/device", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                long device = NEXT_DEVICE.incrementAndGet();
                DEVICES.add(device);
                return BackendServer.Response.json("{\"device_id\":" + device + "}");
            }
        });
        BackendServer.register("/api/route/hash", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws IOException {
                if (!request.param("did", "").matches("[0-9]+")) {
                    return BackendServer.Response.json("{\"ok\":false,\"reason\":\"no device id\"}");
                }
                return BackendServer.Response.json("{\"ok\":true,\"addr\":\"127.0.0.1:" + listen() + "\"}");
            }
        });
    }

    /** Opens the socket unless it is open; returns its port. */
    private static synchronized int listen() throws IOException {
        if (sSocket == null) {
            sSocket = new ServerSocket(BackendServer.port() + PORT_OFFSET, 0, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final Socket socket = sSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            }, "nocket-stand-in-connection").start();
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "nocket-stand-in");
            accept.setDaemon(true);
            accept.start();
        }
        return sSocket.getLocalPort();
    }

    private static void serve(Socket socket) {
        String alias = null;
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            write(out, META, packet(2).putShort((short) HEARTBEAT_SECONDS));
            ByteBuffer auth = read(in);
            if (auth.get() != AUTH_USER) {
                return;
            }
            auth.get(); // platform
            if (!DEVICES.contains(auth.getLong())) {
                ByteBuffer error = packet(512).putShort((short) 1);
                putStr(error, "device id illegal");
                write(out, ERROR, error);
                return;
            }
            write(out, ONLINE, packet(0));
            while (true) {
                ByteBuffer in2 = read(in);
                byte subType = in2.get();
                if (subType == HEARTBEAT) {
                    write(out, OK, packet(0));
                } else if (subType == SAVE_ALIAS) {
                    if (alias != null) {
                        CONNECTED.remove(alias, out);
                    }
                    alias = getStr(in2);
                    CONNECTED.put(alias, out);
                    List<Message> unacked = UNACKED.computeIfAbsent(alias, k -> new ArrayList<Message>());
                    synchronized (unacked) {
                        for (Message message : unacked) {
                            deliver(out, message);
                        }
                    }
                } else if (subType == MESSAGE_ACK && alias != null) {
                    getStr(in2); // product
                    int count = in2.get() & 0xff;
                    List<Long> acked = new ArrayList<Long>();
                    for (int i = 0; i < count; i++) {
                        in2.getLong(); // job
                        acked.add(in2.getLong());
                        getStr(in2); // tag
                    }
                    List<Message> unacked = UNACKED.get(alias);
                    synchronized (unacked) {
                        for (int i = unacked.size() - 1; i >= 0; i--) {
                            if (acked.contains(unacked.get(i).id)) {
                                unacked.remove(i);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            if (alias != null) {
                CONNECTED.remove(alias, out);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static void deliver(OutputStream out, Message message) {
        byte[] content = BackendServer.utf8(message.content);
        ByteBuffer body = packet(content.length + BackendServer.utf8(message.title).length + 64);
        body.putLong(message.id).put(message.type).putLong(0); // job
        putStr(body, ""); // tag: to this user alone
        putStr(body, message.title);
        body.put((byte) 0).putShort((short) content.length).put(content); // not compressed
        body.putLong(message.createTs).putLong(message.createTs + EXPIRE_MS);
        try {
            write(out, MESSAGE, body);
        } catch (IOException e) {
            // gone: sent again when the user connects
        }
    }

    private static ByteBuffer packet(int size) {
        return ByteBuffer.allocate(size);
    }

    private static void putStr(ByteBuffer buffer, String text) {
        byte[] bytes = BackendServer.utf8(text);
        buffer.putShort((short) bytes.length).put(bytes);
    }

    private static String getStr(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Writes a packet: its length, type 1, the subtype, the fields. */
    private static void write(OutputStream out, byte subType, ByteBuffer fields) throws IOException {
        byte[] packet = new byte[fields.position() + 4];
        ByteBuffer.wrap(packet).putShort((short) (packet.length - 2)).put(CLIENT).put(subType).put(fields.array(), 0, fields.position());
        synchronized (out) {
            out.write(packet);
            out.flush();
        }
    }

    /** Reads a packet of the app, positioned at its subtype. */
    private static ByteBuffer read(DataInputStream in) throws IOException {
        byte[] packet = new byte[in.readUnsignedShort()];
        in.readFully(packet);
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        if (buffer.get() != CLIENT) {
            throw new IOException("not a client packet");
        }
        return buffer;
    }
}
