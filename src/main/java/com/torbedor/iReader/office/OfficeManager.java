/*
 * Holds the app's single office engine and opens documents through it; setOfficeEngine must run
 * first, since openBook returns false while no engine is set. openBook puts the engine in read
 * mode, with auto jump and a close broadcast addressed to this app. It then finds or registers the
 * book, feeds the engine the saved position, logs a statistics event and launches the file.
 * OfficeCloseReceiver writes the position back when the document is closed.
 */
package com.torbedor.iReader.office;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class OfficeManager {
    private final static int DEFAULT_ENGINE_TYPE = 0;
    
    /**
     * The one shared engine keeps option values between openBook calls, so a setting made for one
     * file applies to later files unless set again.
     */
    private static OfficeEngine officeEngine = null;
    
    public OfficeManager() {
    }
    
    /**
     * Only engine type 0 is known; any other type yields null.
     */
    public static OfficeEngine makeOfficeEngine(int engineType, Context appContext) {
        switch (engineType) {
        case DEFAULT_ENGINE_TYPE:
            return new WpsOfficeEngine(appContext);
        }
        
        return null;
    }
    
    public static void setOfficeEngine(OfficeEngine officeEngine, Context appContext) {
        if (officeEngine == null) {
            officeEngine = new WpsOfficeEngine(appContext);
        }
        
        OfficeManager.officeEngine = new OfficeEngineWrapper(officeEngine);
    }
    
    public static OfficeEngine getOfficeEngine() {
        return officeEngine;
    }
	
    public static boolean openBook(String file) {
        return openBook(file, 0);
    }
    
	public static boolean openBook(String file, int source) {
	    boolean result = false;
		if (officeEngine != null && !TextUtils.isEmpty(file)) 
		{
			officeEngine.setOpenMode(OfficeEngine.READMODE_READMODE);
			officeEngine.setSendCloseBroad(true);
			officeEngine.setThirdPackage(APP.getPackageName());
			officeEngine.setAutoJump(true);

			BookItem book = DBAdapter.getInstance().queryBook(file);
			if (book == null) {
				book = new BookItem(file);
				int type = book.mType = FileItem.getBookType(FILE.getExt(file));
				book.mBookSrc = source;
				book.mType = type;
				book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
				// The book row is written before the launch, so it stays in the database even when
				// openFile returns false.
				book.mID = DBAdapter.getInstance().insertBook(book);
			} else {
			    if (BookSHUtil.isTimeSort()) {
	                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
	            }
			}
			
			officeEngine.setReadProgress(book.mReadPercent);
			// mReadZoom is stored as a percentage, so 150 reaches the engine as scale 1.5.
			officeEngine.setReadScale(book.mReadZoom);
			officeEngine.setReadScrollX((int)book.mReadOffsetX);
			officeEngine.setReadScrollY((int)book.mReadOffsetY);
			
			// 埋点统计
			ArrayMap<String, String> map3 = new ArrayMap<String, String>();
			map3.put("bid", String.valueOf(book.mBookID));
			map3.put("src", String.valueOf(source));
			map3.put("bookname",book.mName);
			BEvent.event("bk", map3);

			result = officeEngine.openFile(file);
		}
		
		return result;
	}
}
