/*
 * Handles one voice book, with its type and bookId fixed at construction, and routes work to
 * shared helpers: file and path handling come from VoiceDownloadManager for that type, purchases
 * go to FeeResultDispatcher, and shelf and catalog loading go to BookInsertHelper. queryAsset
 * fetches the book's asset list over HTTP, and loadChapterListFromJson parses a chapter list on a
 * worker thread; both hand results to their callbacks by posting through a handler.
 */
package com.torbedor.iReader.core.download.logic;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import app.voice.album.BookInsertHelper;
import action.ActionCallback;
import voice.fee.ChapterAsset;
import voice.fee.FeeResultDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceBookLogic extends DownloadProcesser {
	public VoiceBookLogic(int type, int bookId) {
		super(type, bookId);
	}

	@Override
	public DownloadFileManager getFileManager() {
		return VoiceDownloadManager.instance().createFileManager(type);
	}

	@Override
	public DownloadPathProvider getStroageManager() {
		return VoiceDownloadManager.instance().createPath(type);
	}

	@Override
	public void fee(boolean isBatch, int id, String returnTitle, int entryType,
			ActionCallback<ChapterAsset> callback) {
		// A single chapter id is wrapped in a one-element list so both overloads share the list
		// path.
		ArrayList<Integer> chapterId = new ArrayList<Integer>(1);
		chapterId.add(id);
		fee(isBatch, chapterId, returnTitle, entryType, callback);
	}

	@Override
	public void fee(boolean isBatch, ArrayList<Integer> chapterId,
			String returnTitle, int entryType,
			ActionCallback<ChapterAsset> callback) {
		FeeResultDispatcher.getInstance().feeAsync(type, bookId, chapterId, returnTitle, entryType, isBatch, 0, callback);

	}

	@Override
	public void insertBookShelf(int bookId, String bookName, int type, String bookAuthor) {
		// The author is stored under the "player" key.
		HashMap<String, String> bookInfo = new HashMap<String, String>();
		bookInfo.put("albumId", String.valueOf(bookId));
		bookInfo.put("albumName", bookName);
		bookInfo.put("player", bookAuthor);
		BookInsertHelper.insertBook(type, bookInfo);
	}
	
	@Override
	public boolean queryBookExist(int bookId, int type) {
		return BookInsertHelper.queryBookExist(bookId, type);
	}

	@Override
	public void queryAsset(final ActionCallback<List<Integer>> callback) {
		// The request URL gets common parameters from URL.appendURLParam, then
		// "&reqType=<type>&id=<bookId>".
		StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET))
				.append("&reqType=").append(type)
				.append("&id=").append(bookId);
		HttpChannel ch = new HttpChannel();
		ch.setOnHttpEventListener(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(BaseHttpRequest absHttpChannel,
					int eventType, Object param) {
				// Only event 0 (failure) and event 5 (response) are handled; other event types are
				// ignored.
				switch (eventType) {

				// request failed
				case 0:
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onActionFailed(null);
						}
					});
					break;
				// response received
				case 5:
					// Parsing runs on the HTTP callback thread while every callback call is posted
					// through handler, so the callback runs on the handler's thread. A null parse
					// result is reported as failure.
					try {
						String json = (String) param;
						final AssetsAudio result = JsonUtil.parseObject(json, AssetsAudio.class);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(result != null){
									callback.onActionSuccess(result.assetList);
								}else{
									callback.onActionFailed(null);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onActionFailed(null);
							}
						});
					}

					break;
				}

			}

		});		
		
		// NET_ONLY skips any cached response, so each call goes to the network.
		ch.getUrlString(url.toString(), HttpChannel.CacheMode.NET_ONLY.ordinal(),1);		
		
	}

	@Override
	public void loadBookInfo(int chapterId, PluginRely.OnLoadBookInfoListener listener) {
		BookInsertHelper.loadBookInfo(type, bookId,chapterId, listener);		
	}

	@Override
	public void loadChapterList(int cacheMode, PluginRely.OnChapterLoadListener listener) {
		BookInsertHelper.loadChapterList(type, bookId, -1, 0,listener, cacheMode);
	}

	@Override
	public void loadChapterListFromJson(final int cacheMode, final int pageCount, final String json,final PluginRely.OnChapterLoadListener listener) {
		// An empty or null json fails at once on the caller's thread; otherwise parsing and
		// download checks run on a new thread.
		if (!StringUtil.isEmptyNull(json)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<ChapterBean> parsed = null;
					try {
						// A parse failure leaves parsed null, which leads to onError.
						parsed = JSON.parseArray(json,ChapterBean.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final List<ChapterBean> listData = parsed;
					if(listData  !=null){
						for (ChapterBean chapterBeanModel : listData) {
							// Type and bookId are overwritten with this processor's values before
							// the download check, so ids in the JSON do not decide which book is
							// checked; chapters whose file exists are marked FINISH.
							chapterBeanModel.mType = type;
							chapterBeanModel.mBookId = bookId;
							boolean isExist = BatchDownloaderManager.instance().isDownloaded(chapterBeanModel.mBookId,
									chapterBeanModel.mChapterId, chapterBeanModel.mType);
							if(isExist){
								chapterBeanModel.mStatus = DownloadStatus.FINISH;
							}
						}

						IreaderApplication.getInstance().getHandler()
						.post(new Runnable() {

							@Override
							public void run() {
								listener.onFinish(bookId,type,json, listData);
							}
						});
					}else{
						IreaderApplication.getInstance().getHandler()
						.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(null);
							}
						});
					}
					// This runs after either outcome, with a null listener and CACHE_ELSE_NET, so
					// the chapter list is loaded again for pageCount without reporting back to
					// anyone.
					BookInsertHelper.loadChapterList(type, bookId, pageCount, 0,null, HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType());					
				}
			}).start();
		} else {
			listener.onError(null);
		}		
	}

	@Override
	public void resume() {
		FeeResultDispatcher.getInstance().onResume(bookId, -1, type, false);
	}

	@Override
	public void pause() {
		FeeResultDispatcher.getInstance().onPause();
	}	
}
