/*
 * Supplies the cartoon variant of the download processor: file and path managers come from the
 * shared VoiceDownloadManager for this type, and the only networked operation is the asset query.
 * queryAsset needs a chapter range set first through setStartIdAndEndId. It builds a request for
 * one book over that range and fetches it from the network. It then parses the reply into chapter
 * ids and reports the result on the handler's thread. The fee, shelf, book info and chapter list
 * hooks do nothing, and queryBookExist always reports false.
 */
package com.torbedor.iReader.cartoon.download;

import android.support.annotation.NonNull;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.DownloadFileManager;
import com.torbedor.iReader.core.download.logic.DownloadPathProvider;
import com.torbedor.iReader.core.download.logic.DownloadProcesser;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import action.ActionCallback;
import voice.fee.ChapterAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonDownloadLogic extends DownloadProcesser {
	public static final String TAG = CartoonDownloadLogic.class.getSimpleName();
	/**
	 * Chapter range for the asset query; both stay 0 until setStartIdAndEndId is called, and 0 in
	 * either one disables queryAsset.
	 */
	private int startId;
	private int endId;
	/**
	 * Book id kept as text so the query string can append it directly.
	 */
	private String bookIdText;

	public CartoonDownloadLogic(int type, int bookId) {
		super(type, bookId);
		bookIdText = String.valueOf(bookId);
	}

	@Override
	@NonNull
	public DownloadFileManager getFileManager() {
		// Requested from the shared VoiceDownloadManager on each call, keyed by this processor's
		// type.
		return VoiceDownloadManager.instance().createFileManager(type);
	}

	@Override
	@NonNull
	public DownloadPathProvider getStroageManager() {
		return VoiceDownloadManager.instance().createPath(type);
	}

	@Override
	public void fee(boolean isBatch, int chapterId, String fromPage, int action, ActionCallback<ChapterAsset> callback) {

	}

	@Override
	public void fee(boolean isBatch, ArrayList<Integer> chapterId, String fromPage, int action, ActionCallback<ChapterAsset> callback) {

	}

	@Override
	public void insertBookShelf(int bookId, String bookName, int type, String author) {

	}

	@Override
	public void loadBookInfo(int chapterId, PluginRely.OnLoadBookInfoListener callback) {

	}

	@Override
	public void loadChapterList(int cacheMode, PluginRely.OnChapterLoadListener callback) {

	}

	@Override
	public void loadChapterListFromJson(int cacheMode, int pageCount, String json, PluginRely.OnChapterLoadListener callback) {

	}

	@Override
	public boolean queryBookExist(int bookId, int type) {
		return false;
	}


	public void setStartIdAndEndId(int startId, int endId){
			this.startId = startId;
			this.endId = endId;
	}

	@Override
	public void queryAsset(final ActionCallback<List<Integer>> callback) {
		// With either id still 0 no request is sent and the callback is never called.
		if(startId !=0&& endId != 0) {
			final StringBuilder param = new StringBuilder();
			// Builds a query such as bookIds=100&sid=3&eid=8 for book 100, chapters 3 to 8, on the
			// asset endpoint; URL.appendURLParam then extends it.
			param.append(URL.URL_CARTOON_ASSET)
					.append("bookIds=")
					.append(bookIdText)
					.append("&")
					.append("sid=")
					.append(startId)
					.append("&")
					.append("eid=")
					.append(endId);

			final String url = URL.appendURLParam(param.toString());
			HttpChannel ch = new HttpChannel();
			ch.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest channel, int eventType, Object data) {
					// Only event 5 (done) and event 0 (error) reach the callback; other event
					// types are ignored.
					switch (eventType) {
						case 5: // 请求完成
							try {
								String json = (String) data;
								final List<Integer> assetList = parseAssetList(json);
								// Results are posted through handler so the callback runs on that
								// handler's thread; a null list, meaning nothing was parsed, is
								// reported as failure.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (assetList != null) {
											callback.onActionSuccess(assetList);
										} else {
											callback.onActionFailed(null);
										}
									}
								});
							} catch (Exception e) {
								// Also catches a failed cast of data or of an array element, so
								// any parse failure still ends in onActionFailed.
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										callback.onActionFailed(null);
									}
								});
							}
							break;
						case 0: // 请求出错
							handler.post(new Runnable() {
								@Override
								public void run() {
									callback.onActionFailed(null);
								}
							});
							break;
					}
				}
			});
			ch.getUrlString(url, HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
		}
	}

	/**
	 * Reads res.bookAssetList[0].chapterAssetList and returns the chapter ids marked as assets. It
	 * returns null when the text is empty or malformed, or when either list is missing or empty.
	 * If the book-level asset flag is true, every listed cId is returned; otherwise only entries
	 * whose own asset flag is true are returned. Example: book asset false with entries {cId 3,
	 * asset true} and {cId 4, asset false} gives [3].
	 */
	private List<Integer> parseAssetList(String json) {
		List<Integer> fees = null;
		if (!StringUtil.isEmptyNull(json)) {
			try {
				JSONObject object = new JSONObject(json);
				JSONObject resObj = object.optJSONObject("res");
				if (resObj != null) {
					JSONArray bookListArray = resObj.optJSONArray("bookAssetList");
					if (bookListArray != null && bookListArray.length() != 0) {
						JSONObject bookObj = (JSONObject) bookListArray.get(0);
						if (bookObj != null) {
							boolean asset = bookObj.optBoolean("asset");
							JSONArray cpArray = bookObj.optJSONArray("chapterAssetList");
							if (cpArray != null && cpArray.length() != 0) {
								fees = new ArrayList<>();
								for (int i = 0; i < cpArray.length(); i++) {
									JSONObject obj = (JSONObject) cpArray.get(i);
									if (obj == null) {
										continue;
									}
									if (!asset) {
										boolean asset1 = obj.optBoolean("asset");
										int cId = obj.optInt("cId");
										if (asset1) {
											fees.add(cId);
										}
									} else {
										int cId = obj.optInt("cId");
										fees.add(cId);
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fees;
	}
}
