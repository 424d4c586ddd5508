/*
 * Turns download orders from the web bridge into local actions. Each order is JSON with Data,
 * DownloadInfo and Charging objects, and the result can be opening a book already on disk, queuing
 * a whole-book, single-chapter, chapter-pack or cartoon download, or adding a book to the shelf.
 * download, download2 and readNow parse the same fields and hand some orders whose catalog
 * bookType is 1 to ReadOrderDispatcher. They then branch on catalog type, where 2 takes the
 * cartoon path, and on DownloadInfo Type. Before a whole-book download starts, tryOpenExistingBook
 * looks for a local or serial-epub copy and may add it to the shelf or show
 * showDownloadConfirmDialog instead. Results go back as toasts, app messages such as
 * sendAddToShelfMsg, and page callbacks from sendDownloadStatusToWeb.
 */
package app.jsbridge;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.bookshelf.ui.BookShelfSelection;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonPaintDownloader;
import com.torbedor.iReader.core.ebk3.ChapCacheTaskManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.online.OnlineRecordManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import app.serialepub.task.ReadOrderDispatcher;
import app.serialepub.task.TaskManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own; all state lives in the singletons it calls, and the batch methods
 * reach download through JsBridge.mJSBookProtocol rather than through this instance.
 */
public class BookDownloadProtocol {
	/**
	 * Entry point for a plain download order; when it falls through to download, both isOnlineRead
	 * and isBatch are false.
	 */
	public void sendBook(JSONObject json) {
		// While the reader has a store book open, the order goes to OnlineBookManager, which holds
		// an order of that book until the reader lets it through and runs any other at once.
		if (OnlineBookManager.getInstance().isOpenBook()) {
			OnlineBookManager.getInstance().init(json);
		} else {
			download(json, false, false);
		}
	}

	/**
	 * Same parsing as the fallback in sendBook, but with isOnlineRead true. An existing e-book
	 * file is then opened at the chapter, and a known cartoon opens at its saved position instead
	 * of being fetched.
	 */
	public void online(JSONObject json) {
		download(json, true, false);
	}

