/*
 * Runs fuzzy searches over non-hidden shelf books and keeps the results in one shared instance for
 * any caller to read, sort or prune. doSearch queries the database, reads every row through
 * SearchResultCursor into a list of BookHolder, and replaces the stored list.
 * getBooksHoderAndOrderByKeyIndex sorts a copy of that list, while removeByPath and
 * clearSearchList change it in place. The two updateQuanPin methods fill in missing full pinyin
 * for books and folders and set bits in a stored status flag.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 搜索书籍类，该类为单列模式，所有模块都共同相应搜索结果
 * 
 */
public final class LocalBookSearcher {

	/**
	 * 游标
	 */
	private Cursor cursor;
	/**
	 * 搜索的SearchCursor
	 */
	private SearchResultCursor searchCursor;
	/**
	 * 搜寻出来的BooksHolder信息，需要进行UI绑定化
	 */
	private ArrayList<BookHolder> booksHolder; 
	
	private LocalBookSearcher(){}
	/**
	 * 本类单列instance
	 */
	private static LocalBookSearcher instance;
	/**
	 * Creates the instance lazily under a lock on the class, so concurrent first calls share one
	 * object.
	 */
	public static LocalBookSearcher getInstance(){
		synchronized (LocalBookSearcher.class) {
			if(instance == null){
				instance = new  LocalBookSearcher();
			}
		}
		return instance;
	}
	
