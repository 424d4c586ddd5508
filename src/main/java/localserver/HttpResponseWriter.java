package localserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * Serves one connection of the local HTTP server: reads the request line and the Range header,
 * hands the path to the ResponseStream and closes the socket. The static helpers write the status
 * line and headers that the streams put before their bytes.
 */
public class HttpResponseWriter extends Thread {

    private static final String CRLF = "\r\n";

    private final ResponseStream stream;
    private final Socket socket;

    public HttpResponseWriter(ResponseStream stream, Socket socket) {
        super("HttpResponseWriter");
        this.stream = stream;
        this.socket = socket;
    }

    @Override
    public void run() {
        OutputStream out = null;
        try {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            String url = parts[1];
            // A request without a Range header (or a stream that takes none) asks for the whole
            // resource: start -1. The end handed on is exclusive.
            int start = -1;
            int end = -1;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon <= 0 || !stream.acceptRange()) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim().toLowerCase(Locale.US);
                if (name.equalsIgnoreCase("Range") && value.startsWith("bytes=")) {
                    String range = value.substring(6);
                    int dash = range.indexOf('-');
                    try {
                        if (dash > 0) {
                            start = Integer.parseInt(range.substring(0, dash).trim());
                            String last = range.substring(dash + 1).trim();
                            end = last.length() > 0 ? Integer.parseInt(last) + 1 : Integer.MAX_VALUE;
                        }
                    } catch (NumberFormatException e) {
                        start = -1;
                        end = -1;
                    }
                }
            }
            out = new BufferedOutputStream(socket.getOutputStream());
            stream.writeStream(out, url, start, end);
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString("ISO-8859-1");
    }

    private static void writeHeader(OutputStream out, String header) throws IOException {
        out.write(header.getBytes("ISO-8859-1"));
        out.flush();
    }

    /** The 200 status line and headers for a whole resource of length bytes. */
    public static void sendOkResponse(OutputStream out, int length, String contentType) throws IOException {
        writeHeader(out, "HTTP/1.1 200 OK" + CRLF
                + "Content-Type: " + contentType + CRLF
                + "Content-Length: " + length + CRLF
                + "Accept-Ranges: bytes" + CRLF
                + "Connection: close" + CRLF + CRLF);
    }

    /** The 206 status line and headers for the part start..end of a resource of total bytes. */
    public static void sendOkResponse(OutputStream out, int length, String contentType, int start, int end, int total)
            throws IOException {
        writeHeader(out, "HTTP/1.1 206 Partial Content" + CRLF
                + "Content-Type: " + contentType + CRLF
                + "Content-Length: " + length + CRLF
                + "Content-Range: bytes " + start + "-" + end + "/" + total + CRLF
                + "Accept-Ranges: bytes" + CRLF
                + "Connection: close" + CRLF + CRLF);
    }

    public static void send404Response(OutputStream out, String url) throws IOException {
        byte[] body = ("<html><body>404 Not Found: " + url + "</body></html>").getBytes("UTF-8");
        writeHeader(out, "HTTP/1.1 404 Not Found" + CRLF
                + "Content-Type: text/html" + CRLF
                + "Content-Length: " + body.length + CRLF
                + "Connection: close" + CRLF + CRLF);
        out.write(body);
        out.flush();
    }

    /** Writes the scroll script tag that goes before an HTML page's own bytes. */
    public static void sendScrollJS(OutputStream out, byte[] script) throws IOException {
        out.write(script);
    }

    /** The MIME type of a path, by its extension. */
    public static String getContentType(String path) {
        if (path == null) {
            return "application/octet-stream";
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        if (ext.equals("html") || ext.equals("htm") || ext.equals("xhtml")) return "text/html";
        if (ext.equals("css")) return "text/css";
        if (ext.equals("js")) return "application/x-javascript";
        if (ext.equals("txt")) return "text/plain";
        if (ext.equals("xml")) return "text/xml";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("bmp")) return "image/bmp";
        if (ext.equals("svg")) return "image/svg+xml";
        if (ext.equals("mp3")) return "audio/mpeg";
        if (ext.equals("mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
