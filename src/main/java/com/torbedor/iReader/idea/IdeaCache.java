/*
 * Moves per-chapter idea counts between an in-memory IdeaNumBean and the database on a single
 * background thread, keeping only a window around the current chapter in memory. On the caller's
 * thread, cache trims the bean by moving out-of-window chapters into a request, then queues that
 * request. The worker writes those chapters to the database and queries the window's chapters that
 * the bean has not loaded. On the main thread it merges the result into the bean and notifies the
 * listener. exit queues a final request, after which the worker prunes stored rows outside the
 * window and ends; requests are handled strictly in queue order.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.idea.bean.IdeaNum;
import com.torbedor.iReader.idea.bean.IdeaNumBean;
import com.torbedor.iReader.read.Book.BookItem;

import app.idea.db.ServerIdeaNumTable;
import app.idea.db.ServerIdeaTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>Description: 笔记的缓存类
 
 */
public class IdeaCache {
	/**
	 * Supplies the book id used as the key for every database write and query.
	 */
	private BookItem bookItem;
	/**后台缓存后面多少章*/
	public static int sCacheAfter = 1;
	/**后台缓存前面多少章*/
	public static int sCachePre = 1;
	/**缓存表中的所有内容*/
	public static int CACHE_ALL = -1;
	/**后台处理线程*/
	private CacheThread cacheThread;
	/**
	 * Unbounded queue feeding the worker. cache and exit only add to it, and the worker's take
	 * blocks until a request arrives.
	 */
	private LinkedBlockingQueue<CacheRequest> requestQueue;
	/**主线程Handler*/
	private Handler handler;
	/**
	 * Starts true and is never changed in this class, so the constructor always starts the worker
	 * and cache and exit always queue.
	 */
	private boolean enabled = true;
	
