/*
 * Keeps one shared registry of open popup windows, keyed by integer tag, and forwards JSON strings
 * to whichever listeners have been registered. showWindow and dismissWindow add and remove tags in
 * the same map, so canShowWindow reports true only when every shown tag has been dismissed again.
 * Each do method forwards its string only when a listener is set and the string is non-empty.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.text.TextUtils;


import java.util.LinkedHashMap;

public class BookCityWindowManager {
	private static BookCityWindowManager instance = null;
	public static final int WINDOW_BOOK_CITY_ID = 2;
	public static final int WINDOW_BOOK_SHELF_ID = 3;
	public static final int WINDOW_BOOK_READ_MAGZINE_ID = 4;
	private BookCityWindowManager() {
	}
	private BookCityJsCallback jsBkctCallBack;
	private BookshelfJsCallback jsBksfCallBack;
	private ReorderJsCallback jsReOrderCallBack;
	private MagazineJsCallback jsBkrdMagazineCallBack;
	/**
	 * Insertion-ordered map of tag to window; whether it is empty is all that canShowWindow reads.
	 */
	private LinkedHashMap<Integer, CommonWindow> windowMap = new LinkedHashMap<Integer, CommonWindow>();
	
	/**
	 * Creates the instance lazily, checking again inside the class lock so threads that both pass
	 * the first check still build only one.
	 */
	public static BookCityWindowManager getInstance(){
		if(instance==null){
			synchronized (BookCityWindowManager.class) {
				if(instance==null)
					instance = new BookCityWindowManager();
			}
		}
		return instance;
	}
	
	/**
	 * A tag already present is ignored, so each tag is shown at most once until dismissed; a null
	 * window is still recorded, which keeps canShowWindow false.
	 */
	public void showWindow(int tag, CommonWindow windows){
		if(!windowMap.containsKey(tag)){
			windowMap.put(tag, windows);
			if (windows != null) {
				windows.show();
			}
		}
	}
	
	/**
	 * Acts only on a registered tag, and dismisses the window passed in rather than the one stored
	 * under that tag.
	 */
	public void dismissWindow(int tag, CommonWindow windows){
		if(windowMap.containsKey(tag)){
			windowMap.remove(tag);
			if (windows != null) {
				windows.dismiss();
			}
		}
	}
	
	public boolean canShowWindow(){
		return windowMap.size()==0;
	}
	
	public void setIJSBkctCallBack(BookCityJsCallback callBack){
		jsBkctCallBack = callBack;
	}
	
	/**
	 * Only locations 1 and 2 reach the listener, with the location passed along; any other
	 * location is silently dropped.
	 */
	public void doJSBkctCallBack(int location, String json){
		if(jsBkctCallBack!=null && !TextUtils.isEmpty(json)){
			switch (location) {
			case 1:
				jsBkctCallBack.onJSBkctCallBack(json, 1);
				break;
			case 2:
				jsBkctCallBack.onJSBkctCallBack(json, 2);
				break;

			default:
				break;
			}
			
		}
	}
	
	public void setIJSBksfCallBack(BookshelfJsCallback callBack){
		jsBksfCallBack = callBack;
	}
	
	public void doJSBksfCallBack(String json){
		if(jsBksfCallBack!=null && !TextUtils.isEmpty(json)){
			jsBksfCallBack.onIJSBksfCallBack(json);
		}
	}
	
	public void setIJSReOrderCallbk(ReorderJsCallback callBack){
		jsReOrderCallBack = callBack;
	}
	
	public void doJSReOrderCallbk(String json){
		if(jsReOrderCallBack!=null && !TextUtils.isEmpty(json)){
			jsReOrderCallBack.onJSReOrderCallbk(json);
		}
	}
	
	public void setIJSBkrdMazineCallBack(MagazineJsCallback callBack){
		jsBkrdMagazineCallBack = callBack;
	}
	
	public void doJSBkrdMazineCallBack(String json){
		if(jsBkrdMagazineCallBack!=null && !TextUtils.isEmpty(json)){
			jsBkrdMagazineCallBack.onIJSBkrdMazineCallBack(json);
		}
	}
}
