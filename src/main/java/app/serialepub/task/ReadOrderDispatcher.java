/*
 * Turns server read-order JSON into downloads of serial EPUB chapters or chapter packs, deciding
 * whether to charge first, run in the foreground or background, or just open a book already on
 * disk. dispatchReadOrder parses the JSON into a ReadOrder, and handleReadOrder routes it on the
 * UI thread to one of two paths: dispatchSingleDownload (charge check, then downloadChapter or
 * showOrderFee) or startChapPackDownload (an optional ChapPackFeeTask, then runChapPackDownload).
 * chapFee requests a chapter charge and feeds a valid reply into the same single-download path.
 * The singleton also holds a pending order (ordering, orderBookPath, orderChapterId), which
 * downloadChapter sets and openOrderBook consumes and resetOrder clears. Methods that start tasks
 * must run on the main thread.
 */
package app.serialepub.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serialEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serialEpub.bean.ReadOrder;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import task.TaskObservable;
import task.TaskObserver;

public final class ReadOrderDispatcher {
    
    /**
     * Set to true by dispatchSingleDownload when a charged chapter passes and by
     * runChapPackDownload after every pack run; nothing in this class sets it back to false.
     */
    private boolean currFeeSuccess;

	/**
	 * Book file path of the pending order, taken from the ChapterDownloadTask in downloadChapter's
	 * order branch; null when no order is pending.
	 */
	private String orderBookPath;
	
	/**
	 * Chapter that openOrderBook opens once the pending order's download finishes; 0 after
	 * resetOrder.
	 */
	private int orderChapterId;
	
	/**
	 * True from the moment downloadChapter registers an order download until resetOrder runs;
	 * while it is false, openOrderBook does nothing.
	 */
	private boolean ordering;
	
	/**
	 * Action names below are matched against the JSON "Action" value with equalsIgnoreCase, so
	 * "READNOW" and "readNow" route the same way.
	 */
	private static final String ACTION_DOWNLOAD = "download";
	
	private static final String ACTION_ONLINE_READER = "onlineReader";
	
	private static final String ACTION_ORDER = "order";
	
	private static final String ACTION_READ_NOW = "readNow";
	
	private static final String ACTION_QR_DOWNLOAD = "QRDownload";
	
	protected static final String ACTION_CHAP_PACK_DOWNLOAD = "chapPackDownload";
	
	private ReadOrderDispatcher() {
	}

	public static ReadOrderDispatcher getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
	 * initialization makes that construction happen once.
	 */
	private static class InstanceHolder{
		private static final ReadOrderDispatcher INSTANCE = new ReadOrderDispatcher();
	}
	
    public boolean isCurrFeeSuccess() {
        return currFeeSuccess;
    }
    
    public void setCurrFeeSuccess(boolean currFeeSuccess) {
        this.currFeeSuccess = currFeeSuccess;
    }
    
    public final boolean isOrdering() {
        return ordering;
    }
    
    /**
     * Clears the pending order so a later openOrderBook call is a no-op; runs on both completion
     * and cancel of an order.
     */
    public final void resetOrder() {
    	ordering = false;
    	orderBookPath = null;
    	orderChapterId = 0;
    }
    
    /**
     * Only acts when downloadChapter left an order pending: it shows a progress dialog and
     * observes the front task, then opens orderBookPath at orderChapterId on success or shows a
     * toast on failure.
     */
    public final void openOrderBook() {
    	if (ordering) {
			APP.showProgressDialog(AppStrings.STR_OPENING_TIP,
					new FrontTaskCancelListener() {
						@Override
						public void onCancel(Object obj) {
							// super.onCancel hides the dialog and cancels the front task before
							// the pending order is forgotten.
							super.onCancel(obj);
							resetOrder();
						}
					}, null);
			// Pairs with setFrontTask in downloadChapter's order branch, which stores the chapter
			// task without attaching an observer here.
			TaskManager.getInstance().startFrontTaskWithObserver(
					new TaskObserver() {
						@Override
						public void update(TaskObservable o, boolean finish, Object message) {
							APP.hideProgressDialog();
							if (finish) {
								SerialEpubHelper.openBook(orderBookPath, orderChapterId, false);
							} else {
								APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
							}
							// Reset runs on both outcomes, so one pending order opens at most
							// once.
							resetOrder();
						}
					});
    	}
    }
	
