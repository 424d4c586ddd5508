/*
 * Drives BookListManager against the stub backend server as a signed-in user: it creates a book
 * list, adds one book, then fetches the user's lists and expects exactly that list, with its
 * created name and a count of one. Each asynchronous step reports through its callback into one
 * shared reply slot, which the next step waits on.
 */
package app.booklist.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.vellelor.iReader.StartApp;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BookListManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // A BindException means the stub server is already listening from an earlier test class in
        // the same run, so setup goes on and reuses it.
        try {
                BackendServer.start(BackendServer.port());
            } catch (java.net.BindException e) {
                // already served in this run
            }
        }

        /** A signed-in user creates a book list, adds a book to it, and finds it holding that book among "my book lists". */
        @Test
        public void createdListWithItsAddedBookIsAmongMyBookLists() throws Exception {
            Account account = Account.getInstance();
            String userName = account.getUserName(), userType = account.getUserType();
            // Switches the shared Account to the user "listmaker"; the finally block restores the
            // earlier name and type so later tests see the original account.
            account.updateAccount("listmaker", "1");
            try {
            // Success callbacks store a value of the expected type and error callbacks store a
            // "code msg" string, so a server error fails the type check in await with that text as
            // the message.
            final AtomicReference<Object> reply = new AtomicReference<Object>();
            BookListManager manager = BookListManager.getInstance();
            manager.createBookList(2, "Rainy days", "quiet books", new String[0], new BookListManager.CreateBookListCallback() {
                public void onCreateSuccess(ValueResult<Integer> result) {
                    reply.set(result.mValue);
                }
                public void onCreateError(int code, String msg) {
                    reply.set(code + " " + msg);
                }
            });
            final int id = (Integer) await(reply, Integer.class);

            manager.addBookToBookList(id, new String[] {"11032"}, new BookListManager.AddBookCallback() {
                public void onAddBookSuccess() {
                    reply.set(Boolean.TRUE);
                }
                public void onAddBookError(int code, String msg) {
                    reply.set(code + " " + msg);
                }
            });
            await(reply, Boolean.class);

            manager.fetchMyBookList(2, 1, 10, "11032", new BookListManager.FetchMyBookListCallback() {
                public void onFetchMyBookListSuccess(PagedResult<BookListChannelItemBean[]> result) {
                    reply.set(result.mValue);
                }
                public void onFetchMyBookListError(int code, String msg) {
                    reply.set(code + " " + msg);
                }
            });
            BookListChannelItemBean[] lists = (BookListChannelItemBean[]) await(reply, BookListChannelItemBean[].class);
            assertEquals(1, lists.length);
            assertEquals(String.valueOf(id), lists[0].id);
            assertEquals("Rainy days", lists[0].name);
            assertEquals(1, lists[0].count);
        } finally {
            account.updateAccount(userName, userType);
        }
    }

    /**
     * Blocks until a callback fills the slot, then empties it with getAndSet(null) so the next
     * step waits for its own reply rather than seeing the previous one.
     */
    private static Object await(AtomicReference<Object> reply, Class<?> type) throws InterruptedException {
        StartApp.waitUntil(() -> reply.get() != null);
        Object value = reply.getAndSet(null);
        assertTrue(String.valueOf(value), type.isInstance(value));
        return value;
    }
}
