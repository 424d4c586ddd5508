/*
 * Static helpers for the comic reader. They launch the reader, chapter-list, chapter-download and
 * fee screens through Intents or the router. They parse a chapter header JSON into a
 * CartoonPaintHead whose pages are renumbered, with tall scroll images cut into 1000-pixel slices,
 * and parse a chapter-list JSON into ParserPaints. They also record comics in the bookshelf
 * database, storing the read position as a marker-wrapped "chapter-page" string that getReadPaint
 * later reads back. The insert variants look the comic up by numeric id first and only create a
 * record when none exists (or when syncing), setting CartoonHelper's first-open flag to match.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPage;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.download.CartoonPaintDownloader;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonUtil {
    /**
     * 点击付费的时候的状态
     */
    public static final int CODE_OPEN_BOOK_FINAL = -100009;
    public static final int CARTOON_LOAD_FORWARD_COUNT = 1;
    public static final int CARTOON_LOAD_BACKWARD_COUNT = 3;
    /**
     * 漫画中DRM日期为负数
     */
    public static final int CARTOON_DRM_TIME_STAMP_ERROR = 0x1100;
    /**
     * 漫画在DB中的类型
     */
    public static final int CARTOON_DB_TYPE = 0x1111;
    public static final String JSON_KEY_CID = "bookId";
    public static final String JSON_KEY_CNAME = "bookName";
    public static final String JSON_KEY_CHAPID = "chapID";
    public static final String JSON_KEY_CHAPNAME = "chapName";
    public static final String JSON_KEY_EPUBURL = "epubURL";
    public static final String JSON_KEY_READTYPE = "readType";
    public static final String JSON_KEY_OPENTYPE = "openType";
    public static final String JSON_KEY_BOOKID = "bookID";
    public static final String JSON_KEY_BOOKNAME = "bookName";
    public static final String JSON_KEY_PAGELIST = "pageList";
    public static final String JSON_KEY_PAGEINDEX = "index";
    public static final String JSON_KEY_PAGETYPE = "type";
    public static final String JSON_KEY_PAGEWIDTH = "width";
    public static final String JSON_KEY_PAGEHEIGHT = "height";
    public static final String JSON_KEY_SIZE = "size";
    public static final String JSON_KEY_CHAPTERS = "chapters";
    public static final String JSON_KEY_ATTR = "attr";
    public static final String JSON_KEY_AUTHOR = "author";
    public static final String JSON_KEY_CS = "cs";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_FREECP = "freecp";
    public static final String JSON_KEY_PAGEURL = "url";
    public static final String JSON_KEY_TIMPSTAMP = "timestamp";
    public static final String JSON_KEY_PAGESIZE = "size";
    public static final String JSON_KEY_TOTOALCP = "totalcp";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_NAME = "chapterName";
    public static final String JSON_KEY_PAGECOUNT = "pageCount";
	public static final String LOCAL_BOOK_ID = "bookId";
	public static final String LOCAL_READ_TYPE = "readType";
	public static final String CARTOON_ERROR_MSG_FILE = "File is No exsit";
	public static final String CARTOON_ERROR_MSG_PARSER = "File is Parser Error";
	public static final String CARTOON_ERROR_MSG_CARTOONID = "cartoonId is null";
	public static final String LOCAL_INIT_OPEN_TYPE = "initialOpenType";
	public static final String LOCAL_CUSTOM_OPEN_TYPE = "customOpenType";
	public static final int CARTOON_DOWNLOAD_SELECTED = 0;
	public static final int CARTOON_DOWNLOAD_ING = 1;
    public static final int CARTOON_PAGE_MAX_QUEUE_SIZE = 8;
    /**
     * 库中同时Load的Page的数量。也就是并发度。
     */
    public static final int MAX_DOWNLOAD_SIZE = 1;
    /**
     * 磁盘默认优化size为2000条
     */
    public static final int CARTOON_PAGE_DISK_CACHE_COUNT = 2000;
	/**
	 * Read position layout written by convertReadPostion and parsed by getReadPaint: start marker,
	 * chapter id, separator, page, end marker, then a JSON tail; chapter 3 page 7 becomes
	 * "$##3-7##$" followed by the JSON.
	 */
	private static final String startMarker = "$##";
    private static final String endMarker = "##$";
    private static final String separator = "-";

	/**
	 * The Intent is started from the application context, so act is only used to apply the
	 * slide-in transition after the launch.
	 */
	public final static void onStartFee(Activity act, String url) {

		Intent intent = new Intent();
		intent.setClass(APP.getAppContext(), ActivityReFee.class);
		intent.putExtra("url", url);
		APP.startActivity(intent);
		Util.overridePendingTransition(act, R.anim.slide_in_bottom_500, 0);
	}
	/**
	 * Opens the header's chapter at page 1 with no new task and no request code; a non-numeric
	 * mBookId makes Integer.parseInt throw, and a null result or head only shows the error toast.
	 */
	public final static void openCartoon(CartoonHeadResult result) {
		if (result != null && result.mHead != null) {
			openCartoon(Integer.parseInt(result.mHead.mBookId), result.mHead.mChapID, 1, false, 0);
		}
		else {
			APP.showToast(R.string.book_open_error);
		}
	}
	public final static void openCartoon(int cartoonId, int paintId, int pageID) {
		openCartoon(cartoonId, paintId, pageID, false);
	}
	public final static void openCartoon(int cartoonId, int paintId, int pageID, boolean NewTask) {
		openCartoon(cartoonId, paintId, pageID, NewTask, 0);
	}
	public final static void openCartoon(int cartoonId, int paintId, int pageID, int requestID) {
		openCartoon(cartoonId, paintId, pageID, false, requestID);
	}
	/**
	 * paintId below 1 is clamped before the zero check, so it can never fail that check; only
	 * cartoonId 0 or pageID 0 end in the error toast and message 920045, while a negative pageID
	 * passes and is clamped to 1 afterwards (pageID -2 opens page 1, pageID 0 fails).
	 */
	public final static void openCartoon(int cartoonId, int paintId, int pageID, boolean NewTask, int requestID) {
		if (paintId < 1)paintId = 1;
		if (cartoonId == 0 || paintId == 0 || pageID == 0) {
			APP.showToast(R.string.book_open_error);
			APP.sendEmptyMessage(920045);
			return;
		}
		if (pageID < 1) {
			pageID = 1;
		}
        Intent intent = new Intent();
        intent.setClass(APP.getAppContext(), ActivityCartoon.class);
        intent.putExtra("cartoonId", String.valueOf(cartoonId));
        intent.putExtra("paintId", paintId);
        intent.putExtra("pageId", pageID);
        // SINGLE_TOP is added only when not asked for a new task, while CLEAR_TOP is always added;
        // a requestID of 0 means a plain start with no result expected.
        if (!NewTask) {
        	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (requestID == 0)APP.startActivity(intent);
		else APP.startActivityForResult(intent, requestID);
	}
	public static final boolean isLoadingPage(CartoonPage page) {
		// A null page or one whose index is Integer.MIN_VALUE or MAX_VALUE counts as still
		// loading; these extreme indices act as placeholders because parseHeader numbers real
		// pages from 1 upward.
		return page == null || page.mIndex == Integer.MIN_VALUE || page.mIndex == Integer.MAX_VALUE;
	}
	public static final boolean isSendMessage(int msg) {
		// True only for message codes 9 and 11.
		return 11 == msg || msg == 9;
	}
	/**
	 * Returns null for an empty string or on any JSONException; bookID, bookName, chapID,
	 * chapName, pageList and each page's index, type, url, width and height are required, while
	 * epubURL, readType, openType and size fall back to defaults. Any failure discards the partly
	 * filled head.
	 */
	public static final CartoonPaintHead parseHeader(String result) {
		if (StringUtil.isEmpty(result)){
			return null;
		}
		CartoonPaintHead head = null;
		try {
			JSONObject jobj = new JSONObject(result);
			head = new CartoonPaintHead();
			head.mBookId = jobj.getString(JSON_KEY_BOOKID);
			head.mBookName = jobj.getString(JSON_KEY_BOOKNAME);
			head.mChapID = jobj.getInt(JSON_KEY_CHAPID);
			head.mChapName = jobj.getString(JSON_KEY_CHAPNAME);
			head.mEpubURL = jobj.optString(JSON_KEY_EPUBURL);
			head.mReadType = jobj.optInt(JSON_KEY_READTYPE);
			head.mOpenType = jobj.optInt(JSON_KEY_OPENTYPE);

			JSONArray pageArray = jobj.getJSONArray(JSON_KEY_PAGELIST);
			if (pageArray != null && pageArray.length() > 0) {
				List<CartoonPage> pages = new ArrayList<CartoonPage>();
				// Running count of pages emitted so far, so page indices are renumbered 1, 2, 3…
				// across the chapter whatever the server sent; mChapterPageIndex keeps the
				// server's index.
				int pagePostion = 0;
				for (int i = 0, j = pageArray.length(); i < j; i++) {
					CartoonPage page = new CartoonPage(head);
					JSONObject pageObj = pageArray.getJSONObject(i);
					page.mIndex = pageObj.getInt(JSON_KEY_PAGEINDEX);
					page.mType = pageObj.getString(JSON_KEY_PAGETYPE);
					page.mUrl = pageObj.getString(JSON_KEY_PAGEURL);
					page.mWidth = pageObj.getInt(JSON_KEY_PAGEWIDTH);
					page.mHeigh = pageObj.getInt(JSON_KEY_PAGEHEIGHT);
					page.mSize = pageObj.optInt(JSON_KEY_SIZE);
					page.mChapter = head;
					page.mChapterPageIndex = page.mIndex;
					page.mTop = 0;
					page.mButtom = page.mHeigh;
					// A single scroll page switches the whole chapter head to line reading, but
					// every following page is still checked and handled on its own.
					boolean isScrollerPage = page.hasCartoonLine();
					if (isScrollerPage) {
						head.changeReaderTypeToLine();
					}
					// Only the slices are added, never the source page itself; they share its url,
					// type, width and size. Height 2500 gives pageSize 2 and lastHei 500, so three
					// slices with tops 0, 1000, 2000 and bottoms 1000, 2000, 2500. Height 2000
					// gives exactly two slices, 600 gives one slice of 600, and 0 gives none, so
					// that page disappears.
					if (isScrollerPage) {
						// 长条图按1000像素高切成多页
						int lastHei = page.mHeigh % 1000;
						int pageSize = page.mHeigh / 1000;
						int m = 0;
						for (; m < pageSize; m++) {
							CartoonPage pageTmp = new CartoonPage(head);
							pageTmp.mType = page.mType;
							pageTmp.mWidth = page.mWidth;
							pageTmp.mUrl = page.mUrl;
							pageTmp.mChapterPageIndex = page.mIndex;
							pageTmp.mHeigh = 1000;
							// Slice indices continue from pagePostion, so a scroll page following
							// two plain pages starts at index 3.
							pageTmp.mIndex = pagePostion + m + 1;
							pageTmp.mTop = m * 1000;
							pageTmp.mButtom = pageTmp.mTop + 1000;
							pageTmp.mSize = page.mSize;
							pageTmp.mChapter = head;
							pages.add(pageTmp);
						}

						if (lastHei != 0) {
							CartoonPage pageTmp = new CartoonPage(head);
							pageTmp.mType = page.mType;
							pageTmp.mWidth = page.mWidth;
							pageTmp.mUrl = page.mUrl;
							pageTmp.mChapterPageIndex = page.mIndex;
							// After the loop m equals pageSize, so the remainder slice takes the
							// next index and starts right below the last full slice.
							pageTmp.mIndex = pagePostion + m + 1;
							pageTmp.mHeigh = lastHei;
							pageTmp.mTop = m * 1000;
							pageTmp.mButtom = pageTmp.mTop + lastHei;
							pageTmp.mSize = page.mSize;
							pageTmp.mChapter = head;
							pages.add(pageTmp);
							pagePostion ++;
						}
						// Together with the increment above, the position moves past every slice
						// emitted, full ones plus the remainder.
						pagePostion += pageSize;
					}
					else {
						// A plain page keeps its full height (mTop 0, mButtom = height) and only
						// its index is replaced by the running position.
						pagePostion += 1;
						page.mIndex = pagePostion;
						pages.add(page);
					}
				}

				// mPages is set only when at least one page came out, so an empty pageList, or
				// only zero-height scroll pages, leaves the head's own default in place.
				if (pages.size() > 0) {
					head.mPages = pages;
				}
			}
		}
		catch (JSONException e) {
			head = null;
			LOG.E("CartoonLoader", "parseHeader()---json parse exception");
		}
		return head;
	}
	public static final void showLoading(String key) {
		// The key goes in as the dialog parameter and comes back in onCancel, where it selects
		// which fee request FeeManager cancels.
		APP.showProgressDialog(APP.getString(R.string.opening_tip),new APP.ProgressDialogListener() {
			@Override
			public void onCancel(Object param) {
	            String key = (String) param;
				FeeManager.getInstance().cancelFee(key);
			}
		} , key);
	}
	public static final void showDownLoading(String key) {
		// Same pattern as showLoading, but cancelling the dialog cancels the header download
		// registered under key in CartoonHeadManager.
		APP.showProgressDialog(APP.getString(R.string.opening_tip),new APP.ProgressDialogListener() {
			@Override
			public void onCancel(Object param) {
	            String key = (String) param;
	            CartoonHeadManager.getInstance().cancel(key);
			}
		} , key);
	}

	/**
	 * Converts bytes to megabytes with two decimals, switching to gigabytes only above 1024 MB.
	 * 1,572,864 bytes gives "1.50MB", exactly 1024 MB stays "1024.00MB", and 2048 MB gives
	 * "2.00GB". DecimalFormat follows the default locale, so the decimal mark may differ.
	 */
	public static String convertDownSize(long fileS) {
		
		float down_size = fileS / 1024F / 1024F;

		String downLoadFileSize;
		DecimalFormat df = new DecimalFormat("0.00");
		if (down_size > 1024) {
			down_size /= 1024F;
			downLoadFileSize = df.format(down_size) + "GB";
		} else {
			downLoadFileSize = df.format(down_size) + "MB";
		}
		return downLoadFileSize;
	}
	public static int getNumColumns(Context ctx) {
		// Screen width minus a 15dp margin, divided by 115dp per column with integer division and
		// floored at 3. For example, 1035 px left after the margin with 345 px per column gives 3.
		int width = DeviceInfor.DisplayWidth() - Util.dipToPixel2(ctx, (20 - 5));	
		int linecount = width / Util.dipToPixel2(ctx, 120 - 5);
		if (linecount < 3) {
			linecount = 3;
		}
		return linecount;
	}
	public static String getNetworkType() {
		// The "2G" default also covers any network code not in the switch.
		String nettype = "2G";
		int netTypeint = DeviceInfor.parserNetType();
//		-1 不可用，1 wifi，2 2G，3 3G,4 4G
		switch (netTypeint) {
		case -1:
			nettype = APP.getString(R.string.cartoon_net_invalid);
			break;
		case 1:
			nettype = "WIFI";
			break;
		case 2:
			nettype = "2G";
			break;
		case 3:
			nettype = "3G";
			break;
		case 4:
			nettype = "4G";
			break;

		default:
			break;
		}
		return nettype;
	}
	public static String getCacheKey(String bookId, int pageId) {
		// Joins book and page with an underscore: ("12", 4) gives "12_4".
		return bookId + "_" + pageId;
	}
	public static String getCoreKey(String bookId, int paintId, boolean isNight) {
		
		// Includes the night flag as text, e.g. "Core_12_3_true", so day and night renderings of
		// one chapter get separate keys.
		return "Core_" + bookId + "_" + paintId + "_" + isNight;
	}
	public static String getPageCacheKey(String bookId, int paintId, int pageId) {
		return "PageCache_" + bookId + "_" + paintId + "_" + pageId;
	}
	private static BitmapFactory.Options decodeOptions;
	/**
	 * Created lazily and shared by every caller with no locking; the same Options object is
	 * returned each time, so any change a caller makes to it affects all later decodes.
	 */
	public static BitmapFactory.Options getDecodeOptions() {
		if (decodeOptions == null) {
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		return decodeOptions;
	}
	/**
	 * Writes each pixel's ARGB int as four bytes from low to high (blue, green, red, alpha) in
	 * row-major order at (j * w + i) * 4; pixel i = 2, j = 1 in a 10-wide bitmap lands at byte 48.
	 */
	public static byte[] getBGRA(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		byte bs[] = new byte[w * h * 4];
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++) {
				int x = bitmap.getPixel(i, j);
				int index = (j * w + i)* 4;
				bs[index++] = (byte) (x & 255);
				bs[index++] = (byte) (x >> 8 & 255);
				bs[index++] = (byte) (x >> 16 & 255);
				bs[index++] = (byte) (x >> 24 & 255);
			}

		return bs;
	}
	/**
	 * Returns -1 for a null item. It marks the record as a comic by putting CARTOON_DB_TYPE into
	 * mDownTotalSize, which is exactly what isDBCartoon tests, and sets type 5. When syncing it
	 * uses insertUpdateBook keyed by mBookID; otherwise it does a plain insert.
	 */
	public final static long inserCartoon2DB(BookItem item, boolean isSyn) {
		if (item == null) {
			return -1;
		}
		item.mDownTotalSize = CartoonUtil.CARTOON_DB_TYPE;
		item.mType = 5;
		if (isSyn) {
			return DBAdapter.getInstance().insertUpdateBook(item, item.mBookID);
		}
		else {
			return DBAdapter.getInstance().insertBook(item);//不同步不需要insertUpdateBook
		}
	}
	public static final boolean isDBCartoon(BookItem item) {
		return item != null && item.mDownTotalSize == CARTOON_DB_TYPE;
	}
	public static final boolean isDBCartoon(int OnlineType) {
		return OnlineType == CARTOON_DB_TYPE;
	}
	public final static void convertReadPostion(BookItem item, int paintId, int page) {
		// Overwrites any previous mReadPosition with the marker format described at startMarker,
		// plus a fixed JSON tail.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(startMarker);
		strBuilder.append(paintId);
		strBuilder.append(separator);
		strBuilder.append(page);
		strBuilder.append(endMarker);
		strBuilder.append("{\"modelIndexSupport\":0}");
		item.mReadPosition = strBuilder.toString();
	}
	/**
	 * Falls back to {1, 1}. Any exception (null input, missing markers, non-numeric parts) is only
	 * logged, and a value already parsed before the failure is kept. "$##3-7##$…" gives start 3,
	 * end 6, the text "3-7", and the result {3, 7}.
	 */
	public final static int[] getReadPaint(String readPostion){
		int value[] = {1, 1};
		int startIndex;
		int endIndex;
		try {
			startIndex = readPostion.indexOf(startMarker);
			startIndex += startMarker.length();
			endIndex = readPostion.indexOf(endMarker);
			String openPostion = readPostion.substring(startIndex, endIndex);
			String openPostions[] = openPostion.split(separator);
			value[0] = Integer.parseInt(openPostions[0]);
			value[1] = Integer.parseInt(openPostions[1]);
		} catch (Exception e) {
			Log.i("Book_Cartoon", "convertOpenPosition(): convert error");
		}
		return value;
	}
	public static final BookItem insert(String bookid, int paintId, int pageindex) {
		// No name, source 0, no sync and no cloud path.
		return insert(bookid, paintId, pageindex, null);
	}
	public static final BookItem insert(String bookid, int paintId, int pageindex, String bookName) {
		return insert(bookid, paintId, pageindex, bookName, 0 ,false, null);
	}
	/**
	 * Returns null for an empty id and throws on a non-numeric one. An existing record is returned
	 * unchanged unless syncing, in which case a fresh item is always built and written. Syncing
	 * sends message 122 with the file and the cloud path. Without syncing, the book moves to the
	 * front of the shelf and its cover is fetched if absent.
	 */
	public static final BookItem insert(String bookid, int paintId, int pageindex, String bookName, int booksrc,
			boolean isSyn, String bookPath) {
		if (StringUtil.isEmptyNull(bookid))return null;
		BookItem bookItem = null;
		bookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookid));
		
		if(bookItem == null || isSyn) {
			bookItem = new BookItem(PATH.getPaintPath(bookid, String.valueOf(paintId)));
			// The name is set only when one is given, so an empty name leaves the item's default.
			if (!StringUtil.isEmpty(bookName)) {
				bookItem.mName = bookName;
			}
			bookItem.mBookID = Integer.parseInt(bookid);
			bookItem.mReadTime = System.currentTimeMillis();
			bookItem.mLastUpdateDate = System.currentTimeMillis();
			bookItem.mBookSrc = booksrc;
			convertReadPostion(bookItem, paintId, pageindex);
			bookItem.mID = inserCartoon2DB(bookItem, isSyn);
			if (isSyn) {
				Bundle bundle = new Bundle();
				bundle.putString("cloudBookPathTmp", bookPath);
				APP.sendMessage(122, bookItem.mFile, bundle);
			}
			else {
			    DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
				String cartoonURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookid);
				// The cover is requested only when called on the main thread; calls from other
				// threads create the record without starting a cover download.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					String path = PATH.getCoverPathName(PATH.getPaintPath(bookid, String.valueOf(paintId)));
					if(!FILE.isExist(path)){
						VolleyLoader.getInstance().get(cartoonURL, path, null);
					}
				}
			}
			CartoonHelper.setFristOpenBook(true);
		}
		else {
			CartoonHelper.setFristOpenBook(false);
		}
		return bookItem;
	}
	/**
	 * Unlike the variants above, it has no empty-id check, so a null or empty id makes parseInt
	 * throw. It always writes name and author, even when null, never syncs and never fetches a
	 * cover.
	 */
	public static final  BookItem insert(String bookid, int paintId, int pageindex, String bookName, String author, int booksrc) {
		BookItem bookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookid));

		if (bookItem == null) {
			bookItem = new BookItem(PATH.getPaintPath(bookid, String.valueOf(paintId)));
			bookItem.mBookID = Integer.parseInt(bookid);
			bookItem.mReadTime = System.currentTimeMillis();
			bookItem.mLastUpdateDate = System.currentTimeMillis();
			bookItem.mName = bookName;
			bookItem.mAuthor = author;
			bookItem.mBookSrc = booksrc;
			convertReadPostion(bookItem, paintId, pageindex);
			bookItem.mID = inserCartoon2DB(bookItem, false);
			DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
			CartoonHelper.setFristOpenBook(true);
		}
		else {
			CartoonHelper.setFristOpenBook(false);
		}
		return bookItem;
	}
	/**
	 * For an existing record only the name and timestamps change through updateBook; the stored
	 * read position stays as it was and is not replaced by paintId or pageindex.
	 */
	public static final BookItem updateOrInsert(String bookid, int paintId, int pageindex, String bookName) {
		BookItem bookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookid));
		if(bookItem == null) {
			bookItem = new BookItem(PATH.getPaintPath(bookid, String.valueOf(paintId)));
			bookItem.mBookID = Integer.parseInt(bookid);
			bookItem.mReadTime = System.currentTimeMillis();
			bookItem.mLastUpdateDate = System.currentTimeMillis();
			convertReadPostion(bookItem, paintId, pageindex);
			bookItem.mName = bookName;
			bookItem.mID = inserCartoon2DB(bookItem, false);
			DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
			CartoonHelper.setFristOpenBook(true);
		} else {
			CartoonHelper.setFristOpenBook(false);
			bookItem.mName = bookName;
			updateBook(bookItem);
		}

		return bookItem;
	}
	public static final BookItem getBookItem(String cartoonId){
		// An empty id gives null without touching the database; a non-numeric id throws.
		return TextUtils.isEmpty(cartoonId) ? null : DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
	}

	/**
	 * Does nothing when the comic is already on the shelf, leaving the file at bookPath. Otherwise
	 * it moves the file to the standard chapter path (unless it is already there) and then inserts
	 * the record without syncing.
	 */
	public static final void exportBook(String bookPath, String bookid, int mPaintId, int mPageId, int booksrc) {
		BookItem bookItem = getBookItem(bookid);
		if (bookItem == null) {
			String path = PATH.getPaintPath(bookid, String.valueOf(mPaintId));
			if (!path.equals(bookPath)) {
				FILE.rename(bookPath, path);
			}
			insert(bookid, mPaintId, mPageId, null, booksrc, false, null);
		}
	}
	public static final void updateBook(BookItem book) {
		if (book != null) {
			String BookName = book.mName;
			// A missing name is indexed as "" so the pinyin helpers get a string. Both timestamps
			// are refreshed, and the book moves to the front only while the shelf sorts by time.
			if (TextUtils.isEmpty(BookName)) {
				BookName = "";
			}
			book.mPinYin = core.getPinYinStr(BookName);
			book.mPinYinAll = SearchLocalBookUtil.getPinYin(BookName);
			book.mReadTime = System.currentTimeMillis();
			book.mLastUpdateDate = System.currentTimeMillis();
			DBAdapter.getInstance().updateBook(book);
			if (BookSHUtil.isTimeSort()) {
				DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
			}
		}
	}
	public final static boolean openEpubCartoon(String path) {
		// Only reports whether the file is a comic epub; nothing is opened here.
		return isEpubCartoon(path);
	}
	public static boolean isEpubCartoon(String path) {
		Book_Property property = LayoutCore.getFileBookProperty(path);
		// A file the layout core cannot read gives no property and counts as not a comic.
		if (property == null) {
			return false;
		}
		return property.isZYCartoon();
	}
	public static final String getSharePath(String readPosition) {
		// readPosition is appended straight into the file name under the cache directory.
		return PATH.getCacheDir() + "Share_Cartoon_Pic" + readPosition;
	}
	public final static void openCartoonChapterDownload(String bookid, String coverPath, int count) {
		// Skipped when Util.inQuickClick(1500) reports a repeat tap. Otherwise the router opens
		// the selections page with request type 28 and a total count of -1, receiving the page
		// name and the bundle, and adds it to the back stack.
		if (!Util.inQuickClick(1500)) {
			Bundle bundle = null;
            SelectionsFragment chapter = new SelectionsFragment();
            bundle = new Bundle();
            bundle.putString("id", bookid);
            bundle.putInt("reqType", 28);
            bundle.putInt("totalCount", -1);
            chapter.setArguments(bundle);
            String pageName = UrlRouter.makePageUrl("SelectionsFragment");
            boolean addToBackStack = true;
            UrlRouter.startActivityOrFragmentForResult(true, APP.getCurrActivity(), pageName, bundle, -1, addToBackStack);		
		}
	}
	public static final void openCartoonChapters(String cartoonId, int readingChapterId, String bookName) {
		// Launches from the application context with the comic id, its name and the chapter being
		// read.
		Intent intent = new Intent(APP.getAppContext(), ActivityCartoonChapters.class);
		intent.putExtra("cartoonId", cartoonId);
		intent.putExtra("bookName", bookName);
		intent.putExtra("readingChapterId", readingChapterId);
		APP.startActivity(intent);
	}
	public static final boolean isResCartoon(int type) {
		// True only for type 2.
		return 2 == type;
	}
	/**
	 * A missing file gives "" rather than an exception. The file is read in 4 KB chunks until read
	 * returns -1 and decoded as UTF-8 in one go, and both streams are closed in finally even when
	 * reading fails.
	 */
	public final static String read(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		ByteArrayOutputStream bos = null;
		BufferedInputStream bis = null;
		try {
			bos = new ByteArrayOutputStream();
			bis = new BufferedInputStream(new FileInputStream(file));
			byte buffer[] = new byte[1024*4];
			
			final int size = buffer.length;
			int read = 0;
			while ((read = bis.read(buffer, 0, size)) > 0) {
				bos.write(buffer, 0, read);
			}
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			FILE.close(bis);
			FILE.close(bos);
		}
	}
	/**
	 * 处理漫画列表
	 * @throws JSONException 
	 */
	public final static ParserPaints onParserList(String result) throws JSONException {
		ParserPaints property = null;
			JSONObject jobj = new JSONObject(result);
			JSONObject attrObj = jobj.getJSONObject("attr");
			JSONArray freeArrey = jobj.optJSONArray(JSON_KEY_FREECP);

			String cartoonId = attrObj.getString(JSON_KEY_CID);
			String cartoonName = attrObj.getString(JSON_KEY_BOOKNAME);
			int cartoonTotals = attrObj.getInt(JSON_KEY_TOTOALCP);
			String cartoonAuthor = attrObj.getString(JSON_KEY_AUTHOR);
			String cartoonCs = attrObj.getString(JSON_KEY_CS);
			int cartoonV = attrObj.getInt(JSON_KEY_VERSION);
			long timestamp = attrObj.optLong(JSON_KEY_TIMPSTAMP);
			property = new ParserPaints();
			property.mVersion = cartoonV;

			property.mCartoonId = cartoonId;
			property.mCartoonAuthor = cartoonAuthor;
			property.mCartoonName = cartoonName;
			property.mCartoonTotalPaint = cartoonTotals;
			property.mCartoonStatus = cartoonCs;
			property.timeStamp = timestamp;

			int size = freeArrey == null ? 0 : freeArrey.length();
			List<Integer> freeList = new ArrayList<Integer>(size);
			for (int i = 0; i < size; i++) {
				freeList.add(freeArrey.getInt(i));
			}
			JSONArray mainArray = jobj.optJSONArray(CartoonUtil.JSON_KEY_CHAPTERS);
			size = mainArray == null ? 0 : mainArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject itemObj = mainArray.getJSONObject(i);
				int id = itemObj.getInt(JSON_KEY_ID);
				String name = itemObj.getString(JSON_KEY_NAME);
				int cSize = itemObj.optInt(JSON_KEY_SIZE);
				CartoonPaint paint = new CartoonPaint(cartoonId, id, name, cSize);
				paint.isFree = freeList.contains(id);
				property.add(paint);
			}
		return property;
	}
	public final static int getMaxChapId(String cartoonid) {
		// Reads the locally saved chapter list and returns ParserPaints.getSize() of it. A missing
		// file reads as "", which JSONObject rejects, so that case, like any IO or JSON error,
		// returns 0.
		String onlinePath = PATH.getPaintListPath(cartoonid);
		String result;
		try {
			result = read(onlinePath);
			ParserPaints paints = onParserList(result);
			return paints.getSize();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Sorts by chapter id ascending in place. Lists with fewer than two entries are left
	 * untouched, and the comparator never reports equal ids as equal.
	 */
	public final static void sortPaintTasker(ArrayList<CartoonPaintDownloader> taskers) {
		if (taskers != null && taskers.size() >= 2) {
			Collections.sort(taskers, new Comparator<CartoonPaintDownloader>() {
				@Override
				public int compare(CartoonPaintDownloader lhs, CartoonPaintDownloader rhs) {
					return lhs.mPaintId < rhs.mPaintId ? -1 : 1;
				}
			});
		}
	}
}
