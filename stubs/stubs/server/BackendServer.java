// Stand-in for the app's backend, which can't be had: a small HTTP server on loopback.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on this machine's
 * loopback (JDK com.sun.net.httpserver). The app reaches it through com.torbedor.iReader.app.URL,
 * whose base address is the system property "ireader.server" (default http://127.0.0.1:8780).
 * This is the frame: routing, request parsing and replies. Each part of the app registers the
 * endpoints its jobs call with {@link #register(String, Endpoint)}, doing the real work.
 *
 * Routes: the path, and for the script endpoints the path with its "ca" or "Act" parameter, e.g.
 * "/zybook3/app/app.php?ca=Sign.Index" or "/zybook3/u/p/api.php?Act=smsLogin".
 *
 * Run alone: java stubs.server.BackendServer [port]
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8780;

    /** One endpoint of the backend. */
    public interface Endpoint {
        Response handle(Request request) throws Exception;
    }

    /** A request: its query and form parameters together, and its raw body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        Request(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name, String defValue) {
            String value = params.get(name);
            return value == null ? defValue : value;
        }
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", utf8(json));
        }

        /** A refusal, as an error status, so that a download of it ends in the app's error path. */
        public static Response refused(String msg) {
            return new Response(403, "application/json; charset=utf-8", utf8("{\"code\":403,\"msg\":\"" + msg + "\"}"));
        }
    }

    private static final Map<String, Endpoint> ROUTES = new ConcurrentHashMap<String, Endpoint>();
    private static HttpServer sServer;

    static {
        PrivacyEndpoints.register();
        SignEndpoints.register();
        MessageEndpoints.register();
        CloudEndpoints.register();
        BookListEndpoints.register();
        AccountEndpoints.register();
        StoreEndpoints.register();
        FeeEndpoints.register();
        MiscEndpoints.register();
        SettingEndpoints.register();
        NocketEndpoints.register();
        ReaderEndpoints.register();
        AudioEndpoints.register();
        MineEndpoints.register();
        ShelfEndpoints.register();
        ComicEndpoints.register();
        PluginEndpoints.register();
    }

    /** The port of the address that the app reads (the "ireader.server" setting), else the default. */
    public static int port() {
        String server = System.getProperty("ireader.server");
        int port = server == null ? -1 : java.net.URI.create(server).getPort();
        return port < 0 ? DEFAULT_PORT : port;
    }

    public static void register(String route, Endpoint endpoint) {
        ROUTES.put(route, endpoint);
    }

    /** Starts the server on loopback; port 0 picks a free one. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (sServer != null) {
            return sServer.getAddress().getPort();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
        sServer = server;
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, "UTF-8"), params);
            }
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = null;
            if (params.containsKey("ca")) {
                endpoint = ROUTES.get(path + "?ca=" + params.get("ca"));
            } else if (params.containsKey("Act")) {
                endpoint = ROUTES.get(path + "?Act=" + params.get("Act"));
            }
            if (endpoint == null) {
                endpoint = ROUTES.get(path);
            }
            if (endpoint == null) {
                response = new Response(404, "application/json; charset=utf-8",
                        utf8("{\"code\":404,\"msg\":\"no such endpoint\"}"));
            } else {
                response = endpoint.handle(new Request(exchange.getRequestMethod(), path, params, body));
            }
        } catch (Exception e) {
            response = new Response(500, "application/json; charset=utf-8",
                    utf8("{\"code\":500,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}"));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    private static void parseForm(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                params.put(key, value);
            } catch (IllegalArgumentException e) {
                // not form text (a binary body sent as a form): the endpoint reads the raw body
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : port();
        System.out.println("backend stand-in on http://127.0.0.1:" + start(port));
    }
}
