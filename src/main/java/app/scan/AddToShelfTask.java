/*
 * Imports the selected file items onto the shelf on the task's background thread and reports
 * progress and the final count through the handler. Each selected item is analysed in order. A
 * success clears the item's selection and marks it imported, and the loop ends early once stop()
 * has set the stopped flag. When built with the recommend flag, the task sends one more app-wide
 * message after the count.
 */
package app.scan;

import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import app.book.BookAnalyzer;

import java.util.ArrayList;

public class AddToShelfTask extends BaseFileTask 
{
    private boolean recommendAdd = false;
	public AddToShelfTask(ArrayList<FileItem> items_, Handler handler) 
	{
		super(handler);
		items = items_;
	}
	
	public AddToShelfTask(ArrayList<FileItem> items_, Handler handler, boolean recommend) 
	{
		super(handler);
		items = items_;
		recommendAdd = recommend;
	}
    
    @Override
    public void run()
    {
        final long time = System.currentTimeMillis();
		LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
		// The progress notice goes out before any analysis, so the tip can show while the loop
		// runs.
		Message msg = handler.obtainMessage();
		msg.arg1 = 5; 
		msg.obj = APP.getString(R.string.tip_add_book);
		msg.what = 809;
		handler.sendMessage(msg);
		
		final BookAnalyzer localTryStream = new BookAnalyzer();
		if (items != null && items.size() > 0) 
		{
			FileItem fileItem = null;
			final int analyBookCount = items.size(); 
			for (int i=0;i<analyBookCount;i++) 
			{			    
			    if (stopped) 
                {
                    break;
                }
			    fileItem = items.get(i);
				if (fileItem != null && fileItem.mSelected) 
				{
					if (localTryStream.tryAnalyBook(fileItem, false, false)) 
						{
						 	fileItem.mSelected = false;
						 	fileItem.mImport = true;
						 	mItemSuccessCount++;
						}
				}
			}
		}
        
        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --"   + (System.currentTimeMillis() - time));
		// This is sent even when the list is null, empty or the loop stopped early. arg1 carries
		// only the successes counted up to that point.
		msg = handler.obtainMessage();
		msg.what = 805;
		msg.arg1 = mItemSuccessCount;
		handler.sendMessage(msg);
		
		if (this.recommendAdd) 
		{
		    Message message = new Message();
		    message.what = 3002;
            message.obj = 0;
            APP.sendMessage(message);
		}
		
    }
}
