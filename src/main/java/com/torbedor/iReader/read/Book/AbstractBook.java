/*
 * Base class for one opened book that ties a library book record to a layout engine. The
 * constructor loads or creates the book's database row and reads its saved reading position.
 * createBookByPath picks the concrete subclass by file extension. Once setCore has supplied the
 * LayoutCore, openBook opens the file on a background thread. Most navigation and query methods
 * then delegate to that core. The static delete helpers remove a book's database rows and its
 * files on disk.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.threadpool.ThreadPool;
import localserver.ResponseStream;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBook {
	/**
	 * Result codes for opening a book; the code also stores one of them in openFailReason.
	 */
	public static final int OPEN_BOOK_SUCCESS = 0;
	public static final int OPEN_BOOK_FAIL_DRM_BY_NET_INVALID = 6;
	public static final int OPEN_BOOK_FAIL_DRM_BY_NO_TIMESTAMP = 7;
	public static final int OPEN_BOOK_FAIL_DRM_BY_INVALID = 8;
	public static final int OPEN_BOOK_FAIL_DRM_BY_DRM_TIMEOUT = 20704;
	public static final int OPEN_BOOK_FAIL_DRM_AUTH_FAIL = 20706; //授权失败
	public static final int OPEN_BOOK_FAIL_DRM_BY_USR_INVALID = 20707; //用户状态无效
	public static final int OPEN_BOOK_FAIL_DRM_BY_NEED_FEE = 20708; //购买后查看
	public static final int OPEN_BOOK_FAIL_CANCEL = 2;
	public static final int OPEN_BOOK_FAIL_UNKNOW = 1;
	public static final int OPEN_BOOK_POSITON_FAIL = 9;//打开定位错误
	public static final int OPEN_BOOKPARSER_ERROR_INVALID_SERVER_TIME = 406;
	public static final int OPEN_BOOKPARSER_ERROR_INVALID_TOKEN = 405;
	public static final int OPEN_BOOK_STATUS_OK = 0;
	public static final int OPEN_BOOK_FAIL_NOTSUPPORT = 4;
	public static final int OPEN_BOOK_FAIL_BLACKLIST = 3;	
	public static final int OPEN_BOOK_FAIL_NET_ERROR = 10;

	public static final int OPEN_BOOKPARSER_ERROR_INVALID_DATA = 408;
	public static final int OPEN_BOOKPARSER_ERROR_TOKEN_EXPIRE = 407; // token is expire
	public static final int OPEN_BOOK_FAIL_INVALID_FILE = 5;	
	
	/**
	 * Load-state values for subclasses; nothing in this class reads them.
	 */
	protected static final int STATE_NONE = 0;
	protected static final int STATE_LOADING = 1;
	protected static final int STATE_OPENED = 2;
	protected static final int STATE_FAILED = 3;
	/**
	 * Starts as the unknown-failure code, so getOpenFailReason reports it unless a subclass
	 * records a more specific cause.
	 */
	protected int openFailReason = OPEN_BOOK_FAIL_UNKNOW;
	
	/**
	 * 库引擎章节集合
	 */
	protected List<ChapterItem> chapterList;
	
	protected boolean firstOpen;
	
    /**
     * 书籍打开当前位置
     */
	protected String openBookPosition;
	/**
	 * 最后寻址位置。
	 */
	protected String lastGotoPosition;

	/**
	 * Engine that does all layout and navigation; it stays null until setCore is called, and most
	 * navigation methods below call it without a null check.
	 */
	protected LayoutCore core;
	
	protected Book_Property bookProperty;
	
	/**
	 * Held weakly, so this book does not keep the IdeaManager alive.
	 */
	protected WeakReference<IdeaManager> ideaManager;

	protected ResponseStream mediaStream;
	
	protected BookItem bookItem;
	
	protected boolean fineBook;
	
	protected boolean openByOnlineRead;//是否在线阅读打开
	
	/**
	 * Looks the book up by full path; if no row exists, this is a first open and a new row is
	 * inserted, with mID taken from the insert result.
	 */
	protected AbstractBook(String fullName) {
		bookItem = DBAdapter.getInstance().queryBook(fullName);
		int initBookType = FileItem.getInitBookType(fullName);
		if (bookItem == null){
			firstOpen = true;
			bookItem = new BookItem(fullName);		
			bookItem.mType = getDefaultBookType();
			// Source 4 marks the book as local, per the BookItem field comment.
			bookItem.mBookSrc = 4;
			bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
			bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);	
			
			// For init types 10 and 9, the engine's book id is read from the file's own
			// properties, but only when the row is newly created.
			if (initBookType == 10 || initBookType == 9 ){
				Book_Property bp = LayoutCore.getFileBookProperty(fullName);
				if (bp != null){
					bookItem.mBookID = bp.getBookId(); 
				}
			}
		}
		
		// Runs on every open, not only the first, so the resource id, name and type and the
		// fine-book flag are refreshed from the file each time.
		if ((initBookType == 24) || (initBookType == 5)) {
			Book_Property bp = LayoutCore.getFileBookProperty(fullName);
			if (bp != null) {				
				bookItem.mResourceId = bp.getBookMagazineId(); 
				bookItem.mResourceName = bp.getBookMagazineName();
				bookItem.mResourceType = bp.getZYBookType();
				fineBook = bp.isFineBookNotFromEbk;
				
				if (core != null)
					core.setFineBook(bp.isFineBookNotFromEbk);
			}
		}

		// Reading resumes at the position saved in the database row; the value is null for a
		// freshly created item.
		openBookPosition = bookItem.mReadPosition;
	}

	/**
	 * 书籍打开，开启子线程，在runnable中调用myRun
	 */
	public void openBook() {
		// Does nothing without a core or when the core already has the book open, so repeated
		// calls do not reopen it.
		if(core==null || core.isBookOpened()){
			return;
		}

		// The integer result of myRun is discarded here; callers check isOpened or
		// getOpenFailReason afterwards.
		Thread run = new Thread(new Runnable() {
			@Override
			public void run() {
				myRun();
			}
		});
		run.start();
	}
	
	public void setIdeaManager(WeakReference<IdeaManager> ideaManager) {
		this.ideaManager = ideaManager;
	}
	
	/**
	 * 打开书籍，调用库的底层接口
	 */
	protected int myRun() {
		// Passes the stored file path with a null second argument; subclasses override this to
		// open the book differently.
		return core.openBook(bookItem.mFile, null);
	}
	
	public abstract int getPictureCreaterType();

	public void closeBook() {
	}
	
	public boolean openPosition() {return false;}

	
	/**
	 * 工厂方法，按扩展名创建对应书籍
	 */
	public static AbstractBook createBookByPath(final String pathName) {
		
		// Returns null when the path is null or the file does not exist; otherwise some book
		// object is always returned.
		AbstractBook book = null;
		if (pathName == null || !FILE.isExist(pathName))
			return book;
	
		// Exact string comparison on the extension from FILE.getExt. Any unmatched extension falls
		// back to DocFeatureBook, the same class as txt; HTML files get the HTML reader's book.
		String tempName = FILE.getExt(pathName);		
		if ("ebk3".equals(tempName))
			book = new Ebk3Book(pathName);
		else if ("txt".equals(tempName))
			book = new DocFeatureBook(pathName);
		else if ("epub".equals(tempName)) 
			book = new StreamBook(pathName);			
		else if ("ebk2".equals(tempName)) 
			book = new Type8Book(pathName);
		else if ("umd".equals(tempName)) 
			book = new UmdBook(pathName);
		else if ("chm".equals(tempName)) 
			book = new ChmBook(pathName);
		else if ("htm".equals(tempName) || "html".equals(tempName))
			book = new HtmlBook(pathName);
		else if ("opub".equals(tempName)) 
			book = new LocalBook(pathName);
		else if ("mobi".equals(tempName)) 
			book = new Type25Book(pathName);
		else if ("zyepub".equals(tempName))
			book = new SerialEpubBook(pathName);
		else
			book = new DocFeatureBook(pathName);

		return book;
	}
	
	public static boolean deleteBookByBookItem(BookItem bookItem){
		return  deleteBookByBookItem(bookItem , true);
	}

	/**
	 * Deletes a book's data in this order: the bookshelf row (only when delteBookList is true),
	 * its bookmarks and highlights, then its content files, cache, cover and chapter-list files.
	 * It returns false only for a null item.
	 */
	public static boolean deleteBookByBookItem(final BookItem bookItem , boolean delteBookList)
	{
		if(bookItem == null)
			return false;
		final long ID = bookItem.mID;
		final String bookPathName = bookItem.mFile;
		//删除书籍数据库条目
		if(delteBookList)
			DBAdapter.getInstance().deleteBook(ID);
		//删除书划线和书签
		DBAdapter.getInstance().deleteBookMarkByBookId(ID);
		DBAdapter.getInstance().deleteHighLightByBookId(ID);

		// Type 24 books live in a per-book directory named by mBookID, so the id is first
		// recovered from the path when it is 0, and then background work for that book is
		// cancelled before the directory is removed.
		if (bookItem.mType == 24) {
			fixSerialEpubBookId(bookItem);
			SerialEpubHelper.cancelAllBackgroundTask(bookItem.mBookID);
			FILE.deleteDirectorySafe(new File(PATH.getSerialEpubBookDir(bookItem.mBookID)));
		}else{
			//删除书籍文件
			FILE.deleteFileSafe(bookPathName);
			// Chapter cache clearing runs on the thread pool, so it may still be running after
			// this method returns.
			ThreadPool.submit(new Runnable() {
	    		@Override
	    		public void run() {
	    			FILE.clearChapCache(bookItem.mBookID);
	    		}
	    	});
		}
		//删除书籍Cache文件
		FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(bookPathName));
		FILE.deleteFileSafe(PATH.getCoverPathName(bookPathName));
		FILE.deleteFileSafe(PATH.getChapListPathName_New(bookItem.mBookID));
		// Cartoon directories are deleted on a separate new thread, again without waiting for it.
		if (CartoonUtil.isDBCartoon(bookItem.mDownTotalSize)) {
			new Thread(new Runnable() {
				@Override
				public void run() {//删除cache下本地漫画目录
					FILE.deleteDirectorySafe(new File(PATH.getCartoonDir(String.valueOf(bookItem.mBookID))));
				}
			}).start();
		}
		return true;
	}

	/**
	 * For a type 24 item with a zero id whose file lies under the serial-epub root, the id is
	 * taken from the name of the file's parent directory. For example, a file at
	 * <root>/123/book.zyepub gives the two last separator positions around "123", and mBookID
	 * becomes 123. If that name is not a number, the exception is printed and the id stays 0.
	 */
	public static void fixSerialEpubBookId(BookItem bookItem){
		if (bookItem.mType == 24){
			if (bookItem.mBookID == 0 && !StringUtil.isEmptyNull(bookItem.mFile)
					&& bookItem.mFile.startsWith(PATH.getSerialEpubRootDir())){
				try {
					int end = bookItem.mFile.lastIndexOf(File.separator);
					int start = bookItem.mFile.lastIndexOf(File.separator, end - 1);
					bookItem.mBookID = Integer
							.parseInt(bookItem.mFile.substring(start + 1, end));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public abstract void save(float s, float desScale);
	public abstract void save(Object store, float s, float desScale);
	
	public static Book_Property getBookProperty(final String fullName){
		return LayoutCore.getFileBookProperty(fullName);
	}
	
	public boolean isFineBook() {
		return fineBook;
	}
	
	//是否zyepub 试读
	public boolean isZYEpubTrail(){
		return (bookProperty != null && bookProperty.isZYEpubTrail());
	}
	
	public int getChapterVs() {	return 0;}

	public int getChapterPvs() { return 0;}
	
	public void downLoadChapByCache(int index) {		
	}
	
	public abstract ResponseStream getMediaStream();

	public  String getChapterNameByPosition(String position) {
		// Returns null instead of a chapter name until a core is set.
		return (core == null) ? null : core.getChapterNameByPosition(position);
	}
	
	
	public abstract ArrayList<ChapterItem> getChapterList(boolean needDrmNotFangzang);
	public abstract int getChapterCount();
 
	public void setCore(LayoutCore core) {
		this.core = core;
	}
	
	public String getOpenBookPosition() {
		return openBookPosition;
	}
	
	public String getCurrReadPostion() {
		// Returns an empty string, not null, when no core is set.
		return (core == null) ? "" : core.getPosition();		
	}
	
	public int getCurrChapIndex() {
		return (core == null) ? 0 : core.getChapIndexCur();		
	}
	
	public void setOpenBookPosition(final String pos) {
		openBookPosition = pos;
	}

	/**
	 * 设置最后寻址位置。
	 */
	public void setLastGotoPosition(String position) {
		lastGotoPosition = position;
	}
	
	public void setOpenByOnlineRead(boolean openByOnlineRead) {
		this.openByOnlineRead = openByOnlineRead;
	}
	
	public String getLastGotoPosition() {
		return lastGotoPosition;
	}

	public abstract String getCharset();
	public abstract String setCharset(String charset);
	
	public  abstract void clearBookHighlight();
	public  abstract void deleteBookHighlight(LocalIdeaBean localIdea);
	public  abstract void deleteBookHighlightOverlap();
	public  abstract void editBookHighlightRemark(LocalIdeaBean idea, String remark);
	public  abstract void editBookHighlightColor(BookHighLight hightLight, int colorIndex);
	public  abstract long createBookHighlight(String positonBegin, int index);
	public  abstract ArrayList<LocalIdeaBean> getLocalIdeas();
	public  abstract ArrayList<BookHighLight> getBookHighLight();
	
	/**
	 * Copies this book's saved highlights from the database into the core, deriving each color
	 * from the stored remark text. Without a core it does nothing. If a row throws, the loop
	 * stops, but the highlights already added stay in the core; the cursor is closed in every
	 * case.
	 */
	public void initHighlightTable() {
		if (core != null) {
			Cursor cursor = DBAdapter.getInstance().queryHighLights(bookItem.mID);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						long id = cursor.getLong(cursor.getColumnIndex("id"));
						String positionstart = cursor.getString(cursor.getColumnIndex("positionstart"));
						String positionend = cursor.getString(cursor.getColumnIndex("positionend"));
						int color = BookHighLight.getType(cursor.getString(cursor.getColumnIndex("remark")));
						core.addHighlightItem(id, color, positionstart, positionend);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Util.close(cursor);
				}
			}
		}
	}
	
	/**
	 * Empty positions are rejected before reaching the core; any other value is handed to the
	 * engine unchecked.
	 */
	public boolean onGotoPosition(String pos) {
		if (StringUtil.isEmpty(pos)) {
			return false;
		}
		return core.onGotoPosition(pos);
	}
	
	public boolean onGotoPercent(float per) {
		
		// Accepts only fractions from 0 to 1 inclusive; for example 1.0 is passed on, while 1.2 or
		// -0.1 returns false without moving.
		if (per < 0.0f || per > 1.0f) {
			return false;
		}
		return core.onGotoPercent(per);
	}

	public abstract int getDefaultBookType();
	
	public boolean onGotoPage(int page) {
		// Negative page numbers return false; upper bounds are left to the core.
		if (page < 0) {
			return false;
		}
		return core.onGotoPage(page);
	}
	
	/**
	 * The four page and chapter steps below always report true; the core's own outcome is not
	 * returned.
	 */
	public boolean onPrevPage(int y, int height) {
		core.onPrevPage(y, height);
		return true;
	}
	
	public boolean onNextPage(int y, int height) {
		core.onNextPage(y, height);
		return true;
	}
	
	public boolean onNextChap() {
		core.onNextChap();
		return true;
	}
	
	public boolean onPrevChap() {
		core.onPrevChap();
		return true;
	}

	public boolean hasPrevChap() {
		return core.hasPrevChap();
	}

	public boolean hasNextChap() {
		return core.hasNextChap();
	}
	
	public abstract boolean canFanjianConversion();
	public abstract boolean canShowTips();
	public abstract boolean canBookRecomend();
	public abstract boolean canTextToSpeach();

	public abstract Positon getPosition(String key);
	
	public abstract boolean canGoto();
	public abstract boolean canAddBookMark();
	public abstract boolean canScroll();
	
	public abstract boolean addBookMark(String name, float width, float height);
	public abstract boolean bookMarkIsExsit(String position, float width,float percent);
	public abstract ArrayList<BookMark> getBookMarkList();

	public abstract boolean delBookMarks(ArrayList<BookMark> bookMarks);
	public abstract boolean delBookMark(BookMark bookMark);
	public abstract boolean isZYEpub();
	
	public final boolean isOpened() {
		return core != null && core.isBookOpened();
	}
	
	public final boolean isFirstOpen() {
		return firstOpen;
	}
	
	public final BookItem getBookItem() {
		return bookItem;
	}
	
	public final int getOpenFailReason() {
		return openFailReason;
	}
	
	/**
	 * Layout type 0 is reported when no book property is loaded.
	 */
	public int getLayoutType() {
		return (bookProperty == null) ? 0 : bookProperty.getLayoutType();
	}
	
	/**
	 * Layout type 2 forces vertical and 1 forces horizontal. Any other value makes vertical layout
	 * apply only when the book type supports it and the reading config has it switched on.
	 */
	public boolean isFinalVerticalLayout(){
		boolean ret = true;
		if (getLayoutType() == 2)
			ret =  true;
		else if (getLayoutType() == 1)
			ret = false;
		else {
			if (isSupportVerticalLayout() && ConfigMgr.getInstance().getReadConfig().mIsVLayout)
				ret = true;
			else 
				ret = false;
		}
		return ret;
	}
	
	/**
	 * Types 1, 2, 8, 9, 10 and 25 support vertical layout. Types 5 and 24 support it only when not
	 * a fine book: in that case the break keeps true, and otherwise control falls into default and
	 * sets false. Every other type returns false.
	 */
	public boolean isSupportVerticalLayout() {
		boolean ret = true;
		switch (getDefaultBookType()){
		case 1:
		case 2:
		case 8:
		case 9:
		case 10:
		case 25:
			break;
		case 5:
		case 24:
			if (!isFineBook())
				break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
}