	/**
	 * 进行模糊搜索
	 * @param charSequence 模糊搜索字段信息
	 */
	public void doTextWatch(String charSequence){
		doSearch(charSequence);
		
	}
	
	
	/**
	 * 进行模糊搜索
	 * @param charSequence 模糊搜索字段信息
	 */
	public void doSearch(String charSequence){
		//清空搜索结果
		if(booksHolder != null){
			booksHolder.clear();
		}
		//重新生成holder
		if(booksHolder == null){
			booksHolder = new ArrayList();
		}
		//查询数据库模糊搜索
		StringBuilder where = new StringBuilder();
		// Because AND binds tighter than OR, the parenthesised part matches any of three cases,
		// each excluding types 26 and 27: the name contains the query, the pinyin contains it, or
		// ext_txt3 contains it while the pinyin contains the query's first character.
		String whereCondition = "type <>26 and type <> 27";
		//包含中文，
		where.append("shelfhide <>1  and (").append(whereCondition + "  and ").append("name like ? or ")
		//包含中文拼音
		.append("pinyin like  ? and " + whereCondition + " or ")
		//包含云拼
		.append("( ext_txt3 like  ?  and pinyin like ?  and " + whereCondition + " ))");
		String whereCondition2 = where.toString();
		// For the query "st" the arguments are "%st%" three times, then "%s%".
		String[] args = { "%" + charSequence.toString() + "%",
				"%" + charSequence.toString() + "%", "%" + charSequence.toString() + "%",
				"%"+charSequence.toString().charAt(0)+"%"
		};	
		// The cursor is fully read into a new list that replaces booksHolder, then closed.
		cursor = DBAdapter.getInstance().queryBooks(whereCondition2, null, args);
		searchCursor = new SearchResultCursor(cursor);
		booksHolder = (ArrayList<BookHolder>) searchCursor.readData(searchCursor.getCount());
		if (cursor != null) {
			cursor.close();
		}
	}
	
	
	/**
	 * For each non-hidden book whose ext_txt3 is empty, reloads the book by _id and has DBAdapter
	 * store its full pinyin when mPinYinAll is empty. Column indexes are looked up once, on first
	 * use. Exceptions are swallowed; if one occurs, the flag update below is skipped, while the
	 * cursor is still closed in finally.
	 */
	public synchronized void updateQuanPin(boolean isShelfFirst) {
		Cursor qCursor = DBAdapter.getInstance().queryBooks("shelfhide<>1", null, null);
		try {
			if (qCursor != null && qCursor.getCount() > 0) {
				int keyFilepath = -1;
				int keyId = -1;
				while (qCursor.moveToNext()) {
					if (keyFilepath == -1) {
						keyFilepath = qCursor.getColumnIndex("ext_txt3");
					}
					String quanPin = qCursor.getString(keyFilepath);
					if (TextUtils.isEmpty(quanPin)) {
						if (keyId == -1) {
							keyId = qCursor.getColumnIndex("_id");
						}
						int id = qCursor.getInt(keyId);
						BookItem bItem = DBAdapter.getInstance().queryBook(id);
						if (TextUtils.isEmpty(bItem.mPinYinAll)) {
							DBAdapter.getInstance().updateBookQuanPin(bItem);
						}

					}
				}
			}
			// Sets bit 0x10 of the stored status flag, keeping the other bits, even when no book
			// needed updating.
			if(isShelfFirst){
				int stats =SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_STR_WITH_PALTFORM, 0);
				SPHelperTemp.getInstance().setInt(
						BookSHUtil.UPDATE_RESULT_STR_WITH_PALTFORM,
						(stats | 0x10));
			}
		} catch (Exception e) {

		} finally {
			if (qCursor != null) {
				qCursor.close();
			}
		}
	}
	
	
	/**
	 * Same pass for shelf folders: an empty item_ext_txt1 is filled with the pinyin of the folder
	 * name read from shelfItemClass, unless that pinyin is empty.
	 */
	public synchronized void updateQuanPinFolder() {
		Cursor qCursor = DBAdapter.getInstance().queryAllShelfFolder();
		try {
			if (qCursor != null && qCursor.getCount() > 0) {
				int keyQuan = -1;
				int keyFilepath = -1;
				while (qCursor.moveToNext()) {
					if (keyFilepath == -1) {
						keyFilepath = qCursor.getColumnIndex("item_ext_txt1");
					}
					String quanPin = qCursor.getString(keyFilepath);
					if (TextUtils.isEmpty(quanPin)) {
						if (keyQuan == -1) {
							keyQuan = qCursor.getColumnIndex("shelfItemClass");
						}
						String folderName = qCursor.getString(keyQuan);
						String quanP = SearchLocalBookUtil.getPinYin(folderName);
						if (!TextUtils.isEmpty(quanP)) {
							DBAdapter.getInstance()
									.updateShelfItemFolderQuanPin(folderName, quanP);
						}

					}
				}
			}
			// Bit 1 is set on every run that finishes without an exception.
			int stats =SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_STR_WITH_PALTFORM, 0);
			SPHelperTemp.getInstance().setInt(
					BookSHUtil.UPDATE_RESULT_STR_WITH_PALTFORM,
					(stats | 1));
		} catch (Exception e) {

		} finally {
			if (qCursor != null) {
				qCursor.close();
			}
		}
	}
	
	/**
	 * @return the mSearchCursor
	 */
	public synchronized SearchResultCursor getmSearchCursor() {
		return searchCursor;
	}

	/**
	 * 获取搜索结果书籍信息
	 */
	public synchronized ArrayList<BookHolder> getBooksHolder() {
		return booksHolder;
	}
	
	/**
	 * 进行排序并且返回排序的信息
	 */
	public synchronized ArrayList<BookHolder> getBooksHoderAndOrderByKeyIndex(final String key){
		// Sorts a shallow clone, so the stored result list keeps its order.
		ArrayList<BookHolder> bks = (ArrayList<BookHolder>) booksHolder.clone();
		Collections.sort(bks, new Comparator<BookHolder>() {
			
			@Override
			public int compare(BookHolder lhs, BookHolder rhs) {
				// Each side's score is the smallest index at which key appears in the name, in the
				// pinyin (matched against the upper-cased key) or in the full pinyin, or -1 when
				// none match. For example, key "t" with name "三体", pinyin "ST" and full pinyin
				// "santi" gives the smallest found index of 1 and 3, which is 1.
				int llContain = -1;
			if(lhs.mBookName == null){
				llContain = -1;
			}else{
				llContain = lhs.mBookName.indexOf(key);
			}
			int lContain = -1;
			if(lhs.mPinYin == null){
				lContain = -1;
			}else{
				lContain = lhs.mPinYin.indexOf(key.toUpperCase());
			}
			
			int lrContain = -1;
			if(lhs.mQuanPin == null){
				lrContain = -1;
			}else{
				lrContain = lhs.mQuanPin.indexOf(key);
			}
			if(llContain == -1){
				llContain = lContain;
			}else{
				if(llContain > lContain && lContain != -1){
					llContain = lContain;
				}
			}
			if(llContain == -1){
				llContain = lrContain;
			}else{
				if(llContain > lrContain && lrContain != -1){
					llContain = lrContain;
				}
			}
			
			
			int rlContain = -1;
			if(rhs.mBookName == null){
				rlContain = -1;
			}else{
				rlContain = rhs.mBookName.indexOf(key);
			}
			
			int rrContain = -1;
			if(rhs.mPinYin == null){
				rrContain = -1;
			}else{
				rrContain = rhs.mPinYin.indexOf(key.toUpperCase());
			}
			int rrQuanContain = -1;
			if(rhs.mQuanPin == null){
				rrQuanContain = -1;
			}else{
				rrQuanContain = rhs.mQuanPin.indexOf(key);
			}
			if(rlContain == -1){
				rlContain = rrContain;
			}else{
				if(rlContain > rrContain && rrContain != -1){
					rlContain = rrContain;
				}
			}
			if(rlContain == -1){
				rlContain = rrQuanContain;
			}else{
				if(rlContain > rrQuanContain && rrQuanContain != -1){
					rlContain = rrQuanContain;
				}
			}
				
				// Lower scores come first, and -1 sorts ahead of a match at index 0.
				return llContain-rlContain;
			}
		});
		return bks;
	}
	
	/**
	 * 当本地书籍删除之后
	 */
	public synchronized void removeByPath(String filePaath) {
		int length = (booksHolder == null ? 0 : booksHolder.size());
		for (int i = 0; i < length; i++) {
			BookHolder holder = booksHolder.get(i);
			// Stops after the first match, since removal shifts later items and length no longer
			// equals the list size.
			if (holder.mBookPath.equals(filePaath)) {
				booksHolder.remove(i);
				break;
			}
		}
	}
	
	public synchronized void clearSearchList(){
		// The next doSearch creates a new list; getBooksHolder returns null until then.
		booksHolder=null;
	}
}