	/**
	 * Expects {"Action": name, "Data": JSON text}; Data is a string that is parsed a second time.
	 * Any exception, including a missing "Charging" object, is passed to CrashHandler and then
	 * swallowed.
	 */
	public final void dispatchReadOrder(JSONObject json){
    	try {
    		if(json == null) return;
			String aciton = json.optString("Action");
	    	String data = json.optString("Data");
	    	// A missing or empty Action or Data ends the call with no order built.
	    	if(StringUtil.isEmptyNull(aciton) || StringUtil.isEmptyNull(data)) return;
	    	JSONObject dataObject = new JSONObject(data);
	    	ReadOrder readOrder = null;
	    	// For a chapter-pack order, the whole Data text becomes the ChapPackFeeInfo, and its
	    	// nested "bookCatalog" string is parsed separately into the catalog.
	    	if(aciton.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)){
	    		String bookCatalogJson = dataObject.optString("bookCatalog");
		    	ChapPackFeeInfo chapPackInfo= JSON.parseObject(data, ChapPackFeeInfo.class);
		    	BookCatalog bookCatalog= JSON.parseObject(bookCatalogJson, BookCatalog.class);
		    	readOrder = new ReadOrder();
		    	readOrder.mChapPackInfo = chapPackInfo;
		    	readOrder.bookCatalog =  bookCatalog;
			} else if (aciton.equalsIgnoreCase(ACTION_QR_DOWNLOAD)) {
				int bookId = dataObject.optInt("BookId", 0);
				String bookName = dataObject.optString("FileName", "");
				int type = dataObject.optInt("Type", 0);
				String downloadUrl = dataObject.optString("DownloadURL", "");
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.bookId = bookId;
				downloadInfo.bookName = bookName;
				downloadInfo.type = type;
				downloadInfo.downloadUrl = downloadUrl;
				downloadInfo.chapterId = 0;
				String bookCatalogJson = dataObject.optString("bookCatalog");
				BookCatalog bookCatalog = JSON.parseObject(
				        bookCatalogJson, BookCatalog.class); 
				readOrder = new ReadOrder();
				readOrder.downloadInfo = downloadInfo;
				readOrder.bookCatalog = bookCatalog;
				
			} else {
				// Every other action needs a "Charging" object; getJSONObject throws when it is
				// absent, which lands in the catch below.
				boolean isBuy = false;
				JSONObject chargingObject = dataObject.getJSONObject("Charging");
				int isBuyVal = chargingObject.optInt("isBuy", 0);
				if(isBuyVal == 1)
					isBuy = true;
				// A confirmed purchase arriving while the fee screen was opened from the reader
				// (start_from 1) with FeeUnit 10 only sends message 601 and returns, without
				// building an order.
				if(isBuy 
				        && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee){
					int type = 0;
					JSONObject downloadInfo = dataObject.getJSONObject("DownloadInfo");
					if(downloadInfo != null){
						type = downloadInfo.optInt("FeeUnit", 0);
					}
					ActivityFee activity = (ActivityFee) APP.getCurrActivity();
					if(type == 10 && activity.getStartFrom() == 1){
						APP.sendEmptyMessage(601);
						return;
					}
				}
		    	// fastjson maps the Data text onto ReadOrder's fields, such as downloadInfo and
		    	// chargingInfo.
		    	readOrder = JSON.parseObject(data, ReadOrder.class);
		    	// When "IsWarn" is present, its boolean is recorded as the book's auto-order
		    	// setting in two places in FeeManager; chapFee later reads it to choose
		    	// save_assets.
		    	if(chargingObject.has("IsWarn")){
		    		boolean isOrder = chargingObject.getBoolean("IsWarn");
		    		FeeManager.getInstance().setAutoOrderBookID(readOrder.downloadInfo.bookId, isOrder);
		    		FeeManager.getInstance().updateAutoOrder(readOrder.downloadInfo.bookId, isOrder);
		    	}
			}
	    	if(readOrder != null){
	    		// The action comes from the outer JSON, not from Data, so it is copied onto the
	    		// order before routing.
	    		readOrder.action = aciton;
	    		handleReadOrder(readOrder);
	    	}
		} catch (Exception e) {
			if(e != null){
				CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
		}
    }
	
