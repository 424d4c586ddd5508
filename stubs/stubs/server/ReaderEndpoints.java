// Part of the backend stand-in: the reader's routes (error reports, ideas, circle, chapter gifts and ads, dictionary and book pages).
package stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the backend stand-in: what the reader asks for. Error reports on a book's text are kept
 * per book ({@link #reports}).
 */
public class ReaderEndpoints {

    /** book id -> the reports received: type and the reported text */
    private static final Map<String, List<String[]>> REPORTS = new ConcurrentHashMap<String, List<String[]>>();

    static void register() {
        // An error in the text: kept when it names its kind and the text, else refused.
        BackendServer.register(StoreEndpoints.APP + "Book.FindError", request -> {
            String type = request.param("type", ""), message = request.param("message", "");
            if (!type.matches("[0-5]") || message.trim().isEmpty()) {
                return BackendServer.Response.json("{\"code\":1,\"msg\":\"incomplete report\"}");
            }
            REPORTS.computeIfAbsent(request.param("bookid", "0"), k -> new CopyOnWriteArrayList<String[]>())
                    .add(new String[]{type, message});
            return new BackendServer.Response(200, "text/plain; charset=utf-8", BackendServer.utf8("ok"));
        });
    }

    /** The reports on the book: kind and text each. */
    public static List<String[]> reports(String bookId) {
        return REPORTS.getOrDefault(bookId, new CopyOnWriteArrayList<String[]>());
    }
}
