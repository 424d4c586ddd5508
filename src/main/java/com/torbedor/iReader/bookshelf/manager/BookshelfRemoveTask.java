/*
 * Deletes every book in the bookshelf edit selection on its own thread, inside one database
 * transaction held under a lock on the DBAdapter singleton. Each entry is looked up as a book row.
 * Entries with no row only lose their shelf item and, outside folder classes, their class. Real
 * books have downloads cancelled and type-specific data cleared, and their files on disk are
 * deleted too when localRemove is set. After the transaction, a statistics event is sent and the
 * server is notified about collected book IDs; the handler receives 201 at start, 204 as books go
 * and 202 at the end.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfSelection;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import app.chaptervote.ChapterVoteDB;
import app.download.BookDownloadManager;
import handwrite.notebitmap.NoteBitmapUtils;
import app.idea.db.ServerIdeaNumTable;
import app.idea.db.ServerIdeaTable;
import app.relation.db.RelationDao;
import app.serialepub.task.TaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 批量删除书架书籍的任务，调用 onStop 停止
 */
public class BookshelfRemoveTask extends Thread {
	/**
	 * Receives the progress codes and runs the voice-player stop on its own thread.
	 */
	private Handler  handler;

	// 是否已停止
	private boolean stopped = false;
	// 是否需要删除本地文件
	private boolean localRemove = false;

	/**
	 * localRemove decides whether files on disk are deleted; without it only database rows, shelf
	 * entries, caches and download tasks are cleared.
	 */
	public BookshelfRemoveTask(Handler handler, boolean localRemove) {
		super();
		this.handler=handler;
		this.localRemove=localRemove;
	}

	/**
	 * start() may be called only once per Thread object, so a second init() on the same instance
	 * throws IllegalThreadStateException.
	 */
	public void init() {
		stopped = false;
		start();
	}

