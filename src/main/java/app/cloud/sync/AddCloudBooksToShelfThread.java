/*
 * Runs on its own thread to add each selected cloud book that is not already on the shelf, as a
 * new BookItem passed to DBAdapter.insertBook. Listener events come in the same order as in the
 * album thread: 0 at the start, 1 when stopped early, 2 once every book has been checked. No
 * transaction is opened around these inserts.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.List;
import java.util.UUID;

/**
 * 添加多个云书籍到书架线程
 * 
 *
 */
public class AddCloudBooksToShelfThread extends Thread
{
    private CloudFragment.AddBookShelfListener listener;
    /**
     * Set by onStop and checked before each book, so stopping skips every remaining book and sends
     * event 1 instead of event 2.
     */
    private boolean stopped = false;
    
    protected List<CloudBook> books;
    
    public AddCloudBooksToShelfThread(CloudFragment.AddBookShelfListener listener, List<CloudBook> books)
    {
        this.listener = listener;
        this.books = books;
        this.stopped = false;
    }

    @Override
    public void run()
    {
        super.run();
        if (listener != null)
        {
            listener.onAddBookShelfEvent(0);
        }
        int size = books == null ? 0 : books.size();
        for (int i = 0; i < size; i++)
        {
            if (stopped)
            { 
                if (listener != null)
                {
                    listener.onAddBookShelfEvent(1);
                }
                return;
            }
            CloudBook book = books.get(i);
            if (book.mSelect && !book.mIsInBookShelf)
            {
                BookItem item = new BookItem();
                item.mBookID = book.mBookId;
                item.mName = book.getBookName();
                // Each inserted entry gets a fresh random UUID string as its file value, so
                // entries added in one run have distinct file values.
                item.mFile = UUID.randomUUID().toString();
                DBAdapter.getInstance().insertBook(item);
            }
        }

        if (listener != null)
        {
            listener.onAddBookShelfEvent(2);
        }
    }
    
    public void onStop()
    {
        stopped = true;
    }
}