	/**
	 * Starts the worker immediately, so each instance owns one thread that runs until an exit
	 * request is handled or stop interrupts it.
	 */
	public IdeaCache(BookItem book){
		this.bookItem = book;
		if(enabled){
			handler = new Handler(Looper.getMainLooper());
			requestQueue = new LinkedBlockingQueue<CacheRequest>();
			cacheThread = new CacheThread();
			cacheThread.setName("IdeaCacheThread");
			// If start fails the exception is swallowed, and queued requests are never taken.
			try {
				cacheThread.start();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 停止缓存，置队列中的结束标志
	 * @param curChapterId
	 */
	public void exit(int curChapterId){
		if(enabled){
			CacheRequest cacheRequest = new CacheRequest();
			// This chapter centres the window of rows the worker keeps in both tables.
			cacheRequest.chapterId = curChapterId;
			cacheRequest.timestamp = System.currentTimeMillis();
			//处理此请求后，会停止缓存，同时将表中的不在缓存范围内的数据清空
			cacheRequest.exitRequest = true;
			// Queued behind any pending cache requests, so their saves run before the pruning
			// does.
			requestQueue.add(cacheRequest);
		}
	}
	
	/**
	 * 添加选中章节到后台缓存队列
	 * @param curChapterId 当前选中章节
	 * @param isPercent 是否是按照百分比(true)显示，还是按照数量(false)显示。
	 * @param listener 监听体
	 */
	public void cache(IdeaNumBean numBean, int curChapterId, boolean isPercent, IdeaManager.OnNumLoadedListener listener) {
		// When the idea switch is off nothing is trimmed or queued, so the bean is left untouched.
		boolean isIdeaOn = SPHelper.getInstance().isIdeaSwitchOn();
		if(enabled && isIdeaOn){
			if(numBean == null || numBean.getNumMap() == null){
				return;
			}
			CacheRequest cacheRequest = new CacheRequest();
			cacheRequest.chapterId = curChapterId;
			cacheRequest.isPercent = isPercent;
			cacheRequest.listener = listener;
			cacheRequest.timestamp = System.currentTimeMillis();
			// Trimming happens here on the caller's thread, so the bean shrinks at once while the
			// saving happens later on the worker.
			cacheRequest.numBean = numBean;
			//删除Map范围外的元素
			cacheRequest.numMap = takeOutOfRange(numBean, curChapterId);
			requestQueue.add(cacheRequest);
		}
	}

	/**
	 * 中断后台缓存线程
	 */
	public void stop() {
		if (cacheThread != null) {
			// The worker leaves its loop when take throws InterruptedException; requests still in
			// the queue are then never processed.
			cacheThread.interrupt();
		}
	}
	
	/**删除numBean中缓存范围外的元素，并将其返回。
	 * @param numBean
	 * @param curChapterId
	 * @return
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> takeOutOfRange(IdeaNumBean numBean,  int curChapterId){
		//不在缓存范围的，从numBean中移除并返回
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> tempMap = null;
		if(numBean != null && numBean.getNumMap() != null){
			tempMap = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
			Iterator<Integer> iterator = numBean.getNumMap().keySet().iterator();
			while (iterator.hasNext()) {
				Integer temp = iterator.next();
				int deleteDelta = temp - curChapterId;
				//删除范围外的
				if(deleteDelta >= sCacheAfter || deleteDelta <=-sCachePre){
					tempMap.put(temp, numBean.getNumMap().get(temp));
					iterator.remove();
				}
			}
		}
		// Returns null only when the bean or its map is null; otherwise it may return an empty
		// map.
		return tempMap;
	}
	
	/**
	 * 将需要换出的缓存元素从内存移到数据库
	 */
	private void saveToDb(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> cacheNumMap, boolean isPercent){
		// Null or empty input writes nothing.
		if (cacheNumMap != null && cacheNumMap.size() != 0) {
			ArrayList<Integer> chapterList = new ArrayList<Integer>();
			Iterator<Integer> iterator = cacheNumMap.keySet().iterator();
			ArrayList<IdeaNum> numList = new ArrayList<IdeaNum>();
			while (iterator.hasNext()) {
				int chapterId = iterator.next();
				
				//cacheNumMap中可能有多个章节的信息，取出所有
				ConcurrentHashMap<Double, Integer> needCacheMap = cacheNumMap.get(chapterId);
				//先删表中对应章节，再插入所有新数据
				chapterList.add(chapterId);
				// A chapter with a null group map is still listed for deletion, so its stored rows
				// are removed and none are inserted.
				if(needCacheMap != null){
					Iterator<Double> groupIterator = needCacheMap.keySet().iterator();
					while (groupIterator.hasNext()) {
						Double mGroupId = groupIterator.next();
						Integer mGroupNum = needCacheMap.get(mGroupId);
						IdeaNum idea = new IdeaNum();
						idea.mBookId = bookItem.mBookID;
						idea.mChapterId = chapterId;
						idea.mGroupId = mGroupId;
						idea.isPercent = isPercent;
						// A null count is stored as 0.
						idea.mGroupNum = mGroupNum != null ? mGroupNum.intValue() : 0;
						numList.add(idea);
					}
				}
			}
			
			// All listed chapters are deleted before the new rows are inserted, so each chapter's
			// stored counts are replaced, not appended to.
			ServerIdeaNumTable.getInstance().delete(bookItem.mBookID, isPercent, chapterList.toArray(new Integer[chapterList.size()]));
			ServerIdeaNumTable.getInstance().insert(numList);
		}
	}
	
	/**
	 * 从数据库移到内存
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loadFromDb(IdeaNumBean numBean, int curChapterId, boolean isPercent){
		//从数据库中取数据：
		ArrayList<Integer> chapterList = new ArrayList<Integer>();
		// The window runs inclusively from the current chapter minus sCachePre to the current
		// chapter plus sCacheAfter. For chapter 5 with both at 1 it queries 4, 5 and 6, minus any
		// the bean reports as loaded. numBean is non-null here because cache returns early on
		// null.
		for(int i = curChapterId - sCachePre; i <= curChapterId + sCacheAfter; i ++){
			if(!numBean.isLoadedNum(i)){
				chapterList.add(i);
			}
		}
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> dbNumBean = ServerIdeaNumTable.getInstance().query(bookItem.mBookID, isPercent, chapterList.toArray(new Integer[chapterList.size()]));
		return dbNumBean;
	}
	
	/**
	 * One queued unit of work. When exitRequest is true, only chapterId is read.
	 */
	private class CacheRequest{
		/**当前章节id*/
		int chapterId;
		/**true：按百分比显示*/
		boolean isPercent;
		long timestamp;
		/**表明是否是结束缓存业务的体*/
		boolean exitRequest;
		/**主界面回调体*/
		IdeaManager.OnNumLoadedListener listener;
		/**当前书籍的笔记数目信息*/
		IdeaNumBean numBean;
		/**需要换出到数据库的数目Map*/
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap;
	}
	
	private class CacheThread extends Thread{
		public void run() {
			while(true){
				try {
					//优先级设置的低一些
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					// Blocks until a request arrives; an interrupt while waiting ends the loop
					// through the InterruptedException handler.
					CacheRequest takeRequest = requestQueue.take();
					final int curChapterId = takeRequest.chapterId;
					final boolean isPercent = takeRequest.isPercent;
					final IdeaManager.OnNumLoadedListener listener = takeRequest.listener;
					final IdeaNumBean numBean = takeRequest.numBean;
					
					//退出时，删除不在缓存范围的章回
					if(takeRequest.exitRequest){
						//数据库中，只保留缓存的数据
						ArrayList<Integer> reservedChapter = new ArrayList<Integer>();
						// Keeps the window around the current chapter but drops numbers below 1:
						// for chapter 1 with both sizes at 1, only chapters 1 and 2 are kept.
						for (int i = curChapterId - sCachePre; i <= curChapterId + sCacheAfter; i++) {
							if (i > 0) {
								reservedChapter.add(i);
							}
						}
						ServerIdeaTable.getInstance().deleteExcept(bookItem.mBookID, reservedChapter);
						ServerIdeaNumTable.getInstance().deleteExcept(bookItem.mBookID, reservedChapter);
						// Returning ends the worker for good; later cache calls still enqueue, but
						// those requests are never processed.
						return;
					}
					
					//将需要换出的缓存元素从内存移到数据库
					saveToDb(takeRequest.numMap, isPercent);
					// The query runs on the worker; the resulting map is then handed to the main
					// thread and not used here again.
					final ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loadNumMap = loadFromDb(numBean, curChapterId, isPercent);
					//特殊：放到主线程Handler中执行
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							//插入其中
							if(loadNumMap != null && loadNumMap.size() > 0){
								Iterator<Integer> iterator = loadNumMap.keySet().iterator();
								Integer tempChapterId = null;
								if(iterator.hasNext()){
									tempChapterId = iterator.next();
								}
								// Only the first key the iterator yields is checked. If the bean
								// already holds that chapter the whole loaded map is skipped;
								// otherwise all of it is added.
								if(numBean.getNumMap() == null || !numBean.getNumMap().containsKey(tempChapterId)){
									numBean.addNum(loadNumMap);
								}
							}
							//回调到主界面
							if(loadNumMap != null && listener != null){
								// The listener gets every chapter the query returned, even when
								// the merge above was skipped; an empty result still produces a
								// callback with an empty list.
								ArrayList<Integer> chapterIdList = new ArrayList<Integer>();
								Iterator<Integer> iterator = loadNumMap.keySet().iterator();
								while (iterator.hasNext()) {
									Integer tempChapterId = iterator.next();
									chapterIdList.add(tempChapterId);
								}
								listener.onNumLoaded(true, chapterIdList);
							}
						}
					});
					
				} catch (InterruptedException e) {
					// An interrupt ends the worker, while any other exception is only logged and
					// the loop moves on to the next request.
					e.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
