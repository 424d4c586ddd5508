/*
 * Runs on its own thread to add the selected albums that are not yet on the shelf. Each one goes
 * in through BookInsertHelper.insertBook, and all of them share one DBAdapter transaction. The
 * listener gets event 0 at the start, event 1 if onStop was called before the loop finished, and
 * event 2 after the transaction has ended normally.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;
import app.voice.album.BookInsertHelper;

import java.util.HashMap;
import java.util.List;

/**
 * 添加多个专辑到书架线程
 * 
 *
 */
public class AddAlbumsToShelfThread extends Thread
{
    private CloudFragment.AddBookShelfListener listener;
    /**
     * Set by onStop from another thread and read at the top of each loop pass, so a stop takes
     * effect before the next album and never in the middle of an insert.
     */
    private boolean stopped = false;
    
    protected List<Album> albums;
    
    public AddAlbumsToShelfThread(CloudFragment.AddBookShelfListener listener, List<Album> albums)
    {
        this.listener = listener;
        this.albums = albums;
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

        try
        {
            DBAdapter.getInstance().beginTransaction();
            // A null list counts as empty: events 0 and 2 are still sent, and an empty transaction
            // is marked successful.
            int size = albums == null ? 0 : albums.size();
            for (int i = 0; i < size; i++)
            {
                if (stopped)
                { 
                    if (listener != null)
                    {
                        listener.onAddBookShelfEvent(1);
                    }
                    // Returning here still runs the finally block, so endTransaction is called
                    // without setTransactionSuccessful, and event 2 is not sent.
                    return;
                }
                Album book = albums.get(i);
                if (book.mSelect && !book.mIsInBookShelf)
                {
    				// Album fields are passed as strings under the keys albumId, albumName and
    				// player, with the numeric id converted by String.valueOf.
    				HashMap<String, String> map = new HashMap<String, String>();
    				map.put("albumId", String.valueOf(book.id));
    				map.put("albumName", book.name);
    				map.put("player", book.author);
    				BookInsertHelper.insertBook(book.type, map);
                }
            }
            DBAdapter.getInstance().setTransactionSuccessful();
        }
        finally
        {
            DBAdapter.getInstance().endTransaction();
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