	@Override
	public void run() {
		super.run();
		// Sent before any work so the UI can show the removal as started.
		handler.sendEmptyMessage(201);

		// Entries are removed from the selection through removeItem, not from this map; the map
		// itself is cleared once the batch is finished.
		ConcurrentHashMap<Long, BookHolder> list = BookShelfSelection.getInstance().getCloneEditList();
		if (list != null && list.size() > 0) {
			int removeNum = 0;

			// 上报服务器打点信息
			StringBuffer bookIdSb = new StringBuffer();
			StringBuffer bookSRCSb = new StringBuffer();
			StringBuffer bookNameSb = new StringBuffer();
			StringBuffer bookTypeSb = new StringBuffer();

			// 需要通知服务器更新设置的书籍ID
			StringBuffer serializedUpdateBookIds = new StringBuffer();

			DBAdapter instance = DBAdapter.getInstance();
			// Other code synchronizing on the same adapter waits for the whole batch;
			// endTransaction runs in finally so the transaction is closed even when an exception
			// escapes.
			synchronized (instance) {
				DBAdapter.getInstance().beginTransaction();
				try {

				Iterator<Map.Entry<Long, BookHolder>> it = list.entrySet().iterator();
				String class_type;
				while (it.hasNext()) {
					Map.Entry<Long, BookHolder> entry = it.next();

					BookHolder holder = entry.getValue();
					final long book_Id = entry.getKey();
					// The stop flag is checked once per entry, so a stop takes effect between
					// books and the books already handled are still committed.
					if (stopped) {
						break;
					}
					// Drops any pending 204 so at most one progress message is queued at a time.
					handler.removeMessages(204);

					BookItem book = DBAdapter.getInstance().queryBook(book_Id);
					// No book row means only the shelf item is left, so just that item and its
					// class are cleaned up.
					if (book == null) {
						// clearBookFromClass:
						class_type = DBAdapter.getInstance().queryShelfItemClassById(book_Id);
						DBAdapter.getInstance().deleteShelfItemBookById(book_Id);
						// clear class
						if (!DBAdapter.isFolderTypeBookShelf(class_type)) {
							LinkedList<String> liss = new LinkedList<String>();
							liss.add(class_type);
							DBAdapter.getInstance().clearInvalidClass(liss);
						}
						BookShelfSelection.getInstance().removeItem(book_Id);
						continue;
					}
					// Each value gets a trailing comma that is trimmed after the loop; e.g. a
					// type-26 book 10 then book 11 give bid "10,11" and ct "2,1".
					bookIdSb.append(book.mBookID + ",");
					bookSRCSb.append(book.mBookSrc + ",");
					bookNameSb.append(book.mName + ",");
					bookTypeSb.append((book.mType == 26 ? "2" : "1") + ",");
					removeNum++;

					// 清除移除书推荐位
					FileDownloadManager.getInstance().removeRecommedData(holder);

					String bookPath = book.mFile;
					// Cartoon books are recognized from the holder's recorded download total size.
					if (CartoonUtil.isDBCartoon(holder.mDownTotalSize)) {
						CartoonDownloadManager.getInstance().cancel(String.valueOf(holder.mBookId));

						String cartoonDir = PATH.getCartoonDir(String.valueOf(holder.mBookId));
						if (localRemove) {
							FILE.deleteDirectorySafe(new File(cartoonDir));
							ArrayList<String> list2 = CartoonHelper.getCartoonPageCacheList(holder.mBookId);
							// 删除缓存图片
							int size = list2 == null ? 0 : list2.size();
							for (int j = 0; j < size; j++) {
								FILE.deleteFileSafe(list2.get(j));
							}

							// 删除可能遗留的drm临时文件
							list2 = CartoonHelper.getCartoonDrmList(holder.mBookId);
							size = list2 == null ? 0 : list2.size();
							for (int j = 0; j < size; j++) {
								FILE.deleteFileSafe(list2.get(j));
							}

							// 删除多余的Drm目录
							FILE.deleteDirectorySafe(new File(DrmPaths.getCartoonDRMExpandDir(holder.mBookId)));
						}
						CartoonHeadCache.getInstance().clear(String.valueOf(holder.mBookId));
						// Cartoons whose over-status is not 1 are queued for the server update
						// notice.
						if(book.mBookOverStatus != 1) {
							serializedUpdateBookIds.append(book.mBookID+",");
						}
					} else if (book.mType == 26 || book.mType == 27) {
						VoiceDownloadManager.instance().createFileManager(book.mType).deleteBook(String.valueOf(book.mBookID));
						// 如果要删的book为当前正在播放的书，则需要处理
						ChapterBean bean = VoicePlayer.getInstance().getCurPlayTasker();
						if (bean != null && book.mBookID == bean.mBookId && bean.mType == book.mType) {
							// The stop is posted to the handler's thread instead of being called
							// from this worker thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									VoicePlayer.getInstance().stop();
								}
							});
						}
					} else if (book.mType == 24) {
						// 序列化epub
						AbstractBook.fixSerialEpubBookId(book);

						serializedUpdateBookIds.append(book.mBookID+",");
					} else if(book.mType == 29){
						// 笔记本
						BookDownloadManager.getInstance().pauseTask(bookPath);
						if (book.mDownStatus != 0) {
							BookDownloadManager.getInstance().cancelTask(book.mFile);
						}
						if (localRemove) {
							NoteBitmapUtils.deleteNotebookFile(bookPath, true);
						}
					}
					// 取消电子书下载
					EbookDownloadManager.getInstance().pauseTask(bookPath);
					// For this path value nothing below runs: no file cleanup, no database delete,
					// no selection removal and no 204, though the book is already counted in the
					// statistics.
					if (!bookPath.equals("Net_Book_Path")) {
						// The temporary cache file is the book cache path name plus ".cache".
						String tmpPathName = new StringBuilder(PATH.getBookCachePathName(bookPath)).append(".cache").toString();
						FILE.deleteFileSafe(tmpPathName);
						if (book.mDownStatus != 0) {
							EbookDownloadManager.getInstance().cancelTask(book.mFile);
						}
						if (localRemove)
						{
							if(book != null)
							{
								// 删除目录，封面本地path
								FILE.deleteFileSafe(PATH.getChapListPathName_New(book.mBookID));
								FILE.deleteFileSafe(book.mCoverPath);
								// The cover bitmap cached at shelf size is recycled, unless
								// already recycled, once its file is gone.
								Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(book.mCoverPath, BookImageView.mSingleBookWidth, BookImageView.mSingleBookHeight);
								if (!BitmapUtil.isRecycle(bitmap)) {
									bitmap.recycle();
								}
								// Serial epub books keep everything in one per-book directory;
								// other types delete the book file, its download temp file, DRM
								// leftovers and the chapter cache one by one.
								if(book.mType == 24) {
									// 序列化epub
									TaskManager.getInstance().getDownloadManager().cancelTask(book.mFile);
									// 取消所有任务
									SerialEpubHelper.cancelAllBackgroundTask(book.mBookID);

									String serialEpubBer = PATH.getSerialEpubBookDir(book.mBookID);
									File serialEpubBook = new File(serialEpubBer);
									// 跟单本书相关的文件夹都删除
									FILE.deleteDirectorySafe(serialEpubBook);
								} else {
									FILE.deleteFileSafe(bookPath);
									FILE.deleteFileSafe(DOWNLOAD_INFO.createTmpPathName(bookPath));

									// 删除可能遗留的DRM临时文件
									FILE.deleteFileSafe(DrmPaths.getDRMTokenDownloadPath(book.mBookID));
									FILE.deleteFileSafe(DrmPaths.getDRMExpandDownloadPath(book.mBookID));

									clearChapterCache(book.mBookID);
								}
							}

						}
						// A failing row delete is caught and printed so the remaining books and
						// the transaction carry on.
						try {
							DBAdapter.getInstance().deleteBook(book.mID);
						} catch (Throwable e) {
							if(e != null) e.printStackTrace();
						}
						BookShelfSelection.getInstance().removeItem(book_Id);
						// 删除推荐书信息
						File file = new File(PATH.getBookRecomendPath(book.mFile));
						if (file.exists() && file.isDirectory()) {
							FILE.deleteDirectorySafe(file);
						}
						ChapterAdvHelper.clearChapAdvDir(String.valueOf(book.mBookID));
						ChapterVoteDB.clearBookChapterVote(String.valueOf(book.mBookID));
						if (localRemove) {
							OpenModeManager.getInstance().clearOpenMode(
									String.valueOf(book.mBookID));
						}
						BookSpHelper.getInstance().removeKey(
								String.valueOf(book.mBookID));

						// 取消书包下载任务
						PackDownloadManager.getInstance().cancelTask(bookPath);

						// Progress tick for one fully removed book.
						handler.sendEmptyMessage(204);
					}
				}
				// Reached whether the loop ended or broke on stop, so partial batches commit.
				DBAdapter.getInstance().setTransactionSuccessful();
				} finally {
					DBAdapter.getInstance().endTransaction();
				}
			}

			// lastIndexOf finds the final separator, which is always the trailing comma just
			// appended.
			if (bookIdSb.length() > 0) {
				bookIdSb.deleteCharAt(bookIdSb.lastIndexOf(","));
				bookSRCSb.deleteCharAt(bookSRCSb.lastIndexOf(","));
				bookNameSb.deleteCharAt(bookNameSb.lastIndexOf(","));
				bookTypeSb.deleteCharAt(bookTypeSb.lastIndexOf(","));
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("num", String.valueOf(removeNum));
				map.put("bid", bookIdSb.toString());
				map.put("src", bookSRCSb.toString());
				map.put("bookname", bookNameSb.toString());
				map.put("ct", bookTypeSb.toString());
				// Event time in epoch milliseconds.
				map.put("ti", String.valueOf(System.currentTimeMillis()));
				map.put("uid", Account.getInstance().getUserName());
				BEvent.event("ps05", map);
				//爱点评
				ServerIdeaTable.getInstance().delete(bookIdSb.toString());
				ServerIdeaNumTable.getInstance().delete(bookIdSb.toString());
				RelationDao.getInstance().delete(bookIdSb.toString());
			}

			// 通知服务器更新设置
			if(serializedUpdateBookIds.length()>0){
				// E.g. "5,9," becomes "5,9" before it is put into the URL.
				serializedUpdateBookIds.deleteCharAt(serializedUpdateBookIds.lastIndexOf(","));
				notifyUpdateBookIds(serializedUpdateBookIds);
			}
		}

		// Cleared even after an early stop, so unprocessed entries are dropped from this map.
		if (list != null) {
			list.clear();
		}

		// Always sent, including when the selection was empty.
		handler.sendEmptyMessage(202);
	}

	/**
	 * Builds the update-notify URL with the comma-separated IDs and set=0.
	 */
	private void notifyUpdateBookIds(StringBuffer serializedUpdateBookIds)
	{
		String url = URL.URL_CHANGE_UPDATE_NOTIFY +
				"&bookId="+serializedUpdateBookIds.toString()+"&set="+0;

		// The listener ignores every event type and the result.
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int type, Object resoult, Object... objects) {
				String.valueOf(resoult);
				switch (type) {
					default:
						break;
				}
			}

		};

		// The request goes out without waiting; the batch result does not depend on it.
		PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
	}

	/**
	 * 清空书章节缓存
	 *
	 */
	private void clearChapterCache(long bookId) {
		FILE.clearChapCache(bookId);
	}

	/**
	 * Only sets the flag; the worker notices it at the top of the next loop pass.
	 */
	public void onStop() {
		stopped = true;
	}

}
