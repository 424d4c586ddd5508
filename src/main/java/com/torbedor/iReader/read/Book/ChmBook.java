/*
 * Opens a CHM archive and serves its entries to a WebView through the shared local HTTP server.
 * The constructor starts the server with this book as provider. myRun reads the archive, builds
 * the chapter list from the HHC table of contents or from the archive's HTML list, and posts the
 * start position. writeStream answers each request, adding an auto-scroll script tag to HTML
 * pages. Positions, bookmarks and the current chapter are all keyed by the page path, which
 * getPosUrl takes relative to the server address or the cache directory. Any URL that still
 * contains :// after that is treated as outside the book.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Core.Class.PagePosition;
import com.torbedor.iReader.tools.LOG;

import chm.ChmEntry;
import chm.ChmReader;
import chm.ChmTocItem;
import chm.HhcParser;
import localserver.HttpResponseWriter;
import localserver.LocalServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChmBook extends ParserThreadBook {
	/**
	 * Last HTML entry sent by writeStream.
	 */
	ChmEntry lastEntry;
	/**
	 * True when the HHC table of contents was extracted to the idx path, so it can be parsed.
	 */
	boolean hhcEnumerated;
	String currentUrl;
	/**
	 * This script is served as ZHANGYUEscroll.js in any folder, where the relative tag below
	 * points from each page. initialize() scrolls the page by 1 pixel every
	 * 60 ms, and sc() stops that timer.
	 */
	private static String scrollScript = "var currentpos, timer; \r\n "
			+ "function initialize() {\r\n timer = setInterval(\"scrollwindow()\", 60); }\r\n  " +
			"function sc() {\r\n clearInterval(timer);\r\n }\r\n  " +
			"function scrollwindow() {\r\n  window.scrollBy(0, 1);\r\n   }\r\n";
	/**
	 * The relative src resolves inside the requesting page's folder, which is why writeStream
	 * matches any path ending in /ZHANGYUEscroll.js. The tag's byte length is added to each HTML
	 * entry's Content-Length.
	 */
	private static String scrollScriptTag = "<script src='ZHANGYUEscroll.js'></script>";

	public HhcParser mChapterParser = new HhcParser();
	public ChmReader mChm = new ChmReader();

	protected ChmBook(String file) {
		super(file);
		bookItem.mType = 3;
		// Started here so that requests from the WebView reach writeStream for this book.
		LocalServer.getInstance().start(this, 0);
	}

	@Override
	public int getDefaultBookType() {
		return 3;
	}

	@Override
	public void initReaderAndParser() throws IOException {
		String idx = PATH.getHHCFilePathName(bookItem.mFile);
		mChm.init(bookItem.mFile, PATH.getCacheDir());
		if (!mChm.isStop()) {
			if (!mChm.read(false)) {
				throw new IOException("Read Fail");
			}
		}

		if (bookItem.mCharset == null) {
			bookItem.mCharset = mChm.getCharset();
		}
		if (mChm.hasHHCFile()) {
			hhcEnumerated = mChm.enumerateHHCFile(idx);
		}
		if (mChm.hasHHCFile() && hhcEnumerated) {
			mChapterParser.parseULs(idx, mChm.getCharset());
		} else {
			mChm.getHtmlList(mChapterParser.getChapterList());
		}
	}

	@Override
	public void closeBook() {
		if (mChapterParser != null) {
			mChapterParser.stop();
		}
		if (mChm != null) {
			LOG.E("LOG", "CHM CLOSE");
			mChm.stop();
		}
		super.closeBook();
	}

	@Override
	public int myRun() {
		// Message 400 is sent before opening, 402 plus a return of -1 on failure, and 401 carrying
		// the start PagePosition on success.
		sendEmptyMessageId(400);
		try {
			initReaderAndParser();
		} catch (Exception e) {
			e.printStackTrace();
			sendEmptyMessageId(402);
			return -1;
		}

		// An empty saved position falls back to the archive's index page, and the path is turned
		// into a server URL by resolveUrl.
		currentUrl = getPageUrl(bookItem.mReadPosition);
		PagePosition pos = new PagePosition();
		pos.url = currentUrl;
		pos.xPos = bookItem.mReadOffsetX;
		pos.yPos = bookItem.mReadOffsetY;
		// State 3 is what isOpen reports as open.
		parseState = 3;

		Message ncmd = new Message();
		ncmd.what = 401;
		ncmd.obj = pos;
		sendMessage(ncmd);
		return 1;
	}
	
	@Override
	public synchronized boolean writeStream(OutputStream out, String url, int start, int end) throws IOException {
		
		url = Uri.decode(url);
		ChmEntry item = mChm.getEntry(url);

		if (url != null && url.endsWith("/ZHANGYUEscroll.js")) {
			byte[] scriptBytes = scrollScript.getBytes(mChm.getCharset());
			HttpResponseWriter.sendOkResponse(out, scriptBytes.length,
					"application/x-javascript");
			out.write(scriptBytes);
			out.flush();
		}

		else if (item == null) { // 文件不存在
			HttpResponseWriter.send404Response(out, url);
		}

		else {
			String mime = HttpResponseWriter.getContentType(url);
			if (mime.equals("text/html")) { // 如果是HTML文件，加入JS脚本代码
				byte[] scriptBytes = scrollScriptTag.getBytes(mChm.getCharset());
				// In an ASCII-compatible charset the tag is 41 bytes, so a 1000-byte page is
				// announced as 1041 bytes, with the tag written ahead of the page body.
				HttpResponseWriter.sendOkResponse(out, item.length + scriptBytes.length, mime); // for 1 script
				HttpResponseWriter.sendScrollJS(out, scriptBytes); // 加入JS代码
				mChm.writeObject(out, item);
				lastEntry = item;
			} else {
				HttpResponseWriter.sendOkResponse(out, item.length, mime);
				mChm.writeObject(out, item);
			}
		}

		return true;
	}

	@Override
	public boolean acceptRange() {
		return false;
	}

	@Override
	public void save(Object webView, float x, float y) {
		try {
			WebView webview = (WebView) webView;
			if (webview != null) {
				String url = webview.getOriginalUrl();
				url = getPosUrl(url);
				if (isAbsoluteUrl(url)) {
					bookItem.mReadTime = System.currentTimeMillis();
					// An ID of -1 means the book has no database row yet, so it is inserted
					// instead of updated.
					if (bookItem.mID == -1) {
						DBAdapter.getInstance().insertBook(bookItem);
						return;
					}
					DBAdapter.getInstance().updateBook(bookItem);
					// 按阅读时间排序时，把本书移到最前
					if (BookSHUtil.isTimeSort())
						DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
					return;
				}
				String title = webview.getTitle();
				if (title != null) {
					bookItem.mLastPageTitle = title;
				} else if (bookItem.mLastPageTitle == null) {
					bookItem.mLastPageTitle = url;
				}
				bookItem.mReadPosition = url;
				bookItem.mReadOffsetX = x;
				bookItem.mReadOffsetY = y;
				bookItem.mReadZoom = (int) (webview.getScale() * 100f);
				bookItem.setLastDate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.save(webView, x, y);
	}
	
	@Override
	public boolean addBookMark(Object webView, String summary) {
        WebView webview = (WebView)webView;
        if (webview == null)
            return false;
        // 获取Url
        String url = webview.getOriginalUrl();
        url = getPosUrl(url);
        if (isAbsoluteUrl(url))
            return false;
        // 添加BookMark
        BookMark bookMark = new BookMark();
        bookMark.mBookID = bookItem.mID;
        bookMark.mPositon = url;
        bookMark.mPercent = 0;
        bookMark.mSummary = summary;
        bookMark.mDate = System.currentTimeMillis();
        long bookIDNew = DBAdapter.getInstance().insertBookMark(bookMark);
        if (bookIDNew != -1)
            return true;
        return false;
    }
	
	/**
     * 删除BookMark
     */
    public boolean delbookMark(WebView webView) {
    	WebView webview = webView;
    	if (webview != null) {
            String url = webview.getOriginalUrl();
            url = getPosUrl(url);
            if (!isAbsoluteUrl(url)) {
                return DBAdapter.getInstance().deleteBookMark(bookItem.mID, url);
            } else
                return false;
        }
        return false;
    }

	@Override
	public boolean bookMarkIsExsit(Object webView) {
		WebView webview = (WebView) webView;
		if (webview != null) {
			String url = webview.getOriginalUrl();
			url = getPosUrl(url);
			if (!isAbsoluteUrl(url)) {
				BookMark bookMark = new BookMark();
				bookMark.mBookID = bookItem.mID;
				bookMark.mPositon = url;
				return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(
						bookMark.mBookID, bookMark.mPositon);
			}
		}
		return false;
	}
	
	@Override
	public Positon getPosition(String pos) {
		return null;
	}

	@Override
	public ArrayList<ChapterItem> getChapterList(boolean fromUI) {
		return mChapterParser.getChapterList();
	}

	@Override
	public ChapterItem getCurChapter(Object webView) {
		WebView webview = (WebView) webView;
		ChmTocItem item = null;
		boolean ok = false;
		if (webview != null) {
			String url = webview.getOriginalUrl();
			url = getPosUrl(url);
			if (!isAbsoluteUrl(url)) {
				ArrayList<ChapterItem> list = getChapterList(true);
				int count = list.size();

				for (int i = 0; i < count; i++) {
					ChmTocItem e = (ChmTocItem) list.get(i);
					if (url.equals(e.getPath()) || Uri.decode(url).equals(e.getPath())) {
						ok = true;
						item = (ChmTocItem) list.get(i);
					} else if (ok) {
						break;
					}
				}
			}
		}
		return item;
	}

	@Override
	public boolean canAddBookMark() {
		return true;
	}

	@Override
	public String getPageUrl(String url) {
		if (url == null || "".equals(url)) {
			url = mChm.getIndexHtml();
		}
		url = resolveUrl(url);
		return url;
	}

	@Override
	public String getPosUrl(String url) {
		if (url != null) {
			String site = LocalServer.getInstance().getHttpAddr();
			int pos = url.indexOf(mChm.getChmCacheDir());
			if (-1 != pos) {
				url = url.substring(pos + mChm.getChmCacheDirLen());
			} else {
				pos = url.indexOf(site);
				if (-1 != pos) {
					url = url.substring(pos + site.length() + 1);// 去掉开头的斜杠
				}
			}
		}
		return url;
	}

	public String getIndexHtml() {
		return mChm.getIndexHtml();
	}

	private String resolveUrl(String file_name) {
		// While the server runs, the path is prefixed with its address, adding a slash only when
		// the path lacks one: a/b.htm and /a/b.htm both become the address plus /a/b.htm.
		// Otherwise the reader's cache file path is used.
		LocalServer local = LocalServer.getInstance();
		if (file_name == null || "".equals(file_name)) {
			file_name = "";
		}
		if (local.isStarted()) {
			if (file_name.length() <= 0 || file_name.charAt(0) == '/') {
				file_name = local.getHttpAddr() + file_name;
			} else {
				file_name = local.getHttpAddr() + "/" + file_name;
			}
			return file_name;
		} else {
			return mChm.getFileCachePath(file_name);
		}
	}

	private boolean isAbsoluteUrl(String target) {
		// Null counts as absolute, so callers treat an unknown URL as outside the book.
		return (target == null || target.contains("://"));
	}

	@Override
	public boolean isOpen() {
		return parseState == 3;
	}

	@Override
	public void clearBookHighlight() {
	}

	@Override
	public long createBookHighlight(String path, int chapIndex) {
		return 0;
	}

	@Override
	public void deleteBookHighlight(LocalIdeaBean item) {
	}

	@Override
	public void deleteBookHighlightOverlap() {
	}

	@Override
	public void editBookHighlightRemark(LocalIdeaBean item, String remark) {
	}

	@Override
	public void editBookHighlightColor(BookHighLight item, int color) {
	}

	@Override
	public int getPictureCreaterType() {
		return 0;
	}

	@Override
	public boolean isZYEpub() {
		return false;
	}
}