	/**
	 * Parses one order and acts on it. Any failure, from a missing required key (getJSONObject,
	 * getInt and getString throw) to a file name rejected by getBookPathName, lands in the catch
	 * and is only logged, so the caller never learns the outcome. The opt* reads fall back to 0,
	 * empty or the given default.
	 */
	public void download(JSONObject json, boolean isOnlineRead, boolean isBatch) {
		try {
			JSONObject jsonData = json.getJSONObject("Data");
			// Resets the shared order-pack flag before this order is handled;
			// showDownloadConfirmDialog sets it to true for its pack purchase.
			EbookDownloadManager.getInstance().setOrderPack(false); // 收藏了单章下载则取消收藏

			JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
			JSONObject jsonCharge = jsonData.getJSONObject("Charging");
			// bookCatalog is optional. Without it the resource fields below keep their defaults,
			// and mResourceType 0 selects the e-book branch.
			JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
			int downlaodType = jsonDownload.getInt("Type");

			// 资源信息
			String mResourceName = "";
			int mResourceVersion = 0;
			int mResourceId = 0;
			int mResourceType = 0;
		
			if (jsonCatalog != null) {
				int bookType = jsonCatalog.optInt("bookType");
				// Catalog bookType 1 with Type 2 (single chapter) or 5 is handed whole to
				// ReadOrderDispatcher, and none of the checks below run.
				if (bookType == 1 && (downlaodType == 2 || downlaodType == 5)) {
					ReadOrderDispatcher.getInstance().dispatchReadOrder(json);
					return;
				}
				JSONObject jsonCatalogData = jsonCatalog
						.optJSONObject("data");
				// Drives the switch below: 2 takes the cartoon path and any other value the e-book
				// path.
				mResourceType = jsonCatalog.optInt("type");
				if (jsonCatalogData != null) {
					mResourceName = jsonCatalogData
							.optString("genreName");
					mResourceId = jsonCatalogData.optInt("genreId");
					mResourceVersion = jsonCatalogData
							.optInt("orderId");
				}
			}

			int bookVersion = jsonDownload.optInt("Version");
			boolean getDRMAuth = jsonDownload.optBoolean("getDrmAuth", true);
			// getBookPathName throws IOException if the name resolves outside the book directory,
			// which ends the whole order in the catch.
			String filePathName         = getBookPathName(jsonDownload.getString("FileName"));
			int bookID                  = jsonDownload.getInt("FileId");
			String downloadURL          = jsonDownload.getString("DownloadUrl");
			// 单章下载
			int chapID = -1;
			// ChapterId arrives counting from 1 and chapID counts from 0, so ChapterId 3 becomes
			// chapID 2. With no ChapterId, or with any other Type, chapID stays -1.
			if (downlaodType == 2 && jsonDownload.has("ChapterId")) { // 2:单章
				chapID = jsonDownload.getInt("ChapterId") - 1;
			}
			String feeURL = "";
			// 付费信息
			String price = jsonCharge.getString("Price");
			// Price is compared as text, so only the exact string "0" counts as free. Any other
			// value, "0.00" included, makes OrderUrl required, and getString throws if it is
			// absent.
			if (!price.equals("0")) {
				feeURL = jsonCharge.getString("OrderUrl");
			}

			switch (mResourceType) {
			case 2: {
				// Only orders that are not online reads set the shared
				// PluginRely.mRefreshBookDetail flag.
				if (!isOnlineRead) {
					PluginRely.mRefreshBookDetail = true;
				}
				// With batchData and at least one chapter, every chapter is queued and the case
				// ends. An empty batchChapters array falls through to the single-chapter handling
				// below.
				if (jsonData.has("batchData")) {// 包含批量数据时，进行批量下载
					JSONObject batchJSON = jsonData
							.getJSONObject("batchData");
					JSONArray batchChapters = batchJSON
							.getJSONArray("batchChapters");
					boolean isToManager = batchJSON.optBoolean("toManager",
							true);
					int size = batchChapters.length();
					if (size > 0) {
						ArrayList<CartoonPaintDownloader> tasks = new ArrayList<CartoonPaintDownloader>();
						for (int i = 0; i < size; i++) {
							JSONObject chapter = batchChapters.getJSONObject(i);
							int chapterId = chapter.getInt("id");
							String chapterURL = chapter.getString("downloadURL");
							// Each chapter gets its own downloader keyed by the book id and that
							// chapter's id, with its URL passed through URL.appendURLParam.
							CartoonPaintDownloader tasker = CartoonDownloadManager
									.getInstance().build(bookID + "",
											chapterId, "",
											URL.appendURLParam(chapterURL));
							// Only the first tasker in the list gets
							// setIsSendDownHeadFinish(true).
							if (i == 0)
								tasker.setIsSendDownHeadFinish(true);
							tasks.add(tasker);
						}
						// All taskers are handed over in one call after the loop, in batchChapters
						// order. The toast and message 603 that follow go out once per batch, not
						// once per chapter.
						CartoonDownloadManager.getInstance()
								.onStartWaitingTaskers(bookID + "", tasks);
						APP.showToast(R.string.response_download_task_added);
						APP.sendEmptyMessage(603);
						if (isToManager)
							CartoonUtil.openCartoonChapterDownload(
									String.valueOf(bookID), "", 1);
						// 勾选多章时加入书架
						CartoonUtil.insert(bookID + "", chapID, 1);
						break;
					}

				}
				// Re-read raw for cartoons: it defaults to 1 and is not shifted down by one as for
				// e-books, so ChapterId 3 stays 3.
				chapID = jsonDownload.optInt("ChapterId", 1);
				if (isOnlineRead) {
					// A book already in the database opens at its saved place. getReadPaint turns
					// mReadPosition into an array whose first two entries openCartoon takes; an
					// unknown book falls through to the file check below.
					BookItem item = DBAdapter.getInstance().queryBookID(bookID);
					if (item != null) {
						int[] pos = CartoonUtil.getReadPaint(item.mReadPosition);
						CartoonUtil.openCartoon(bookID, pos[0], pos[1]);
						break;
					}
				} else {
					String feeType = jsonCharge.optString("FeeType");
					int feeUnit = jsonDownload.optInt("FeeUnit");
					// Both conditions must hold: a FeeType other than "0" and a FeeUnit of exactly
					// 10. Only then is the whole book marked as paid.
					if (!feeType.equals("0")&&feeUnit==10){//整本批注已付费
						CartoonHelper.setWholeBookPayed(true);
					}
				}

				// If the chapter file is already on disk, the reader opens it at page 1 and no
				// other step runs.
				String epubPath = PATH.getPaintPath(bookID + "", chapID + "");
				if (FILE.isExist(epubPath)) {
					CartoonUtil.openCartoon(bookID, chapID, 1);
					break;
				}
				// Orders flagged isNewReceiveFromBookstore only add the cartoon to the shelf. All
				// others set the from-web flag and then open it.
				if(jsonData!=null&&jsonData.optBoolean("isNewReceiveFromBookstore", false)){
					CartoonUtil.insert(bookID + "", chapID, 1);
				}else{
					CartoonHelper.setFromWeb(true);
					CartoonUtil.openCartoon(bookID, chapID, 1);
				}
				break;
			}

			default: // 其他情况 阅读批注除外
				// 下载任务已经存在
				if (EbookDownloadManager.getInstance().isHaveTask(filePathName)) {
					if (EbookDownloadManager.getInstance().isTaskPause(
							filePathName)) {
						EbookDownloadManager.getInstance().changeTaskStatus(
								filePathName);
					}
					APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
					break;
				}

				// 如果书籍文件未下载成功过，插入或再次点击下载 那么删除本地文件 后续正常流程
				if (FILE.isExist(filePathName)
						&& FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName))
						&& Device.getNetType() != HttpConstants.NET_TYPE_INVALID) {
					// A file together with its open-fail marker points to a copy that failed to
					// open. When a network is available, the cache and the file are deleted so the
					// steps below fetch it again; offline the file is kept.
					FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
					FILE.delete(filePathName);
				}

				// Online reading of a book already on disk opens it at chapID without downloading.
				// If canBookOpen refuses, the order simply ends.
				if (isOnlineRead && FILE.isExist(filePathName)) {
					if (APP.canBookOpen(filePathName)) {
						APP.setCurrBook(filePathName, 3);
						ChapDownloadManager.sendOpenBookMSG(filePathName,
								chapID, true);
					}
					break;
				}

				// 直接下载SD卡没有的书籍 先判断SD卡是否有留存空间
				if (!StorageUtil.hasSdcard()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
					break;
				}
				// Both storage checks run before any task is created, and each failure ends the
				// order with a toast only.
				if (!StorageUtil.hasFreeSpace()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
					break;
				}
				// Type 1 is a whole book and 2 a single chapter; any other Type does nothing past
				// this point.
				switch (downlaodType) {
				case 1: { // 全书下载
					// obj carries the order to tryOpenExistingBook and, through it, to the confirm
					// dialog, which reads these same keys back. Renaming a key here breaks the
					// dialog.
					JSONObject obj = new JSONObject();
					obj.put("bookId", bookID);
					obj.put("filePathName", filePathName);
					obj.put("feeURL", feeURL);
					obj.put("downloadURL", downloadURL);
					obj.put("Version", bookVersion);
					obj.put("getDrmAuth", getDRMAuth);
					obj.put("bookCatalog", jsonCatalog);
					obj.put("bookName", jsonDownload.optString("FileName"));
					// True when an existing copy was already handled, either added to the shelf or
					// put to the user in the re-download dialog, so no new task starts.
					if(tryOpenExistingBook(isBatch, bookID, obj)){
						break;
					}
					// 批量下载时本地已存在且不是试读书，则不再下载
					if(FILE.isExist(filePathName) && isBatch) { 
						Book_Property mBook_Property = LayoutCore.getFileBookProperty(filePathName);
						if (mBook_Property != null && !mBook_Property.isZYEpubTrail()){
							break;
						}
					}
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("getDRMAuth", getDRMAuth);
					paramsMap.put("bookVersion",bookVersion);
					paramsMap.put("resourceName", mResourceName);
					paramsMap.put("resourceId", mResourceId);
					paramsMap.put("resourceType", mResourceType);
					paramsMap.put("resourceVersion", mResourceVersion);

					// startTask returns the key used just below to ask about the task's state.
					String taskKey = EbookDownloadManager.getInstance()
							.startTask(bookID, filePathName,
									0,
									feeURL, downloadURL, paramsMap);
					// The progress dialog appears only when the new task is neither running nor
					// waiting.
					if(!EbookDownloadManager.getInstance().isTaskRun(taskKey) && !EbookDownloadManager.getInstance().isTaskWaiting(taskKey)) {
						EbookDownloadManager.showTaskProgressDialog(APP.getAppContext().getResources().getString(R.string.opening_tip),filePathName);
					}
					// Sends a "down" event through BEvent with cag 0 and cid 0. The single-chapter
					// case sends cag 1 with the chapter id instead.
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("bid", "" + bookID);
					hashMap.put("cag", "0");
					hashMap.put("cid", "0");
					BEvent.event("down", hashMap);
				}
					break;
				case 2: { // 单章下载
					// NextCacheMaxNum is optional. When present it sets ChapCacheTaskManager's
					// shared limit before the chapter is handled.
					if(jsonCharge.has("NextCacheMaxNum")){
						ChapCacheTaskManager.getInstance().setNextCacheChapMaxNum(
								jsonCharge.getInt("NextCacheMaxNum"));
					}
					
					// A chapter already available locally is opened directly. sendOpenBookMSG gets
					// false here, where the online-read path passes true.
					if (!Ebk3Book.needDownloadChap(filePathName, chapID)) {
						if (APP.canBookOpen(filePathName)) {
							APP.setCurrBook(filePathName, 3);
							ChapDownloadManager.sendOpenBookMSG(filePathName,
									chapID, false);
						}
						break;
					}

					// 任务已经存在
					String chapPathName = PATH.getChapPathName(bookID,
							chapID);
					// Duplicate chapter tasks are found by the chapter path, which is built from
					// bookID and the zero-based chapID.
					if (ChapDownloadManager.getInstance().isHaveTask(
							chapPathName)) {
						LOG.I("ireader2", "do_download chap return");
						APP.showToast(R.string.book_download_complete_tip);
						break;
					}

					// When an online record exists for this book, the fee URL is dropped and the
					// chapter task starts without an order URL.
					if (OnlineRecordManager.getInstance().isHaveRecord(bookID))
						feeURL = "";

					// The dialog is keyed by the chapter path and is shown before startTask runs.
					ChapDownloadManager.showTaskProgressDialog(
							APP.getAppContext().getResources().getString(R.string.opening_tip), chapPathName);
					ChapDownloadManager.getInstance().startTask(bookID, chapID,
							filePathName, feeURL, downloadURL);

					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("bid", "" + bookID);
					hashMap.put("cid", "" + chapID);
					hashMap.put("cag", "1");
					BEvent.event("down", hashMap);
				}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Shelf-oriented variant of download. Cartoons are inserted on the main handler instead of
	 * opened, and a whole book starts through a startTask overload that takes an auto flag. Most
	 * outcomes are reported through sendAddToShelfMsg. isDownloaSyncBook replaces any existing
	 * task for the same path, and Type 2 orders do nothing past the storage checks. Errors are
	 * only logged.
	 */
	public void download2(JSONObject json, boolean isOnlineRead,
			boolean isBatch, boolean isDownloaSyncBook) {
		try {
			EbookDownloadManager.getInstance().setOrderPack(false); // 收藏了单章下载则取消收藏
			JSONObject jsonData = json.getJSONObject("Data");

			JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
			JSONObject jsonCharge = jsonData.getJSONObject("Charging");
			JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
			int downlaodType = jsonDownload.getInt("Type");

			/***************** 目录信息begin *****************/
			// 资源信息
			String mResourceName = "";
			int mResourceVersion = 0;
			int mResourceId = 0;
			int mResourceType = 0;
			if (jsonCatalog != null) {
				int bookType = jsonCatalog.optInt("bookType");
				// Same rule as in download: catalog bookType 1 with Type 2 or 5 goes to
				// ReadOrderDispatcher and nothing else runs.
				if (bookType == 1 && (downlaodType == 2 || downlaodType == 5)) {
					ReadOrderDispatcher.getInstance().dispatchReadOrder(json);
					return;
				}
				JSONObject jsonCatalogData = jsonCatalog
						.optJSONObject("data");
				mResourceType = jsonCatalog.optInt("type");
				if (jsonCatalogData != null) {
					mResourceName = jsonCatalogData
							.optString("genreName");
					mResourceId = jsonCatalogData.optInt("genreId");
					mResourceVersion = jsonCatalogData
							.optInt("orderId");
				}
			}
			/***************** 目录信息end *****************/
			
			int bookVersion 		= jsonDownload.optInt("Version");
			boolean getDRMAuth 		= jsonDownload.optBoolean("getDrmAuth", true);
			String filePathName 	= getBookPathName(jsonDownload.getString("FileName"));
			int bookID 				= jsonDownload.getInt("FileId");
			String downloadURL 		= jsonDownload.getString("DownloadUrl");
			// 单章下载
			int chapID = -1;
			if (downlaodType == 2 && jsonDownload.has("ChapterId")) { //2: 单章 
				chapID = jsonDownload.getInt("ChapterId") - 1;
			}
			String feeURL = "";
			// 付费信息
			String price 	 = jsonCharge.getString("Price");
			if (!price.equals("0")) {
				feeURL = jsonCharge.getString("OrderUrl");
			}
			// chapID is assigned twice, so the Runnables below can only capture this copy, which
			// is assigned once.
			int chapid = chapID;
			switch (mResourceType) {
			case 2: //动漫
				
				// The cartoon path never opens the reader; it only adds the book to the shelf,
				// after asking first when the book is already in the database.
				BookItem bookItem = DBAdapter.getInstance().queryBookID(bookID);
				String original = jsonDownload.getString("FileName");
				final String bookName = FILE.getNameNoPostfix(original);
				// True only when a catalog exists and its isCloudSync is true.
				boolean isCloudSync = jsonCatalog != null
						&& jsonCatalog.optBoolean("isCloudSync") ? true: false;
				// An existing book that is not being cloud-synced needs confirmation. Only event
				// id 11 from the dialog deletes the old record, inserts the cartoon again and
				// reports success.
				if (bookItem != null && !isCloudSync) {

					APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book), new IDefaultFooterListener() {

						@Override
						public void onEvent(int eventId, Object objValue) {
							if (eventId == 11) {
								// The database work and the toast run later on the application
								// handler, not inside the dialog callback.
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										DBAdapter.getInstance().deleteBookByBookId(bookID);
										CartoonUtil.insert(bookID + "", chapid, 1);
										APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
										sendAddToShelfMsg(bookID, true);
									}
								});		
							}
						}
					}, "");
					break;
				}
				// Final copy for the Runnable. Cloud-synced inserts stay silent: they show no
				// toast and send no shelf message.
				final boolean isCloudSyncCopy = isCloudSync;
				IreaderApplication.getInstance().getHandler().post(new Runnable() {// 异步加入书架
					@Override
					public void run() {
						CartoonUtil.insert(bookID + "", chapid, 1, bookName, 0, isCloudSyncCopy, json.optString("cloudBookPathTmp"));
						if (!isCloudSyncCopy) {
							APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
							sendAddToShelfMsg(bookID, true);
						}
					}
				});							
				break;
			default: // 电子书
				// 如果是从云同步进来的，则覆盖原书
				if (isDownloaSyncBook) {
					EbookDownloadManager.getInstance().removeTask(filePathName);
				}
				// 下载任务已经存在
				if (EbookDownloadManager.getInstance().isHaveTask(filePathName)
						&& !isDownloaSyncBook) {
					if (EbookDownloadManager.getInstance().isTaskPause(
							filePathName)) {
						EbookDownloadManager.getInstance().changeTaskStatus(
								filePathName);
					}
					APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
					// An existing task counts as success for the shelf message.
					sendAddToShelfMsg(bookID, true);
					break;
				}

