/*
 * Deletes the selected, importable file items on a background thread. After each file is gone, it
 * removes that file's book record and drops the item from the list. The handler gets one notice
 * before the loop, one per successful deletion, and a completion message that is sent even when
 * there was nothing to delete.
 */
package app.scan;

import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;

import app.book.FileDeleter;

import java.util.ArrayList;

public class DeleteFilesTask extends BaseFileTask {
	private FileDeleter deleter;
    private ArrayList<FileItem> items2;
	public DeleteFilesTask(FileItem item_, Handler handler) {
		super(handler);
		items2 = new ArrayList<FileItem>();
		items2.add( item_);
		deleter = new FileDeleter();
	}
	
	/**
	 * The given list is kept rather than copied, so successful deletions remove entries from the
	 * caller's list.
	 */
	public DeleteFilesTask(ArrayList<FileItem> items, Handler handler) {
		super(handler);
		items2 = items;
		deleter = new FileDeleter();
	}
	@Override
    public void run()
    {
        if (items2 != null && items2.size() > 0) 
        {
            Message msg = handler.obtainMessage();
            msg.arg1 = 5;
            msg.obj = APP.getResources().getString(R.string.tip_hint_book_del);
            msg.what = 809;
            handler.sendMessage(msg);
            
            FileItem fileItem = null;
            DBAdapter dbAdapter = DBAdapter.getInstance();
            boolean fileDeleteStata = false;
            // The index advances only when an item stays, because remove(i) shifts the next item
            // into slot i. For example, with [A selected, B], A is deleted at index 0 and B is
            // then checked at index 0.
            for(int i = 0; i < items2.size(); )
            {
            	fileItem = items2.get(i);
            	if(stopped)
            	{
            	    break;
            	}
            	
            	if(fileItem.canImport() && fileItem.mSelected)
            	{
            	    // Clearing any pending per-item message first keeps at most one of them queued
            	    // at a time.
            	    handler.removeMessages(810);
	            	fileDeleteStata = deleter.delete(fileItem.mFile);
	            	if(fileDeleteStata == true)
	            	{
	            		dbAdapter.deleteBook(fileItem.getFullPath());
	            		items2.remove(i);
	            		mItemSuccessCount++;
	            		handler.sendEmptyMessage(810);
	            	} else
	            	{
	            		++i;
	            	}
            	} else
            	{
            		++i;
            	}
            }
        }
                
		handler.sendEmptyMessage(806);
    }
}