	/**
	 * Posts to the UI thread because the download helpers throw off the main thread. Routing:
	 * onlineReader, order, and download with type 2 go to a single-chapter download;
	 * chapPackDownload goes to a pack download with its payURL; readNow, and download or
	 * QRDownload with type 5, go to a whole-book pack. Any other combination does nothing.
	 */
	private void handleReadOrder(final ReadOrder readOrder){
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if(readOrder == null) return;
    			String action = readOrder.action;
    			if (action.equalsIgnoreCase(ACTION_ONLINE_READER)
				||((action.equalsIgnoreCase(ACTION_DOWNLOAD)
				   &&readOrder.downloadInfo.type == 2))
				   || action.equalsIgnoreCase(ACTION_ORDER)
				) {
    				dispatchSingleDownload(readOrder, null, false);
				} else if (action.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) {
					// Type 3 runs the pack as a front task behind a progress dialog; it becomes 2
					// (a front task with no dialog) when the fee screen was launched from the
					// reader.
					int type = 3;
    				if(APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee){
    					ActivityFee activity = (ActivityFee) APP.getCurrActivity();
                        if(activity.getStartFrom() == 1){
                        	type = 2;
                        }
    				}
    				
				    // The payURL is passed on, so startChapPackDownload charges before
				    // downloading.
				    startChapPackDownload(readOrder.bookCatalog, type, readOrder.mChapPackInfo.payURL, readOrder.mChapPackInfo, null , null);
				    
				} else if (action.equalsIgnoreCase(ACTION_READ_NOW)
				        || (action.equalsIgnoreCase(ACTION_DOWNLOAD) || action
				                .equalsIgnoreCase(ACTION_QR_DOWNLOAD))
				                && readOrder.downloadInfo.type == 5) {
				    // readNow skips downloading when both the EPUB file and the chapter files
				    // exist, opening the book at chapter 1.
				    if(action.equalsIgnoreCase(ACTION_READ_NOW)){
				    	//如果存在epub在直接打开
				    	String realBookName = PATH.getRealSerialEpubBookName(readOrder.downloadInfo.bookName);
				        String bookName = PATH.getSerialEpubBookDir(readOrder.bookCatalog.bookId) + realBookName;
				        if(FILE.isExist(bookName) && SerialEpubHelper.isChapFileExit(readOrder.downloadInfo.bookId)){
				        	SerialEpubHelper.openBook(bookName, 1, true);
				        	return;
				        }
				    }
				    // Builds pack info for the whole book, starting at index 1 with endIndex -1
				    // and reusing the order's download URL.
				    ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
				    chapPackFeeInfo.bookId = readOrder.bookCatalog.bookId;
				    chapPackFeeInfo.bookName = readOrder.downloadInfo.bookName;
				    chapPackFeeInfo.downloadURL = readOrder.downloadInfo.downloadUrl;
				    chapPackFeeInfo.startIndex = 1;
			        chapPackFeeInfo.endIndex = -1;
				    // Example: QRDownload with type 5 outside ActivityFee gives type 4, which
				    // runChapPackDownload executes directly with no dialog; readNow keeps 3.
				    int type = 3;
				    if((action.equalsIgnoreCase(ACTION_DOWNLOAD)
                            ||action.equalsIgnoreCase(ACTION_QR_DOWNLOAD))
				            &&readOrder.downloadInfo.type == 5){
				    	type = 4;
				    }
				    if(APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee){
    					ActivityFee activity = (ActivityFee) APP.getCurrActivity();
                        if(activity.getStartFrom() == 1){
                        	type = 2;
                        }
    				}
				    // A null payURL means no fee task runs before the pack download.
				    startChapPackDownload(readOrder.bookCatalog, type, null, chapPackFeeInfo, null, null);
				}
    		}
    		
    	});
	}
    
	/**
	 * These overloads only hop to the UI thread; none passes a payURL, except the last, which has
	 * no catalog.
	 */
	public void dispatchChapPackDownload(final BookCatalog bookCatalog, final int type, final ChapPackFeeInfo  chapPackFeeInfo){
    	IreaderApplication.getInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			startChapPackDownload(bookCatalog, type, null, chapPackFeeInfo, null, null);
    		}
    	});
    }
	
	public void dispatchChapPackDownload(final BookCatalog bookCatalog, final int type, final ChapPackFeeInfo  chapPackFeeInfo, final TaskObserver taskObservable,final ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener){
    	IreaderApplication.getInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			startChapPackDownload(bookCatalog, type, null, chapPackFeeInfo, taskObservable, chapPackDownloadProgressListener);
    		}
    	});
    }
	
	/**
	 * With a null catalog, the isCloudSync clause in startChapPackDownload cannot force a
	 * download, so the existing-EPUB check alone decides.
	 */
	public void dispatchChapPackDownload(final int type, final String payURL, final ChapPackFeeInfo  chapPackFeeInfo, final TaskObserver taskObservable,
            final ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener){
    	IreaderApplication.getInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			startChapPackDownload(null, type, payURL, chapPackFeeInfo, taskObservable, chapPackDownloadProgressListener);
    		}
    	});
    }
	
	/**
	 * Throws, after reporting to CrashHandler, when called off the main thread. It does nothing
	 * unless type > 0 and pack info is present.
	 */
	private void startChapPackDownload(final BookCatalog bookCatalog, final int type, String payURL, final ChapPackFeeInfo  chapPackFeeInfo, final TaskObserver taskObservable,
            final ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener) {
		if(!isMainThread()){
			RuntimeException exception = new RuntimeException("dispatchChapPackDownload method should call in MainThread");
			CrashHandler.throwCustomCrash(exception);
			throw exception;
		}
		// Example: type 3 with tryOpenExitEpub returning true and a catalog that is absent or not
		// cloud-synced downloads nothing; a cloud-synced catalog downloads even then.
		if(type>0 && chapPackFeeInfo != null &&( !SerialEpubHelper.tryOpenExitEpub(type, 1, chapPackFeeInfo.bookName, chapPackFeeInfo.bookId) || (bookCatalog != null && bookCatalog.isCloudSync))){
          if (!StringUtil.isEmptyNull(payURL)) {
                final FeeTask feeTask = new ChapPackFeeTask(payURL,type, chapPackFeeInfo);
                // With a payURL, the fee task runs first behind a cancellable dialog; on failure
                // only a toast appears.
                APP.showProgressDialog(AppStrings.STR_DEALING_TIP,new FrontTaskCancelListener());
                TaskManager.getInstance().startFrontTask(feeTask, new TaskObserver() {
                    @Override
                    public void update(TaskObservable o, boolean isComplete, Object arg) {
                        APP.hideProgressDialog();
                        if (isComplete) {
                            // The fee task's result replaces the caller's pack info; for type 1 it
                            // is sent as message 920018 instead of being downloaded here.
                            ChapPackFeeInfo data = (ChapPackFeeInfo) arg;
                            if (type == 1) {
                                APP.sendMessage(920018, data);
                            } else {
                                runChapPackDownload(bookCatalog, data, type, taskObservable,chapPackDownloadProgressListener);
                            }
                        } else {
                            APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                        }
                    }
                });
            } else {
                runChapPackDownload(bookCatalog, chapPackFeeInfo, type, taskObservable, chapPackDownloadProgressListener);
            }
		}
	}
	
	/**
	 * Attaches the listener to either or both pack tasks registered for the book, under its
	 * purchased-download and reader keys; returns true if at least one exists. Tasks found under
	 * these keys are cast to ChapPackDownloadTask.
	 */
	public boolean attachDownloadPurchasedChapTask(String bookId, ChapPackDownloadTask.ProgressListener listener){
		boolean bSuc = false;
		String key = SerialEpubHelper.getPackDownloadPurchasedTaskKey(bookId);
		BaseTask task = TaskManager.getInstance().getTask(key);
		if(task != null){
			((ChapPackDownloadTask)task).setChapPackDownloadProgressListener(listener);
			bSuc = true;
		}
		BaseTask task2 = TaskManager.getInstance().getTask(SerialEpubHelper.getPackDownloadReaderTaskKey(bookId));
		if(task2 != null){
			((ChapPackDownloadTask)task2).setChapPackDownloadProgressListener(listener);
			bSuc = true;
		}
		return bSuc;
	}
	
	/**
	 * Main thread only. Requests a charge for one chapter; a reply holding a ReadOrder with a
	 * positive bookId is announced with message 90071 and handed to dispatchSingleDownload. Every
	 * failure sends 90072 with the book and chapter; foreground calls also hide the dialog, show a
	 * toast and send a 920005 report tagged "feetask 1" to "feetask 4".
	 */
	public void chapFee(final int bookId, final int chapId, final TaskObserver taskObserver, final boolean isBackgroundTask){
		if(!isMainThread()){
			RuntimeException exception = new RuntimeException("chapFee method should call in MainThread");
			CrashHandler.throwCustomCrash(exception);
			throw exception;
		}
		// Example: bookId 100, chapId 5 with auto-order off gives URL_CHAP_FEE + "100&cp=5&rt=3"
		// run through appendURLParam, then "&save_assets=0" appended.
		String feeUrl = URL.appendURLParam(URL.URL_CHAP_FEE + bookId +"&cp="+chapId+"&rt=3");
		if (FeeManager.isAutoOrder(bookId)) {
			feeUrl += "&save_assets=1";
		}else{
			feeUrl += "&save_assets=0";
		}
		final String finalFeeUrl = feeUrl;
		final FeeTask feeTask = new FeeTask(feeUrl);
        feeTask.addObserver(new TaskObserver() {
            @Override
            public void update(TaskObservable o, boolean isComplete, Object arg) {
                if (isComplete) {
                    try {
                        // The task result must be the response text; a failed cast or a JSON error
                        // falls into the catch, which reports "feetask 3".
                        JSONObject json = new JSONObject((String)arg);
                        // The reply's "Result" value is used as the order's action, so it decides
                        // the routing in dispatchSingleDownload and downloadChapter.
                        String aciton = json.optString("Result");
                        String data = json.optString("Data");
                        if(StringUtil.isEmptyNull(aciton) || StringUtil.isEmptyNull(data)){
                        	if (!isBackgroundTask) {
                        		APP.hideProgressDialog();
                        		APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                        		APP.sendMessage(920005, "feetask 2: feeUrl=" + finalFeeUrl + " ; data=" + arg);
                        	}
                        	APP.sendMessage(90072, bookId,chapId);
                        } else {
                        	final ReadOrder readOrder = JSON.parseObject(data, ReadOrder.class);
                        	if (readOrder != null && readOrder.downloadInfo != null && readOrder.downloadInfo.bookId >0) {
        		        		readOrder.action = aciton;
        		        		APP.sendMessage(90071, readOrder);
        		        		dispatchSingleDownload(readOrder, taskObserver, isBackgroundTask);
        		        	} else {
                            	if (!isBackgroundTask) {
                            		APP.hideProgressDialog();
                            		APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                            		APP.sendMessage(920005, "feetask 1: feeUrl=" + finalFeeUrl + " ; data=" + arg);
                            	}
                            	APP.sendMessage(90072, bookId,chapId);
                            }
                        }
                    } catch (Exception e) {
                    		e.printStackTrace();
                    		// The dialog is hidden even for background calls before the
                    		// foreground-only handling.
                    		APP.hideProgressDialog();
                    		if (!isBackgroundTask) {
                    			APP.hideProgressDialog();
                    			APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                    			APP.sendMessage(920005, "feetask 3: feeUrl=" + finalFeeUrl + " ; data=" + arg + " ; Exception=" + e.getMessage());
                    		}
                    		APP.sendMessage(90072, bookId,chapId);
                    }
                } else {
                    if (!isBackgroundTask) {
                    	APP.hideProgressDialog();
                    	APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                    	APP.sendMessage(920005, "feetask 4: feeUrl=" + finalFeeUrl + " ; data=" + (arg == null ? "" : arg));
                    }
                    APP.sendMessage(90072, bookId,chapId);
                }
            }
        });
        // Background charges go through tryStartBackgroundTask; foreground charges replace the
        // front task.
        if(isBackgroundTask){
        	TaskManager.getInstance().tryStartBackgroundTask(feeTask);
        }else{
        	TaskManager.getInstance().startFrontTask(feeTask);
        }
		
	}
	
	/**
	 * Throws off the main thread and acts only when chargingInfo is present. It downloads directly
	 * when the price is 0, the action is order, feeType is -1, or the action is not download with
	 * feeType 2 and auto-order on. Otherwise a foreground call opens the fee screen and a
	 * background call drops the order.
	 */
	private void dispatchSingleDownload(ReadOrder readOrder, TaskObserver taskObserver, boolean isBackgroundTask){
		if(!isMainThread()){
			//TODO 抛出异常，为了防止没有切换到主线程调用此方法
			throw new RuntimeException("dispatchSingleDownload method should call in MainThread");
		}
		
		if(readOrder != null && readOrder.chargingInfo != null){
			if (readOrder.chargingInfo.price == 0 || readOrder.action.equalsIgnoreCase(ACTION_ORDER) 
			|| readOrder.chargingInfo.feeType == -1
			|| (!readOrder.action.equalsIgnoreCase(ACTION_DOWNLOAD) &&  readOrder.chargingInfo.feeType == 2 &&  FeeManager.isAutoOrder(readOrder.downloadInfo.bookId))) {
				// Example: price 0 with feeType 0 downloads without the success flag, while
				// feeType 2 with auto-order on for onlineReader sets currFeeSuccess and sends 607.
				if (readOrder.chargingInfo.feeType != 0 && readOrder.chargingInfo.feeType != -1) {
			        getInstance().setCurrFeeSuccess(true);
			        APP.sendEmptyMessage(607);
		        }
				downloadChapter(readOrder, taskObserver, isBackgroundTask);
			} else {
			        if(!isBackgroundTask){
			        	showOrderFee(readOrder);
			        }
			}
			// Applied whether the chapter was downloaded, sent to the fee screen or dropped.
			TaskManager.getInstance().setCacheChapNum(readOrder.chargingInfo.nextCacheMaxNum);
		}
	}
	
	/**
	 * Needs a catalog and download info, and only toasts when there is no SD card or free space.
	 * Background calls attach the observer, start the task and open nothing; foreground calls
	 * choose among the branches below.
	 */
	private void downloadChapter(ReadOrder readOrder, TaskObserver taskObserver, boolean isBackgroundTask){
		if(readOrder == null || readOrder.bookCatalog == null || readOrder.downloadInfo == null) return;
    	if (!StorageUtil.hasSdcard()) {
        	APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
        } else if (!StorageUtil.hasFreeSpace()) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
        } else {
        	final ChapterDownloadTask chapDownloadTask = new ChapterDownloadTask(readOrder.bookCatalog, readOrder.downloadInfo);
        	if(isBackgroundTask){
        		chapDownloadTask.addObserver(taskObserver);
        		TaskManager.getInstance().tryStartBackgroundTask(chapDownloadTask);
        	}else{
        		// A download confirmed from a fee screen launched by the reader runs in the
        		// background with a success toast and no dialog, flagging a detail refresh when
        		// feeUnit is 10.
        		if(readOrder.action.equalsIgnoreCase(ACTION_DOWNLOAD)
					&& APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee){
					ActivityFee activity = (ActivityFee) APP.getCurrActivity();
                    if(activity.getStartFrom() == 1){
						APP.sendEmptyMessage(601);
						if(readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit== 10){
							PluginRely.mRefreshBookDetail=true;
						}
						TaskManager.getInstance().tryStartBackgroundTask(chapDownloadTask);
						APP.showToast(APP.getString(R.string.buy_sucess));
						return;
                    }
				}
        		// Shows a new dialog unless the current ActivityBase already shows one whose
        		// listener is a FrontTaskCancelListener, so dialogs are not stacked.
        		boolean isDialogProgress = true;
    			if(APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase){
    				isDialogProgress = !((ActivityBase)APP.getCurrActivity()).isDialogProgressShown()
    						|| !(((ActivityBase)APP.getCurrActivity()).getDialogProgressListener() instanceof FrontTaskCancelListener);
    			}
    			if(isDialogProgress){
    				APP.showProgressDialog(AppStrings.STR_OPENING_TIP, new FrontTaskCancelListener());
    			}
    			// Inside the reader, the chapter task starts as the front task with the caller's
    			// observer.
    			if(APP.getCurrActivity() != null && APP.getCurrActivity() instanceof Activity_BookBrowser_TXT){
    				TaskManager.getInstance().startFrontTask(chapDownloadTask, taskObserver);
				} else if (readOrder.action.equalsIgnoreCase(ACTION_ORDER)) {
					TaskManager.getInstance().setFrontTask(chapDownloadTask);
					ordering = true;
					orderChapterId = readOrder.downloadInfo.chapterId;
					orderBookPath = chapDownloadTask.getBookFullPathName();
					APP.sendEmptyMessage(601);
					if (readOrder.downloadInfo != null
					        && readOrder.downloadInfo.feeUnit == 10) {
						PluginRely.mRefreshBookDetail = true;
					}
				} else if (!SerialEpubHelper.tryOpenExitEpub(-1,
				        readOrder.downloadInfo.chapterId,
				        readOrder.downloadInfo.bookName, readOrder.downloadInfo.bookId)) {
					if (readOrder.action.equalsIgnoreCase(ACTION_DOWNLOAD)) {
		                String chapPathName = PATH.getSerialEpubChapPathName(
		                        readOrder.downloadInfo.bookId,
		                        readOrder.downloadInfo.chapterId);
		                if(FILE.isExist(chapDownloadTask.getBookFullPathName()) && FILE.isExist(chapPathName)){
		                    SerialEpubHelper.openBook(chapDownloadTask.getBookFullPathName(), readOrder.downloadInfo.chapterId, false);
		                    return;
		                }
				    }
					if(FILE.isExist(chapDownloadTask.getBookFullPathName()) 
							&& readOrder.action.equalsIgnoreCase(ACTION_ONLINE_READER) 
							&& SerialEpubHelper.isChapFileExit(readOrder.downloadInfo.bookId)){
						SerialEpubHelper.openBook(chapDownloadTask.getBookFullPathName(), readOrder.downloadInfo.chapterId, true);
					}else{
						if(readOrder.action.equalsIgnoreCase(ACTION_ONLINE_READER)){
							chapDownloadTask.setIsOnlineRead(true);
						}
						// Otherwise the task is registered as the front task but not started here,
						// and the book is opened with its book id and chapter; onlineReader tasks
						// are marked for online reading first.
						TaskManager.getInstance().setFrontTask(chapDownloadTask);
						SerialEpubHelper.openBook(chapDownloadTask.getBookFullPathName(), readOrder.downloadInfo.bookId, readOrder.downloadInfo.chapterId, false);
					}
				}
        	}
        }
	}
	
	/**
	 * Fetches orderUrl behind a dialog, then opens ActivityFee for result 4096 with feeKey "-1",
	 * the URL and the response. start_from is 1 from the reader and 2 elsewhere; getStartFrom
	 * reads it back to pick pack type 2 and message 601. If no activity is current, nothing opens.
	 */
	private void showOrderFee(final ReadOrder readOrder) {
		APP.showProgressDialog(APP.getString(R.string.loading_order), new FrontTaskCancelListener());
		FeeTask task = new FeeTask(URL.appendURLParam(readOrder.chargingInfo.orderUrl));
		TaskManager.getInstance().startFrontTask(task, new TaskObserver() {
			@Override
			public void update(TaskObservable o, boolean isComplete, Object arg) {
				if (isComplete) {
					APP.hideProgressDialog();
					if (APP.getCurrActivity() != null) {
			    		Bundle bundle = new Bundle();
						bundle.putString("feeKey", "-1");
						bundle.putString("feeUrl", readOrder.chargingInfo.orderUrl);
						bundle.putString("feeInfo", (String)arg);
						Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
						if(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT){
							intent.putExtra("start_from", 1);
						}else{
							intent.putExtra("start_from", 2);
						}
	        			intent.putExtras(bundle);
	        			APP.getCurrActivity().startActivityForResult(intent, 4096);
	        			Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0); 
					}
				} else {
					APP.hideProgressDialog();
				}
			}
		});
		
	}
	
	/**
	 * Attaches the optional observer and listener, then starts the task by type: 2 as a front
	 * task, 1 in the background, 3 as a front task with a dialog and a failure toast, and 4, 5 or
	 * 6 through execute directly. Other types build the task but never start it.
	 */
	private void runChapPackDownload(BookCatalog bookCatalog,ChapPackFeeInfo chapPackFeeInfo,int type,TaskObserver taskObservable,ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener){
	    
	    ChapPackDownloadTask packDownloadTask = new ChapPackDownloadTask(bookCatalog, chapPackFeeInfo, type);
        if (taskObservable != null) {
        	packDownloadTask.addObserver(taskObservable);
        }
        if (chapPackDownloadProgressListener != null) {
            packDownloadTask.setChapPackDownloadProgressListener(chapPackDownloadProgressListener);
        }
        
		if(type==2){
		    TaskManager.getInstance().startFrontTask(packDownloadTask);
		}else if(type==1){
		    TaskManager.getInstance().tryStartBackgroundTask(packDownloadTask);
		}else if(type==3){  
		    APP.showProgressDialog(AppStrings.STR_OPENING_TIP,new FrontTaskCancelListener());
		    TaskManager.getInstance().startFrontTask(packDownloadTask,new TaskObserver(){
		        @Override
		        public void update(TaskObservable o, boolean isComplete, Object arg){
		            APP.hideProgressDialog();
                    if (!isComplete) {
                        APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                    }
		        }
		    });
		}else if(type==5 || type==4 || type==6){
		    packDownloadTask.execute();
		}
		// Runs for every type, including ones whose task was not started.
		getInstance().setCurrFeeSuccess(true);
        APP.sendEmptyMessage(607);
	}
    
    protected boolean isMainThread(){
		// A thread without a Looper gets null from myLooper, so this returns false for plain
		// worker threads.
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * Cancelling hides the dialog and cancels whatever front task is current; downloadChapter also
	 * checks for this listener type to detect a dialog it already shows.
	 */
	public static class FrontTaskCancelListener implements APP.ProgressCancelListener{
		@Override
		public void onCancel(Object obj) {
			APP.hideProgressDialog();
			TaskManager.getInstance().cancelFrontTask();
		}
	}
	
}
