/*
 * Loads a cartoon book's chapter list on a worker thread. It first parses the cached list file and
 * reports it. When the request asks for an online load, or the cache is missing or empty, it also
 * downloads an update into a temp file and merges it. The listener gets event 3 for the cached
 * list, 1 when a download starts, 4 with the merged list and 2 on failure. If versions differ, the
 * download replaces the cache outright; otherwise the cached chapters are combined with it and
 * rewritten. The listener must be set before start, since run uses it unchecked.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonPaintListThread extends Thread {

	private PaintListRequest request;
	private HttpChannel channel;
	private String listPath;
	private String tempPath;

	private ParserPaints paintList;

	private PaintListListener listener;
	/**
	 * Timestamp from the cached list, copied onto the downloaded list so a merge keeps it.
	 */
	private long localTimeStamp;

	public CartoonPaintListThread(PaintListRequest request) {
		super("---CartoonPaintListThread---");
		this.listPath = PATH.getPaintListPath(request.mBookId);
		// Download target, renamed onto listPath once merged.
		this.tempPath = listPath + ".o";
		this.request = request;
	}

	public void setCaroontPaintListListener(PaintListListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			paintList = CartoonUtil.onParserList(CartoonUtil.read(listPath));
			if (paintList == null || paintList.getSize() == 0) {
				// An empty list counts as a failure. The cached file is deleted so it is not
				// parsed again.
				throw new NullPointerException("--List is NUll--");
			}
			localTimeStamp = paintList.timeStamp;
			listener.onEventCartoonPaintList(3, paintList, "");
		} catch (Exception e) {
			e.printStackTrace();
			FILE.deleteFileSafe(new File(listPath));
		} finally {
			// With a usable cache and isLoadOnline false, no download happens.
			if (request.isLoadOnline) {
				startOnlineDownload();
			} else if (paintList == null || paintList.getSize() == 0) {
				startOnlineDownload();
			}
		}
	}

	private void startOnlineDownload() {
		// Reports the start with the current list, which may be null, then clears any old temp
		// file and cancels an earlier channel.
		listener.onEventCartoonPaintList(1, paintList, "");
		FILE.deleteFileSafe(new File(tempPath));
		if (channel != null) {
			channel.cancel();
		}
		FILE.delete(tempPath);
		channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest client, int eventType, Object param) {
				switch (eventType) {
				// EVENT_ON_FINISH_FILE merges only if the file exists; otherwise it falls through
				// to the failure path.
				case HttpConstants.EVENT_ON_FINISH_FILE:
					if (FILE.isExist(tempPath)) {
						mergeOnlineList(tempPath);
						break;
					}
					// no downloaded file: treat as a failure
				case HttpConstants.EVENT_ON_ERROR:
					if (!request.isBackgroundLoad) {
						listener.onEventCartoonPaintList(2, paintList, "");
					}
					break;
				}
			}

		});

		channel.getUrlFile(buildListUrl(paintList), tempPath);
	}

	/**
	 * sid is the last cached chapter id plus 1, so a last mPaintId of 57 gives sid=58. With no
	 * cached list, sid=1 and vs=0. The timestamp parameter is added only when hasNewChapter is
	 * set.
	 */
	private String buildListUrl(ParserPaints parserPaints) {
		String initURL = URL.URL_CARTOON_CHAPLIST_UPDATE;
		List<CartoonPaint> tmps = parserPaints == null ? null : parserPaints.getPaints();
		int version = parserPaints == null ? 0 : parserPaints.mVersion;
		int chapMax = 1;
		if (tmps != null && tmps.size() > 0) {
			chapMax = tmps.get(tmps.size() - 1).mPaintId + 1;
		}
		initURL = initURL + "&bid=" + request.mBookId + "&sid=" + chapMax + "&vs=" + version;

		if (request.hasNewChapter) {
			initURL += "&timestamp=" + DATE.getFixedTimeStamp();
		}
		return URL.appendURLParam(initURL);
	}

	private void mergeOnlineList(String onlineListPath) {
		// A missing cached list counts as version 0.
		int version = paintList != null ? paintList.mVersion : 0;
		try {
			ParserPaints newPaints = CartoonUtil.onParserList(CartoonUtil.read(onlineListPath));
			if (newPaints == null) {
				throw new NullPointerException("--List is Null--");
			}
			newPaints.timeStamp = localTimeStamp;
			if (version != newPaints.mVersion) {
				// On a version change the downloaded file becomes the cache unchanged.
				FILE.rename(onlineListPath, listPath);
				listener.onEventCartoonPaintList(4, newPaints, "");
			} else {
				List<CartoonPaint> list = paintList == null ? null : paintList.getPaints();
				if (list != null && !list.isEmpty()) {
					// On a version match, the cached chapters are passed to newPaints.add at index
					// 0. The result is serialized over the temp file, which then replaces the
					// cache.
					newPaints.add(0, list);
				}
				byte[] buffer = onParser(newPaints).getBytes("UTF-8");
				FILE.writeFile(buffer, onlineListPath);
				FILE.rename(onlineListPath, listPath);
				listener.onEventCartoonPaintList(4, newPaints, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The cached file is left untouched. Background loads report no failure.
			FILE.deleteFileSafe(new File(tempPath));
			if (!request.isBackgroundLoad) {
				listener.onEventCartoonPaintList(2, paintList, "");
			}
		}
	}

	/**
	 * Builds the cache JSON: "attr" holds book fields, "freecp" lists the ids of free chapters and
	 * "chapters" holds id, name and size per chapter. JSONException propagates to the caller.
	 */
	public static String onParser(ParserPaints property) throws JSONException {
		JSONObject obj = new JSONObject();
		JSONObject atrr = new JSONObject();
		JSONArray freeList = new JSONArray();
		JSONArray paintsList = new JSONArray();

		atrr.put("bookId", property.mCartoonId);
		atrr.put("totalcp", property.mCartoonTotalPaint);
		atrr.put("author", property.mCartoonAuthor);
		atrr.put("cs", property.mCartoonStatus);
		atrr.put("version", property.mVersion);
		atrr.put("bookName", property.mCartoonName);
		atrr.put("timestamp", property.timeStamp);

		int size = property.getPaints().size();
		for (int i = 0; i < size; i++) {
			CartoonPaint cp = property.getPaints().get(i);
			JSONObject mp = new JSONObject();
			mp.put("id", cp.mPaintId);
			mp.put("chapterName", cp.mPaintName);
			mp.put("size", cp.mPaintSize);

			if (cp.isFree) {
				freeList.put(cp.mPaintId);
			}
			paintsList.put(mp);
		}
		obj.put("attr", atrr);
		obj.put("freecp", freeList);
		obj.put("chapters", paintsList);

		return obj.toString();
	}


	/**
	 * isLoadOnline forces a download even after a cached list loads. isBackgroundLoad suppresses
	 * failure events only. hasNewChapter adds a timestamp to the URL.
	 */
	public static class PaintListRequest {
		public boolean isLoadOnline;
		public boolean isBackgroundLoad;
		public boolean hasNewChapter;
		public String mBookId;
		public PaintListRequest(boolean isLoadOnline, boolean isBackgroundLoad, boolean hasNewChapter, String bookId) {
			super();
			this.isLoadOnline = isLoadOnline;
			this.isBackgroundLoad = isBackgroundLoad;
			this.hasNewChapter = hasNewChapter;
			this.mBookId = bookId;
		}
		
		/**
		 * hasNewChapter defaults to false.
		 */
		public PaintListRequest(boolean isLoadOnline, boolean isBackgroundLoad, String bookId) {
			this(isLoadOnline, isBackgroundLoad, false, bookId);
		}

	}

}
