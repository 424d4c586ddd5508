// Part of the backend stand-in: the user's cloud shelf, the books kept for each user.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the backend stand-in: the cloud shelf, kept per user for as long as the server runs. A
 * book is put on a user's shelf when the user gets it (the store side, which this stand-in does
 * not rebuild, calls {@link #putBook}); the app fetches the books changed after a time, gzipped.
 */
public class CloudEndpoints {

    /** usr -> bookid -> the book's entry of the list, as JSON */
    private static final Map<String, Map<Integer, String>> SHELVES = new ConcurrentHashMap<String, Map<Integer, String>>();
    /** usr -> bookid -> the time the book was last put on the shelf */
    private static final Map<String, Map<Integer, Long>> TIMES = new ConcurrentHashMap<String, Map<Integer, Long>>();

    static void register() {
        BackendServer.register("/cloud/booklistall", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) throws Exception {
                long after = Long.parseLong(request.param("updateTime", "0"));
                String usr = request.param("usr", "");
                Map<Integer, String> shelf = SHELVES.get(usr);
                StringBuilder list = new StringBuilder();
                if (shelf != null) {
                    for (Map.Entry<Integer, String> book : shelf.entrySet()) {
                        if (TIMES.get(usr).get(book.getKey()) > after) {
                            list.append(list.length() == 0 ? "" : ",").append(book.getValue());
                        }
                    }
                }
                String json = "{\"status\":\"0\",\"res\":{\"bookList\":[" + list + "]}}";
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream zip = new GZIPOutputStream(bytes);
                zip.write(BackendServer.utf8(json));
                zip.close();
                return new BackendServer.Response(200, "application/octet-stream", bytes.toByteArray());
            }
        });
    }

    /** Puts a book on usr's cloud shelf, or updates it, stamped with the time given. */
    public static synchronized void putBook(String usr, int bookId, String name, String author, int type, long time) {
        if (!SHELVES.containsKey(usr)) {
            SHELVES.put(usr, new ConcurrentHashMap<Integer, String>());
            TIMES.put(usr, new ConcurrentHashMap<Integer, Long>());
        }
        // The list's time has whole seconds, so the stored one is cut to them too.
        TIMES.get(usr).put(bookId, time / 1000 * 1000);
        SHELVES.get(usr).put(bookId, "{\"bookid\":" + bookId + ",\"name\":\"" + quote(name) + "\",\"author\":\""
                + quote(author) + "\",\"type\":" + type + ",\"ctime\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) + "\"}");
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
