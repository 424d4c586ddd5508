/*
 * Shared base for the file tasks. It holds the item list, the stop flag that subclass run loops
 * poll, the success counter, and a thread created once in the constructor. startRun sets the sort
 * comparator and then starts that thread, so it can be called only once per task, because a Java
 * Thread cannot be started twice.
 */
package app.scan;

import android.os.Handler;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class BaseFileTask implements Runnable {
	protected ArrayList<FileItem> items = null;
	protected boolean stopped = false;
	public int mItemSuccessCount = 0;
	protected Handler handler;
	protected Thread thread;
	protected Comparator sortComparator;
	protected int sortType;

	
	public BaseFileTask(Handler handler_) {
		stopped = false;
		handler = handler_;
		thread = new Thread(this);
		mItemSuccessCount = 0;
	}

	public void stop() {
		stopped = true;		
	}
	
	public void startRun(int sortType) {
		stopped = false;
		this.sortType = sortType;
		setSortComparator(this.sortType);
		
		if(thread != null){
			thread.start();
		}
	}
	
	/**
	 * Types other than 1 to 3 leave the previous comparator in place, which stays null if none was
	 * ever set.
	 */
	public void setSortComparator(int type){
		this.sortType = type;
		switch (this.sortType) {
		case 1:
			sortComparator = new FileItem.ComparatorType1();
			break;
		case 2:
			sortComparator = new FileItem.ComparatorType2();
			break;
		case 3:
			sortComparator = new FileItem.ComparatorType3();
			break;
		default:
			break;
		}
	}
}
