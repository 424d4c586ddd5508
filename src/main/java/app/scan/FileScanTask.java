/*
 * Scans a directory for book files on the task's thread and delivers the sorted results to the
 * handler. A recursive scan walks the whole tree and keeps only importable files. A flat scan
 * lists one directory, keeps every matching readable file, and starts a file observer on it that
 * reports directory creations and deletions. Both scans do their work inside listFiles filter
 * callbacks: they fill a shared list and the count of importable files, and notify the optional
 * search listener for each hit. The stopped flag is checked throughout, so stop() cuts a scan
 * short.
 */
package app.scan;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;

import app.book.FileExtFilters;
import app.book.SearchItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

public class FileScanTask extends BaseFileTask {
    private String path = "";
    private boolean recursive;
    private String[] searchExt;
    public int mCountEnableOpenBook;
    protected FileChangeObserver watcher;
    private SearchItemListener searchListener;
    protected Matcher matcher;

    public FileScanTask(String path, Handler handler,
            String[] ext, boolean recursive)
	{
		super(handler);
		this.path = path;
		this.recursive = recursive;
		this.searchExt = ext;
        // The saved sort type, defaulting to 2, applies only until startRun replaces it with the
        // type it is given.
        this.setSortComparator(SPHelper.getInstance().getInt("fileSortType", 2));
	}
    
    /**
     * 搜索到符合条件的文件时回调listener
     * @param itemListener
     */
    public void setSearchItemListener(SearchItemListener itemListener){
        searchListener = itemListener;
    }
        
	@Override
	public void run() 
	{
	    // The importable-file count restarts on each run and is sent as arg2 of the result
	    // message.
	    mCountEnableOpenBook = 0;
		if (!stopped) 
		{
			Message msg = handler.obtainMessage();
			msg.what = 809;
			msg.arg1 = this.recursive ? 1:0;
			msg.obj = APP.getString(R.string.file_come_frist);
			handler.sendMessage(msg);
			// Only one trailing slash is trimmed, so "/sdcard/" becomes "/sdcard". The root "/"
			// becomes "", which the flat listing then treats as missing and resets to "/".
			if (this.path.endsWith("/")) 
			{
				this.path = this.path.substring(0, this.path.length() - 1);
			}
			
			sendStartMessage();
			ArrayList<FileItem> addList = new ArrayList<FileItem>();
			if (recursive) 
			{
				scanDirectory(new File(path), addList);
			} 
			else 
			{
				addList = listFilesWithWatch();
			}
            
            // A null list from a failed flat listing, or a missing comparator, skips sorting. A
            // comparator failure is caught so the results are still delivered.
            if (addList!=null && !addList.isEmpty() && sortComparator != null)
            {
                try
                {
                    Collections.sort(addList, sortComparator);
                } catch (Throwable e)
                {
                    if (e != null) e.printStackTrace();
                }
            }
			
        	// Pending progress notices are dropped so that none arrive after the result.
        	handler.removeMessages(809);
        	msg = handler.obtainMessage();
        	msg.what = 802;
        	msg.obj = addList;
        	msg.arg1 = this.sortType;
        	msg.arg2 = mCountEnableOpenBook;
        	handler.sendMessage(msg);
		}
	}
	
	private void sendStartMessage()
	{
 		Message msg = handler.obtainMessage();
    	msg.what = 807;
    	msg.obj = path;
    	handler.sendMessage(msg);
	}
	
	private void scanDirectory(File parent, final ArrayList<FileItem> addList) 
	{
		if (stopped) 
		{
			return;
		}
		try 
		{
			// The returned array is discarded. accept works as a visitor that collects hits and
			// descends into any directory the filter itself rejects.
			parent.listFiles(new FileExtFilters(searchExt, false) 
			{
				@Override
				public boolean accept(File dir, String filename) 
				{
					boolean flag = false;
					if(stopped) 
					{
						return flag;
					}
					
					flag = super.accept(dir, filename);
					if (flag) 
					{
						// Entries the filter accepts but that are not importable are left out of
						// both the recursive result and the count.
						final FileItem f = new FileItem(mFile);
						if (f.canImport()) 
						{
						    if(stopped) 
			                {
							    return false;
							}
						    mCountEnableOpenBook++;
							f.mSelected = false;
							addList.add(f);
							if(searchListener != null){
							    searchListener.onSearchItem(f, mCountEnableOpenBook);
							}
						} 
					} 
					else 
					{
						if (mFile.isDirectory()) 
						{
							scanDirectory(mFile, addList);
						}
					}
					return flag;
				}
			});
		} catch (Throwable e) 
		{
			if(e != null) 
		    {
		        e.printStackTrace();
		    }
		}
	}
	
	private ArrayList<FileItem> listFilesWithWatch() 
	{
		try {
		    mCountEnableOpenBook = 0;  
		    File dir = new File(this.path);
			// A missing or non-directory path falls back to the root. If the path is already the
			// root, the listing yields null.
			if(!dir.exists() || !dir.isDirectory()) 
			{
				if(path.equals("/")) 
				{
					return null;
				}
				this.path = "/";
				dir = new File(this.path);
			}
			// Any observer from an earlier listing is stopped before the new one replaces it, so
			// only one directory is watched at a time.
			this.stopWatcher();
			this.watcher = new FileChangeObserver(this.path, FileObserver.CREATE | FileObserver.DELETE
					| FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.MOVE_SELF);
			this.watcher.startWatching();
			
			final ArrayList<FileItem> addList = new ArrayList<FileItem>();
			dir.listFiles(new FileExtFilters(searchExt, true) 
			{
				@Override
				public boolean accept(File dir, String filename) 
				{
					if(stopped) 
					{
						return false;
					}
					
					boolean b = super.accept(dir, filename);
					if (b) 
					{
					    if (stopped) 
				         {
				            return false;
				         }
					    
						// Unreadable entries are rejected before a FileItem is built. Unlike the
						// recursive scan, files that are not importable are still listed here but
						// not counted.
						if(!mFile.canRead()) 
						{
							return false;
						}
						FileItem f = new FileItem(mFile);
						if (f.canImport()) {
							mCountEnableOpenBook++;
						}
						addList.add(f);
						
						if(searchListener != null){
                            searchListener.onSearchItem(f, mCountEnableOpenBook);
                        }
					}
					return b;
				}
			});
			return addList;
		} catch (NullPointerException e) {
            if(e != null) 
            {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            if(e != null) 
            {
                e.printStackTrace();
            }
        }
		return null;
	}
	
	
	protected final void stopWatcher() 
	{
		if (this.watcher != null) 
		{
			this.watcher.stopWatching();
		}
	}
	
	protected class FileChangeObserver extends FileObserver 
	{
		String path;
		
		public FileChangeObserver(String path) 
		{
			super(path);
			this.path = path;
		}

		public FileChangeObserver(String path, int mask)
		{
			super(path, mask);
			this.path = path;
		}

		@Override
		public void onEvent(int event, String path) 
		{
			Message msg = new Message();
			// only events flagged as concerning a directory
			if (path!=null&&(0xf0000000 & event) == 0x40000000) {
				// The flag bits are masked off so the event can be compared with the plain CREATE
				// and DELETE constants. Move events pass the observer mask but send nothing here.
				switch (0x0fffffff & event) 
				{
					case FileObserver.CREATE:
						msg.what = 803;
						msg.obj = path;
						handler.sendMessage(msg);
						break;
					case FileObserver.DELETE:
						msg.what = 804;
						msg.obj = path;
						handler.sendMessage(msg);
						break;
					default:
						break;
				}
			}
		}
	}
}
