package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.wifi.http.FileItemHeaders;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.wifi.DecodingInputReader;

/**
 * One request on a LiteServer connection: its request line and headers are read here, byte by
 * byte, so that the body is still whole in the socket's stream for the handler.
 */
public class RequestContext {

    private final Socket mSocket;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final FileItemHeaders mHeaders = new FileItemHeaders();
    private String mMethod = "";
    private String mUri = "/";
    private DecodingInputReader mReader;
    private RequestBody mBody;

    public RequestContext(Socket socket) throws IOException {
        mSocket = socket;
        mIn = socket.getInputStream();
        mOut = new BufferedOutputStream(socket.getOutputStream());
        String requestLine = readLine(mIn);
        if (requestLine != null) {
            String[] parts = requestLine.split(" ");
            mMethod = parts[0];
            if (parts.length > 1) {
                mUri = parts[1];
            }
        }
        String line;
        while ((line = readLine(mIn)) != null && line.length() > 0) {
            mHeaders.addLine(line);
        }
    }

    /** Reads one CRLF-ended line as UTF-8, as a part's file name is sent; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUri() {
        return mUri;
    }

    public FileItemHeaders getRequestHeaders() {
        return mHeaders;
    }

    /** The body's bytes as characters, one at a time. */
    public DecodingInputReader getChannelReader() {
        if (mReader == null) {
            mReader = new DecodingInputReader(mIn);
        }
        return mReader;
    }

    /** The rest of the request as it comes from the socket. */
    public InputStream getBodyStream() {
        return mIn;
    }

    public RequestBody body() {
        if (mBody == null) {
            mBody = new RequestBody(mIn, mHeaders);
        }
        return mBody;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    public Socket getUnderlySocket() {
        return mSocket;
    }
}