				// 之前下载失败的book,这次正常一次。删除文件，重新下载
				if ((FILE.isExist(filePathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName)))
						&& Device.getNetType() != HttpConstants.NET_TYPE_INVALID) {
					// Same rule as in download: the broken file and its cache are deleted only
					// while a network is available.
					FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
					FILE.delete(filePathName);
				}

				if (isOnlineRead && FILE.isExist(filePathName)) {
					if (APP.canBookOpen(filePathName)) {
						APP.setCurrBook(filePathName, 3);
						ChapDownloadManager.sendOpenBookMSG(filePathName,
								chapID, true);
					}
					break;
				}

				//直接下载SD卡没有的书籍 先判断SD卡是否有留存空间
				if (!StorageUtil.hasSdcard()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
					// Storage failures send a failure message to the shelf as well as showing a
					// toast.
					sendAddToShelfMsg(bookID, false);
					break;
				}
				if (!StorageUtil.hasFreeSpace()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
					sendAddToShelfMsg(bookID, false);
					break;
				}
				
				// Only Type 1 is handled; other types end here without any shelf message.
				switch (downlaodType) {
				case 1: { // 全书下载
					JSONObject obj = new JSONObject();
					obj.put("bookId"		, bookID);
					obj.put("filePathName"	, filePathName);
					obj.put("feeURL"		, feeURL);
					obj.put("downloadURL"	, downloadURL);
					obj.put("Version"		, bookVersion);
					obj.put("getDrmAuth"	, getDRMAuth);
					obj.put("bookCatalog"	, jsonCatalog);
					obj.put("bookName"		, jsonDownload.optString("FileName"));
					// Tells tryOpenExistingBook, and the dialog it may show, to add an existing
					// copy to the shelf instead of asking. Defaults to false.
					obj.put("jsonClientAddToBookshelfOnly",json.optBoolean("jsonClientAddToBookshelfOnly", false));//添加到书架
					if (tryOpenExistingBook(isBatch, bookID, obj)) {
						break;
					}

					// 批量下载时本地已存在且不是试读书，则不再下载
					if (FILE.isExist(filePathName) && isBatch) { 
						Book_Property mBook_Property = LayoutCore.getFileBookProperty(filePathName);
						if (mBook_Property != null && !mBook_Property.isZYEpubTrail()) {
							break;
						}
					}
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("getDRMAuth", getDRMAuth);
					paramsMap.put("bookVersion"		, bookVersion);
					paramsMap.put("resourceName"	, mResourceName);
					paramsMap.put("resourceId"		, mResourceId);
					paramsMap.put("resourceType"	, mResourceType);
					paramsMap.put("resourceVersion"	, mResourceVersion);

					// 网络类型为3时自动开始下载
					boolean auto = Device.getNetType() == HttpConstants.NET_TYPE_WIFI;
					// isDownloaSyncBook and cloudBookPathTmp go to the task. cloudBookPathTmp is
					// read from the outer order, not from Data.
					EbookDownloadManager.getInstance().startTask(bookID,
							filePathName, 
							0,
							downloadURL,
							auto,
							paramsMap,
							isDownloaSyncBook,
							json.optString("cloudBookPathTmp")
							);

					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("bid", "" + bookID);
					hashMap.put("cag", "0");
					hashMap.put("cid", "0");
					BEvent.event("down", hashMap);
				}
					break;
				}
				break;
			
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Builds the book path from the server file name and rejects any name whose canonical path is
	 * not inside the book directory. A name whose ".." segments lead out of the directory throws
	 * IOException, which stops the caller's order. On success the path from PATH.getBookPath is
	 * returned as is, not in canonical form.
	 */
	private static String getBookPathName(String fileName) throws IOException {
		String filePathName = PATH.getBookPath(fileName);
		String baseDir = new File(PATH.getBookDir()).getCanonicalPath();
		String target = new File(filePathName).getCanonicalPath();
		// The trailing separator keeps sibling directories out. With baseDir "/sd/books" the
		// prefix is "/sd/books/", so "/sd/books2/a.epub" fails and "/sd/books/a.epub" passes.
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("invalid file name: " + fileName);
		}
		return filePathName;
	}

	/**
	 * Posts a message whose what is PluginRely's success or failure code and whose arg1 carries
	 * the book id, so receivers can tell which book it concerns.
	 */
	public static void sendAddToShelfMsg(int bookId, boolean success) {
		Message msg = Message.obtain();
		msg.what = success ? PluginRely.MSG_ADD_BOOKSHELF_SUCCESS
				: PluginRely.MSG_ADD_BOOKSHELF_FAIL;
		msg.arg1 = bookId;
		APP.sendMessage(msg);
	}

	/**
	 * Opens a cartoon's chapter list at the chapter of the saved reading position. If the book is
	 * unknown or has no saved position, it opens at chapter 0.
	 */
	public void toCartoonChapter(JSONObject json) {
		try {
			String downloadId = json.getString("BookId");
			String bookName = json.optString("BookName", "");
			int chapterId = 0;
			BookItem item = CartoonUtil.getBookItem(downloadId);
			if (item != null&&!StringUtil.isEmpty(item.mReadPosition)) {
				chapterId = CartoonUtil.getReadPaint(item.mReadPosition)[0];
			}
			CartoonUtil.openCartoonChapters(downloadId, chapterId,bookName);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Opens the cartoon chapter download page with the order URL and 0 as the last argument; the
	 * batch cartoon path passes 1 with an empty URL. Charging.OrderUrl is required, so an order
	 * without it is only logged.
	 */
	public void toCartoonChapterDownload(JSONObject json) {
		try {
			JSONObject charging = json.getJSONObject("Charging");
			String downloadId = json.getString("BookId");

			String orderURL = charging.getString("OrderUrl");
			CartoonUtil.openCartoonChapterDownload(downloadId, orderURL, 0);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}
	/**
	 * 加入批量下载
	 */
	public void batchDownload(JSONObject json) {
		try {
			// commands is read with opt, so a missing array makes commands.length() throw, and the
			// catch ends the whole batch.
			JSONArray commands = json.optJSONArray("commands");
			String currentBookId=json.optString("currentBookId");//当前书籍的id号
			for (int i = 0; i < commands.length(); i++) {
				JSONObject mJson = commands.optJSONObject(i);
				// FileId is read as a string so it can be compared with currentBookId. A command
				// without Data or DownloadInfo throws here, which skips every command after it.
				String  mBookId=mJson.optJSONObject("Data").optJSONObject("DownloadInfo").optString("FileId");
				if (!currentBookId.equals(mBookId)) {// 跳过当前书籍
					// Each command runs as a batch download, so full copies already on disk are
					// skipped without a prompt.
					JsBridge.mJSBookProtocol.download(mJson, false, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}
	/**
	 * 加入相似推荐批量下载
	 */
	public void batchSimilarDownload(JSONObject json) {
		try {
			// Same as batchDownload except that no current book is skipped; a missing commands
			// array also ends in the catch.
			JSONArray commands = json.optJSONArray("commands");
			for (int i = 0; i < commands.length(); i++) {
				JSONObject mJson = commands.optJSONObject(i);
				// download catches its own errors, so a command that fails inside it does not stop
				// the rest of the loop.
				JsBridge.mJSBookProtocol.download(mJson, false, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Open-or-download for a read action. It resumes a paused task, opens a local file, or else
	 * starts a whole-book download whatever the Type. There is no cartoon branch, only Type 5 is
	 * deferred to ReadOrderDispatcher, and errors only print a stack trace.
	 */
	public void readNow(JSONObject json) {
		try {
			JSONObject jsonData = json.getJSONObject("Data");
			String feeURL = "";

			EbookDownloadManager mgr = EbookDownloadManager.getInstance();
			mgr.setOrderPack(false); // 收藏了单章下载则取消收藏 

			JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
			JSONObject jsonCharge 	= jsonData.getJSONObject("Charging");
			JSONObject jsonCatalog 	= jsonData.optJSONObject("bookCatalog");
			int downlaodType 		= jsonDownload.getInt("Type");

			/***************** 目录信息begin *****************/
			// 资源信息
			String mResourceName = "";
			int mResourceVersion = 0;
			int mResourceId = 0;
			int mResourceType = 0;

			if (jsonCatalog != null) {
				int bookType = jsonCatalog.optInt("bookType");
				if (bookType == 1 && downlaodType == 5) {
					ReadOrderDispatcher.getInstance().dispatchReadOrder(json);
					return;
				}
				JSONObject jsonCatalogData = jsonCatalog
						.optJSONObject("data");
				mResourceType = jsonCatalog.optInt("type");
				if (jsonCatalogData != null) {
					mResourceName = jsonCatalogData
							.optString("genreName");
					mResourceId = jsonCatalogData.optInt("genreId");
					mResourceVersion = jsonCatalogData
							.optInt("orderId");
				}
			}
			/***************** 目录信息end *****************/

			int bookVersion = jsonDownload.optInt("Version");
			boolean getDRMAuth = jsonDownload.optBoolean("getDrmAuth", true);
			int bookID = jsonDownload.getInt("FileId");
			String filePathName = getBookPathName(jsonDownload
					.getString("FileName"));
			String downloadURL = jsonDownload.getString("DownloadUrl");

			// 单章下载
			int chapID = -1;
			if (downlaodType == 2 && jsonDownload.has("ChapterId")) {
				chapID = jsonDownload.getInt("ChapterId") - 1;
			}

			String price = jsonCharge.getString("Price");
			if (!price.equals("0")) {
				feeURL = jsonCharge.getString("OrderUrl");
			}
			 
			// 任务已经存在且暂停 继续下载
			if (mgr.isHaveTask(filePathName) && mgr.isTaskPause(filePathName)) {
				mgr.changeTaskStatus(filePathName);
			}else  // 若本地存在
				if (FILE.isExist(filePathName)){ 
					// A file on disk is opened with no chapter given to sendOpenBookMSG. This
					// method never deletes or re-downloads it, even when an open-fail marker
					// exists.
					if (APP.canBookOpen(filePathName)) {
						APP.setCurrBook(filePathName, 3);
						ChapDownloadManager.sendOpenBookMSG(filePathName);
					}
			}else{ // 直接下载SD卡没有的书籍 先判断SD卡是否有留存空间	
				if (!StorageUtil.hasSdcard()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
				} else if (!StorageUtil.hasFreeSpace()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
				} else {
					JSONObject obj = new JSONObject();
					obj.put("bookId"		, bookID);
					obj.put("filePathName"	, filePathName);
					obj.put("feeURL"		, feeURL);
					obj.put("downloadURL"	, downloadURL);
					obj.put("Version"		, bookVersion);
					obj.put("getDrmAuth"	, getDRMAuth);
					obj.put("bookCatalog"	, jsonCatalog);
					obj.put("bookName"		, jsonDownload.optString("FileName"));

					// With isBatch false, a serial-epub copy or a shelf record pointing to another
					// existing file also stops the download, and the method returns at once.
					if(tryOpenExistingBook(false, bookID, obj)){
						return;
					}
					
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("getDRMAuth"		, getDRMAuth);
					paramsMap.put("bookVersion"		, bookVersion);
					paramsMap.put("resourceName"	, mResourceName);
					paramsMap.put("resourceId"		, mResourceId);
					paramsMap.put("resourceType"	, mResourceType);
					paramsMap.put("resourceVersion"	, mResourceVersion);
	
					String taskKey = EbookDownloadManager.getInstance().startTask(bookID, 
							filePathName, 
							0, 
							feeURL, 
							downloadURL, 
							paramsMap);
					if(!EbookDownloadManager.getInstance().isTaskRun(taskKey) && !EbookDownloadManager.getInstance().isTaskWaiting(taskKey)) {
						EbookDownloadManager.showTaskProgressDialog(APP.getAppContext().getResources().getString(R.string.opening_tip), filePathName);
					}
					
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("bid", "" + bookID);
					hashMap.put("cag", "0");
					hashMap.put("cid", "0");
					BEvent.event("down", hashMap);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 小说章节分包下载
	 */
	public boolean onChapPack(JSONObject json) {
		try {
			JSONObject jsonObject     = json.getJSONObject("Data");
			// bookCatalog is read as a string and parsed again, so it may arrive either as a
			// nested object or as JSON text.
			String bookCatalogStr     = jsonObject.optString("bookCatalog");
			if (!StringUtil.isEmpty(bookCatalogStr)) {
				int bookType = new JSONObject(bookCatalogStr).optInt("bookType");
				if (bookType == 1) {
					ReadOrderDispatcher.getInstance().dispatchReadOrder(json);
					return true;
				}
			}
			int startIndex 			= jsonObject.getInt("StartIndex") ;
			int endIndex   		    = jsonObject.getInt("EndIndex")   ;
			String price        	= jsonObject.getString("Price")   ;
			int bookID    			= jsonObject.getInt("BookId")     ;
			String payURL 			= jsonObject.getString("PayURL")  ;
			String downLoadURL		= jsonObject.getString("DownloadURL");
			String filePathName 	= getBookPathName(jsonObject.getString("FileName"));
			// 之前下载失败的book,这次正常一次。删除文件，重新下载
			if (FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName)) && Device.getNetType() != -1) {
				FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
				FILE.delete(filePathName);
			}
			// BookshelfManager adds parameters for this book id to the download URL before the
			// task gets it.
			downLoadURL = BookshelfManager.getInstance().appendInternalBookParam(downLoadURL, bookID);
			PackDownloadManager.getInstance().startTask(bookID, price, startIndex, endIndex, payURL, downLoadURL, filePathName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 通知h5下载进度
	 */
	protected void sendDownloadStatusToWeb(CustomWebView mWebView, String action, Bundle bundle) {
		// Maps a download broadcast action for one book onto a call of the page's
		// download_book_status(bookId, json). Nothing is sent when bookid is missing or 0, the
		// action is empty, there is no web view, or the view has book-download JS turned off.
		int bookId = bundle.getInt("bookid", 0);
		if (bookId == 0 || StringUtil.isEmptyNull(action) || mWebView == null || !mWebView.isEnableDownloadBookJS()) {
			return;
		}
		// Every state action sends a fixed status string; only Change carries data.
		if (action.equals("com.torbedor.iReader.download.Cancel")) {
			if (mWebView != null)
				mWebView.loadUrl("javascript:download_book_status(" + bookId
						+ ",'{\"status\":\"download_cancel\"}')");
		} else if (action.equals("com.torbedor.iReader.download.Wait")) {
			//等待下载任务
			if (mWebView != null)
				mWebView.loadUrl("javascript:download_book_status(" + bookId
						+ ",'{\"status\":\"download_wait\"}')");
		} else if (action.equals("com.torbedor.iReader.download.Start")) {
			if (mWebView != null)
				mWebView.loadUrl("javascript:download_book_status(" + bookId
						+ ",'{\"status\":\"download_start\"}')");
		} else if (action.equals("com.torbedor.iReader.download.Pause")) {
			//点击了暂停下载
			if (mWebView != null)
				mWebView.loadUrl("javascript:download_book_status(" + bookId
						+ ",'{\"status\":\"download_pause\"}')");
		} else if (action.equals("com.torbedor.iReader.download.Error")) {
			//下载错误
			mWebView.loadUrl("javascript:download_book_status(" + bookId
					+ ",'{\"status\":\"download_error\"}')");
		} else if (action.equals("com.torbedor.iReader.download.Finish")) {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:download_book_status(" + bookId
						+ ",'{\"status\":\"download_finish\"}')");
			}
		}else if (action.equals("com.torbedor.iReader.download.Change")){// 下载状态变化
			// percent defaults to 0 and is sent as a string in data, so 42.5 becomes
			// {"status":"download_change","data":"42.5"}.
			float percent = bundle.getFloat("percent", 0);
			JSONObject obj = new JSONObject();
			try {
				obj.put("status", "download_change");
				obj.put("data", String.valueOf(percent));
			} catch (Exception e) {
				return;
			}
			// JsBridge.lastCallbackTime throttles progress for all books and views together. With
			// the last send at 1000 ms, a Change at 1400 is dropped and one at 1501 is sent and
			// becomes the new mark. Dropped updates are never replayed, and other statuses do not
			// touch the mark.
			long now = SystemClock.uptimeMillis(); 
			// 下载状态最快500ms回调一次
			if (now > JsBridge.lastCallbackTime + 500) {
				JsBridge.lastCallbackTime = now;
				if (mWebView != null) {
					mWebView.loadUrl("javascript:download_book_status(" + bookId
							+ ",'" + obj.toString() + "')");
				}
			}

		}
	}

	/**
	 * Shows one of two dialogs for a book that already exists locally and acts on the footer event
	 * using the JSON given as objValue; any other objValue is ignored. The pack dialog deletes the
	 * old copy and queues a pack download. The re-download dialog either deletes and queues again
	 * on event 11, or on any other event adds the book to the shelf when no record exists. Errors
	 * inside both callbacks are swallowed.
	 */
	private void showDownloadConfirmDialog(final JSONObject obj,final String serialEpubBookPath) {

		String feeUrl = obj.optString("feeURL", "");
		// The pack-purchase dialog needs both an empty feeURL and ActivityFee as the current
		// activity; every other case gets the re-download dialog.
		if(StringUtil.isEmpty(feeUrl)&&APP.getCurrActivity() instanceof ActivityFee){
			APP.showDialog(APP.getString(R.string.download_book), APP
					.getString(R.string.down_chap2Pack),
					new IDefaultFooterListener() {
						@Override
						public void onEvent(int eventId, Object objValue) {

							if (objValue != null
									&& objValue instanceof JSONObject) {
								JSONObject jsonObject = (JSONObject) objValue;
								try {
									JSONObject jsonCatalog  = jsonObject.optJSONObject("bookCatalog");
									// 资源信息 
									String mResourceName 	= "";
									int mResourceVersion 	= 0;
									int mResourceId 		= 0;
									int mResourceType 		= 0;
									if (jsonCatalog != null) {
										JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
										mResourceType 		= jsonCatalog.optInt("type");
										if (jsonCatalogData != null) { 
											mResourceName 	= jsonCatalogData.optString("genreName");
											mResourceId 	= jsonCatalogData.optInt("genreId");
											mResourceVersion= jsonCatalogData.optInt("orderId");
										}
									}
									
									String filePathName = jsonObject.getString("filePathName");
									int bookID = jsonObject.getInt("bookId");
									String feeURL = jsonObject.getString("feeURL");
									String downloadURL = jsonObject.getString("downloadURL");
									int bookVersion = jsonObject.optInt("Version");
									boolean getDrmAuth = jsonObject.optBoolean("getDrmAuth",true);
									// Event 1 does nothing. Event 11 sets the order-pack flag,
									// finishes the current activity, removes the old file, cache
									// and record, and starts a new task.
									switch (eventId) {
									case 1:
										break;
									case 11:
										EbookDownloadManager.getInstance().setOrderPack(true); // 分包购买
										APP.getCurrActivity().finish();
										FILE.delete(filePathName);
										FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
										DBAdapter.getInstance().deleteBook(filePathName);
										// The new path is rebuilt from bookName through
										// Util.getLegalFileName. It does not reuse filePathName,
										// which tryOpenExistingBook may have replaced with the
										// shelf record's file.
										filePathName = PATH.getBookDir()
												+ Util.getLegalFileName(jsonObject
														.getString("bookName"));
										HashMap<String, Object> paramsMap = new HashMap<String, Object>();
										paramsMap.put("getDRMAuth",getDrmAuth);
										paramsMap.put("bookVersion"		, bookVersion);
										paramsMap.put("resourceName"	, mResourceName);
										paramsMap.put("resourceId"		, mResourceId);
										paramsMap.put("resourceType"	, mResourceType);
										paramsMap.put("resourceVersion"	, mResourceVersion);
										EbookDownloadManager.getInstance().startTask(bookID,filePathName,
												0,
												feeURL,
												downloadURL,
												paramsMap);
										break;
									}

								} catch (Exception e) {

								}
							}
						}
					}, obj);
		}else{
			APP.showDialog(
					APP.getString(R.string.re_download),
					APP.getString(R.string.redown_exist_book),
					new IDefaultFooterListener() {
						@Override
						public void onEvent(int eventId, Object objValue) {

							if (objValue != null
									&& objValue instanceof JSONObject) {
								JSONObject jsonObject = (JSONObject) objValue;
								try {
									JSONObject jsonCatalog  = jsonObject.optJSONObject("bookCatalog");
									// 资源信息 
									String mMagazineName 	= "";
									int mMagazineVersion 	= 0;
									int mMagazineId 		= 0;
									int mMagazineType 		= 0;
									if (jsonCatalog != null) {
										JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
										mMagazineType 		= jsonCatalog.optInt("type");
										if (jsonCatalogData != null) { 
											mMagazineName 	= jsonCatalogData.optString("genreName");
											mMagazineId 	= jsonCatalogData.optInt("genreId");
											mMagazineVersion= jsonCatalogData.optInt("orderId");
										}
									}
									
									String filePathName = jsonObject.getString("filePathName");
									int bookID = jsonObject.getInt("bookId");
									String feeURL = jsonObject.getString("feeURL");
									String downloadURL = jsonObject.getString("downloadURL");
									int bookVersion = jsonObject.optInt("Version");
									boolean getDrmAuth = jsonObject.optBoolean("getDrmAuth",true);
									// Event 11 downloads again. Any other event adds the book to
									// the shelf, but only when no record for bookID exists.
									if (eventId == 11) {
										// tryOpenExistingBook sets this flag when a serial-epub
										// file or task exists. Such books are cleared through the
										// serial-epub task and the database instead of deleting a
										// plain file.
										boolean isSerialEpubBook = jsonObject.optBoolean("isValviVioBook", false);
										if (isSerialEpubBook) {
											//分章下载的书籍，走特殊逻辑
											//先cancel后台下载任务
											SerialEpubHelper.cancelAllBackgroundTask(bookID);
											String serialEpubBookPath = jsonObject.optString("valviVioBookPath", "");
											if (!StringUtil.isEmptyNull(serialEpubBookPath)) {
												BookItem bookItem = DBAdapter.getInstance().queryBook(serialEpubBookPath);
												// Without a shelf record, only the serial-epub
												// directory is deleted. With one,
												// deleteBookByBookItem removes the book, and its
												// shelf selection entry is dropped below.
												if (bookItem == null) {
													//表里没有记录，那么删除分章下载的zyepub目录
													FILE.deleteDirectorySafe(new File(PATH.getSerialEpubBookDir(bookID)));
												} else {
													//删除书籍
													AbstractBook.deleteBookByBookItem(bookItem);
												}
												// 删除下载段落
												TaskManager.getInstance().getDownloadManager().removeTask(serialEpubBookPath);
												// 删除书架
												if (bookItem != null) {
													if (BookShelfSelection.getInstance().isContainItem(bookItem.mID)) {
														BookShelfSelection.getInstance().mRefreshBookDetail = true;
														BookShelfSelection.getInstance().removeItem(Long.valueOf(bookItem.mID));
													}
												}
											}

										} else {
											FILE.delete(filePathName);
											FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
											DBAdapter.getInstance().deleteBook(filePathName);
										}
										
										
										// Rebuilt from bookName as in the pack dialog, so the new
										// task does not inherit a path substituted from the shelf
										// record.
										filePathName = PATH.getBookDir() + Util.getLegalFileName(jsonObject.getString("bookName"));
										HashMap<String, Object> paramsMap = new HashMap<String, Object>();
										paramsMap.put("getDRMAuth",getDrmAuth);
										paramsMap.put("bookVersion"		, bookVersion);
										paramsMap.put("resourceName"	, mMagazineName);
										paramsMap.put("resourceId"		, mMagazineId);
										paramsMap.put("resourceType"	, mMagazineType);
										paramsMap.put("resourceVersion"	, mMagazineVersion);
										EbookDownloadManager.getInstance().startTask(bookID, 
												filePathName, 
												0, 
												feeURL, 
												downloadURL, 
												paramsMap);
										{
											Message msg = Message.obtain();
											msg.what = 10110;
											APP.sendMessage(msg);
										}
									} else if (!DBAdapter.getInstance().queryBookIDIsExist(
											bookID)) {
										// 添加到书架
										BookItem book = new BookItem();
										// The record is named after the file. If the file is
										// missing, only a serial-epub copy exists, so the record
										// points to serialEpubBookPath with type 24.
										book.mName = FILE.getNameNoPostfix(filePathName);
										book.mBookID = bookID;
										// 书籍路径
										if(FILE.isExist(filePathName)) {
											book.mFile = filePathName;
											book.mType = FileItem.getBookType(FILE.getExt(filePathName));
										} else {
											//这个分支是分章下载的没有具体文件的路径
											book.mFile = serialEpubBookPath;
											book.mType = 24;
										}
										
										// 分书籍所属的类型，设置为当前界面的类型
										book.mClass = ConfigMgr.getInstance()
												.getGeneralConfig().mBookShlefCurrClass;
										// 插入数据库
										long rTemp = DBAdapter.getInstance().insertBook(book);
										// Only a row id greater than 0 reports success here.
										sendAddToShelfMsg(bookID, rTemp > 0);
									} else if (obj.optBoolean("jsonClientAddToBookshelfOnly", false)) {
										//服务端标示只添加到书架，不下载
										sendAddToShelfMsg(bookID, false);
									}
	
								} catch (Exception e) {

								}
							}
						}
					}, obj);
		}
		
	}

	/**
	 * 该流程执行后，返回 true 表示已处理下载相关流程
	 */
	private boolean tryOpenExistingBook(final boolean isBatch,
			final int bookID, final JSONObject data) {
		// Decides whether an existing copy takes the place of a new download. It checks the plain
		// file and a serial-epub copy, either as a file or as a queued task. Returns true only
		// after adding the book to the shelf or showing the confirm dialog. Returns false for a
		// bookID of 0 or less, an empty bookName, no copy found, or an exception.
		boolean result = false;
		if(data != null && bookID > 0){
			final String bookName = data.optString("bookName");
			if(!StringUtil.isEmptyNull(bookName)){
				String bookNameSuffix = FILE.getExt(bookName);
				boolean haveSerializedDownloadRecord = false;
				String serialEpubBookPath = "";
				if(!StringUtil.isEmptyNull(bookNameSuffix)){
					// The serial-epub name swaps the extension text for zyepub, so "story.epub"
					// becomes "story.zyepub", and the file lives in the book's serial-epub
					// directory.
					String serialEpubBookName = bookName.replace(bookNameSuffix, "zyepub");
					serialEpubBookPath = PATH.getSerialEpubBookDir(bookID) + serialEpubBookName;
					haveSerializedDownloadRecord = TaskManager.getInstance().getDownloadManager().isHaveTask(serialEpubBookPath);
				}
				
				String filePath = data.optString("filePathName");
				// A shelf record for this book that is not type 24 and points to another file
				// replaces filePathName, both locally and in data. The existence check and the
				// dialog then use the shelved file.
				BookItem item = DBAdapter.getInstance().queryBook(filePath, String.valueOf(bookID));
				if (item != null && item.mType != 24 && !TextUtils.equals(filePath, item.mFile)) {
					filePath = item.mFile;
					try {
						data.put("filePathName", filePath);
					} catch (Exception e) {
						if (e != null) {
							e.printStackTrace();
						}
					}
				}
				
				boolean isFilePathExist = FILE.isExist(filePath);
				// In a batch the plain file alone does not count, which leaves it to the callers'
				// trial-copy check. A serial-epub file or task always counts.
				if ((isFilePathExist && !isBatch) || FILE.isExist(serialEpubBookPath)
						|| haveSerializedDownloadRecord) {
					//这个分支有两种情况，一种是全书下载的，另一种是分章下载的
					try {
						//服务端标示只添加到书架，不下载
						if (data.optBoolean("jsonClientAddToBookshelfOnly", false)) {
							// When the plain file is missing, or during a batch, the serial-epub
							// path goes on the shelf instead.
							if (!isFilePathExist || isBatch) {
								filePath = serialEpubBookPath;
							}
							addBookToShelf(bookID, filePath, data.optString("downloadURL", ""), 0);
						} else {//弹出弹窗，询问是重新下载还是直接放入书架
							// Marks the data so that a re-download from the dialog clears the
							// serial-epub copy and its task.
							if (FILE.isExist(serialEpubBookPath) || haveSerializedDownloadRecord) {
								// 标记为分章下载的书籍
								data.put("valviVioBookPath", serialEpubBookPath);
								data.put("isValviVioBook", true);
							}
							
							showDownloadConfirmDialog(data,serialEpubBookPath);
						}
						result = true;
					} catch (Exception e) {
						if (e!=null) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}
	
	private void addBookToShelf(int bookId,String filePathName,String downUrl,int status) {
		// Reports success without inserting when a record for bookId already exists. Otherwise the
		// new record takes its name and cover path from filePathName and its type from the
		// extension. It also gets the current time as read time, status as download status, and a
		// total size of 0.
		if (DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
			sendAddToShelfMsg(bookId, true);
		} else {// 添加至书架
			BookItem book = new BookItem();
			book.mName = FILE.getNameNoPostfix(filePathName);
			book.mCoverPath = PATH.getCoverPathName(filePathName);
			book.mBookID = bookId;
			// 书籍路径
			book.mFile = filePathName;
			book.mDownUrl = downUrl;
			book.mReadTime = System.currentTimeMillis();
			book.mType = FileItem.getBookType(FILE.getExt(filePathName));
			book.mDownStatus  =status;
			book.mDownTotalSize =0;
			// 分书籍所属的类型，设置为当前界面的类型
			book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
			// 插入数据库
			long rTemp = DBAdapter.getInstance().insertBook(book);
			// Here a row id of 0 or more counts as success and brings a toast; a negative id
			// reports failure.
			if (rTemp >= 0) {
				APP.showToast(FILE.getNameNoPostfix(filePathName)
						+ AppStrings.STR_ADD_BOOKSHELF_SUCC);
				sendAddToShelfMsg(bookId, true);
			}else{
				sendAddToShelfMsg(bookId, false);
			}
		}
	
	}
}
