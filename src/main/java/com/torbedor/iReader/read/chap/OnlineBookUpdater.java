/*
 * Checks shelf books for new chapters by posting their ids to a chapter-update URL and writing the
 * server's chapter counts back into the book database. checkOnlineBookUpdate first starts a
 * separate magazine check through BookUpdateChecker, then builds bookIds, tingBookIds and albumIds
 * from the database and posts them. The reply is handled in the channel's onSuccessOnThread:
 * reader, ting and readingGroup arrays are compared with local chapter counts and changed books
 * are saved. The shelf is then notified and message 116 carries the number of newly flagged books,
 * or -1 when nothing is sent or the request fails. The single shared instance also holds a
 * tip-text map and the ids of cartoon books seen while building the request.
 */
package com.torbedor.iReader.read.chap;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.idea.JsonHttpChannel;
import com.torbedor.iReader.idea.JsonResponse;
import com.torbedor.iReader.idea.JsonResponseAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import app.voice.album.BookInsertHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class OnlineBookUpdater {
	

	private static OnlineBookUpdater instance;
	/**
	 * When false, type 26 books are neither selected nor sent.
	 */
	private boolean canRequestListenBookUpdate = true;
	/**
	 * Insertion-ordered map guarded by the synchronized accessors below; release empties it.
	 */
	private LinkedHashMap<Integer, String> tipContents = new LinkedHashMap<Integer, String>();
	/**
	 * Filled while building the request and read by countReaderUpdates to choose the chapter
	 * source for cartoon books.
	 */
	private ArrayList<String> cartoonBookIds = new ArrayList<String>();

	public static OnlineBookUpdater getInstance() {
		synchronized (OnlineBookUpdater.class) {
			if(instance == null) {
				instance = new OnlineBookUpdater();
			}
		}
		return instance;
	}

	private OnlineBookUpdater( ) {
	}


	public void setCanRequestListenBookUpdate(boolean canRequestListenBookUpdate) {
		this.canRequestListenBookUpdate = canRequestListenBookUpdate;
	}

	public  synchronized void putTipContent(int key, String content) {
		tipContents.put(key, content);
	}
	
	public synchronized String getTipContent(int key) {
		return tipContents.get(key);
	}
	
	public synchronized void release() {
		tipContents.clear();
	}
	
	/**
	 * The magazine check runs on its own and does not affect the 116 message sent here.
	 */
	public void checkOnlineBookUpdate() {
		checkMagazineUpdate();
		String param = buildBookIdsParam( );
		if(TextUtils.isEmpty(param)) {
			APP.sendMessage(116, -1);
		} else {
			try {
				postUpdateRequest(URL.appendURLParam(URL.URL_CHAPTER_UPDATE), param.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				APP.sendMessage(116, -1);
				e.printStackTrace();
			}
		}

	}

	private void checkMagazineUpdate() {
		// The provider hands BookUpdateChecker at most maxNum magazine books from the database.
		BookUpdateChecker mBookUpdate = new BookUpdateChecker();
		mBookUpdate.checkUpdate(new UpdateListProvider() {

			@Override
			public ArrayList<BookUpdateItem> getUpdateList(int maxNum) {
				return DBAdapter.getInstance().queryMagazineUpdateBook(maxNum);
			}
			
			
		});
	}

	/**
	 * Rows come most recently read first, and at most 50 rows whose status is not 1 are sent.
	 * Books 3 and 7 with ting book 9 give bookIds=3,7&tingBookIds=9, while a lone album 4 gives
	 * &albumIds=4. Any error is logged and the builder's current contents are returned.
	 */
	private String buildBookIdsParam( ) {
		StringBuilder books = new StringBuilder();
		StringBuilder tingbooks = new StringBuilder();
		StringBuilder albumbooks = new StringBuilder();
		int MAX_CHECK_UPDATE_SIZE = 50;
		int currentUpdateSize = 0;
		try {
			// Matches types 10, 24 and 27, rows whose downtotalsize is 4369, and type 26 only when
			// listen-book updates are allowed.
			String selection = "type == \"10\" or type == \"24\" or downtotalsize == \"4369\"" + (canRequestListenBookUpdate ? " or type=26" : "") + " or " + "type" + "=" + 27;
			String sortOrder = "readlasttime desc";
			Cursor cursor = DBAdapter.getInstance().queryBooks(selection, sortOrder, null);
			String bookId;
			int status;
			int bookType;
			int downtotalsize;
			while (cursor.moveToNext()) {
				bookId = cursor.getString(cursor.getColumnIndex("bookid"));
				status = cursor.getInt(cursor.getColumnIndex("bookstatus"));
				bookType = cursor.getInt(cursor.getColumnIndex("type"));
				downtotalsize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
				if (!TextUtils.isEmpty(bookId)) {
					if (CartoonUtil.isDBCartoon(downtotalsize)) {
						// Cartoon ids are recorded even past the 50-book limit and for status 1
						// rows.
						cartoonBookIds.add(bookId);
					}


					if (currentUpdateSize < MAX_CHECK_UPDATE_SIZE && status != 1) {
						if (bookType == 26) {
							if (canRequestListenBookUpdate ) {
								tingbooks.append(bookId + ",");
							}
						} else if (bookType == 27) {
							albumbooks.append(bookId + ",");
						} else {
							books.append(bookId + ",");
						}
						// A type 26 row uses one of the 50 slots even when it is not appended.
						currentUpdateSize++;
					}
				}
			}
			cursor.close();


			if (!TextUtils.isEmpty(books)) {
				// Drops the trailing comma left by the appends above.
				books.deleteCharAt(books.length() - 1);
			}

			if (!TextUtils.isEmpty(tingbooks)) {
				tingbooks.deleteCharAt(tingbooks.length() - 1);
			}
			if (!TextUtils.isEmpty(albumbooks)) {
				albumbooks.deleteCharAt(albumbooks.length() - 1);
			}
			String bookId_S = books.toString();
			String tingbookId_S = tingbooks.toString();
			String albumBookId_S = albumbooks.toString();
			if (TextUtils.isEmpty(bookId_S) && TextUtils.isEmpty(tingbookId_S) && TextUtils.isEmpty(albumbooks)) {
				return "";
			}
			books = new StringBuilder();

			if (!TextUtils.isEmpty(bookId_S)) {
				books.append("bookIds=" + bookId_S);
			}

			if (!TextUtils.isEmpty(tingbookId_S)) {
				books.append("&" + "tingBookIds=" + tingbookId_S);
			}

			if (!TextUtils.isEmpty(albumBookId_S)) {
				books.append("&" + "albumIds=" + albumBookId_S);
			}
		} catch (Throwable e) {
			LOG.E("", e.toString());
		}
		return books.toString();
	}

	private void postUpdateRequest(String url, byte[] params) {

		JsonHttpChannel<JSONObject> channel = new JsonHttpChannel() {

			@Override
			protected Object parseBody(String o) throws JSONException {
				return parseJsonObject(o);
			}

			protected JSONObject parseJsonObject(String o) throws JSONException {
				return new JSONObject(o);
			}
			
		};

		channel.setOnHttpJsonEventListener(new JsonResponseAdapter<JSONObject>() {

			// Database updates and the 116 message happen here, because onSuccess below does
			// nothing.
			@Override
			public JsonResponse onSuccessOnThread(JsonResponse<JSONObject> resoult) {
				handleUpdateResponse(resoult.body);
				return super.onSuccessOnThread(resoult);
			}

			@Override
			public void onSuccess(JsonResponse<JSONObject> resoult) {

			}

			@Override
			public void onFail(int code, String msg) {
				APP.sendMessage(116, -1);
			}

		});
		channel.getUrlString(url, params);
	}

	/**
	 * The three counts are summed, and the shelf is notified even when the sum is 0.
	 */
	private void handleUpdateResponse(JSONObject object) {
		try {
			int onlineUpdateCount =  countReaderUpdates(object);
			int listenenUpdateCount = countVoiceUpdates(object);
			int albumUpdateCount = countAlbumUpdates(object);
			ShelfSyncManager.getInstance().onDataChanged();
			APP.sendMessage(116, onlineUpdateCount + listenenUpdateCount + albumUpdateCount);
		} catch (Exception e) {
			APP.sendMessage(116, -1);
			e.printStackTrace();
		}
	}
	
	 /**
	  * Counts only books whose mNewChapCount was 0 before this reply, so a book already flagged is
	  * updated but not counted again. For chapterCnt 120 against a local maximum of 100,
	  * mNewChapCount becomes 120 and is also stored under bookKey plus the id. A local maximum of
	  * 0 skips the book. A missing reader array or any error returns 0, though books saved before
	  * the error stay saved.
	  */
	 private int countReaderUpdates(JSONObject object) {
		 int onlineUpdateCount = 0;
		try {
			JSONArray readers = object.getJSONArray("reader");
			JSONObject book;
			int size = readers == null ? 0 : readers.length();
			for (int i = 0; i < size; i++) {
				book = (JSONObject) readers.get(i);
				if(!book.has("bookId") || !book.has("chapterCnt")) {
					continue;
				}
				int chapMaxNum_S = book.getInt("chapterCnt");
				int bookId = book.getInt("bookId");
				int chapLocalMaxNum = 0;
				if (cartoonBookIds.contains(String.valueOf(bookId))) {
					chapLocalMaxNum =  CartoonUtil.getMaxChapId(String.valueOf(bookId));
				}else {
					chapLocalMaxNum= getLocalChapterMaxNum(bookId);
				} 
				if(chapMaxNum_S > chapLocalMaxNum && chapLocalMaxNum != 0) {
					BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
					if(bookItem != null) {
						onlineUpdateCount =  ( bookItem.mNewChapCount == 0 ? (onlineUpdateCount + 1) : onlineUpdateCount);
						bookItem.mNewChapCount = chapMaxNum_S;
						DBAdapter.getInstance().updateBook(bookItem);
						BookSpHelper.getInstance().setInt("bookKey" + bookId, bookItem.mNewChapCount);
					}
				}

			}
		} catch (Throwable e) {
			LOG.E("", e.toString());
			onlineUpdateCount = 0;
		}
		 return onlineUpdateCount;
	 }
	
	 /**
	  * Same rule as countReaderUpdates for the ting array, with local counts from BookInsertHelper
	  * for type 26 and no BookSpHelper copy.
	  */
	 private int countVoiceUpdates(JSONObject object) {
		 int onlineUpdateCount = 0;
		 try {
			 JSONArray readers = object.getJSONArray("ting");
			 JSONObject book;
			 int size = readers == null ? 0 : readers.length();
			 for (int i = 0; i < size; i++) {
				 book = (JSONObject) readers.get(i);
				 if(!book.has("bookId") || !book.has("chapterCnt")) {
					 continue;
				 }
				 int chapMaxNum_S = book.getInt("chapterCnt");
				 int bookId = book.getInt("bookId");
				 int chapLocalMaxNum = BookInsertHelper.getChapterCount(26, bookId);
				 if(chapMaxNum_S > chapLocalMaxNum && chapLocalMaxNum != 0) {
					 BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
					 if(bookItem != null) {
						 onlineUpdateCount =  ( bookItem.mNewChapCount == 0 ? (onlineUpdateCount + 1) : onlineUpdateCount);
						 bookItem.mNewChapCount = chapMaxNum_S;
						 DBAdapter.getInstance().updateBook(bookItem);
					 }
				 }

			 }
		 } catch (Throwable e) {
			 LOG.E("", e.toString());
			 onlineUpdateCount = 0;
		 }
		 return onlineUpdateCount;
	 }


	 /**
	  * Same rule for readingGroup, using albumId and issueCount, type 27 local counts and a
	  * type-qualified book lookup.
	  */
	 private int countAlbumUpdates(JSONObject object) {
		 int onlineUpdateCount = 0;
		 try {

			 JSONArray readers = object.getJSONArray("readingGroup");
			 JSONObject book;
			 int size = readers == null ? 0 : readers.length();
			 for (int i = 0; i < size; i++) {
				 book = (JSONObject) readers.get(i);
				 if(!book.has("albumId") || !book.has("issueCount")) {
					 continue;
				 }
				 int chapMaxNum_S = book.getInt("issueCount");
				 int bookId = book.getInt("albumId");
				 int chapLocalMaxNum = BookInsertHelper.getChapterCount(27, bookId);

				 if(chapMaxNum_S > chapLocalMaxNum && chapLocalMaxNum != 0) {
					 BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, 27);
					 if(bookItem != null) {
						 onlineUpdateCount =  ( bookItem.mNewChapCount == 0 ? (onlineUpdateCount + 1) : onlineUpdateCount);
						 bookItem.mNewChapCount = chapMaxNum_S;
						 DBAdapter.getInstance().updateBook(bookItem);
					 }
				 }

			 }

		 } catch (Throwable e) {
			 LOG.E("", e.toString());
			 onlineUpdateCount = 0;
		 }
		 return onlineUpdateCount;
	 }

	/**
	 * Parses the saved chapter-list XML with ChapListHandler and returns its maxNum. A missing
	 * file or a parse error returns Integer.MAX_VALUE, which no server chapter count can exceed,
	 * so the book is not flagged.
	 */
	private int getLocalChapterMaxNum( int bookId) {
		File file = new File(PATH.getChapListPathName_New(bookId));
		try {
			if(file.exists()) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// keep the parser from resolving external entities where supported
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				ChapListHandler chapHandler = new ChapListHandler();
				xr.setContentHandler(chapHandler);
				xr.parse(new InputSource(new FileInputStream(file)));
				return chapHandler.maxNum;
			}
		} catch (Exception e) {
		}
		return Integer.MAX_VALUE;
	}
}
