/*
 * Keeps server-supplied update-check settings in SPHelperTemp and uses them to ask a server which
 * magazines have new issues. onParser stores or clears the flag, URL, item limit and magazine URL.
 * checkUpdate reads those settings back, takes at most that many items from an UpdateListProvider
 * and posts their ids. On reply, each magazine's remote vId is compared with the highest vId found
 * locally. The request's item list is kept in updateItems so the reply can be mapped back to book
 * ids, and cancelCheckUpdate drops that list and stops later writes.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookUpdateChecker {
	
	private HttpChannel httpChannel;
	private ArrayList<BookUpdateItem> updateItems;
	private UpdateListProvider updateListener;
	/**
	 * Set by cancelCheckUpdate. Nothing in this class sets it back to false, so once it is set no
	 * later reply updates any book.
	 */
	private boolean cancelled  = false;
	
	private static final String URL_KEY = "BookUpdateCheckURL";
	private static final String MAX_NUM_KEY = "BookUpdateCheckMaxNum";
	private static final String FLAG_KEY = "BookUpdateCheckFlag";
	private static final String MAGIC_URL_KEY = "BookUpdateCheckMagicUpdateURL";

	public BookUpdateChecker() {
	}

	public static final String getCheckUpdateMagicURL() {
		return SPHelperTemp.getInstance().getString(MAGIC_URL_KEY, "");
	}
	
	/**
	 * Expects a JSON object whose flag is y, in any case; then maxNum, url and magazine.updateUrl
	 * are saved. Any other flag, or a JSON error such as a missing magazine object, clears all
	 * four stored values. A null or empty result leaves them as they are.
	 */
	public void onParser(String result) {
		if(!StringUtil.isEmptyNull(result)) {
			try {
				JSONObject json = new JSONObject(result);
				String flag = json.optString("flag");
				if(flag.equalsIgnoreCase("y")) {
					int maxnum = json.optInt("maxNum", 0);
					String url = json.optString("url", "");
					// magazine
					JSONObject magObj = json.getJSONObject("magazine");
					String magicUpdateURL = magObj.optString("updateUrl", "");
					saveMagicUpdateUrl(magicUpdateURL);					
					saveUpdateSettings(maxnum, url, flag);
				} else {
					clearUpdateSettings();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				clearUpdateSettings();
			}
		}
	}
	
	/**
	 * Any request still running is cancelled first, so only the latest call's reply is acted on.
	 * Nothing is sent when the stored flag is not y, the stored URL is empty, or the provider
	 * yields no items.
	 */
	public void checkUpdate(UpdateListProvider provider) {
		cancelRequest();
		String url = getCheckUrl();
		boolean enable = isCheckEnabled();
		if(enable) {
			updateListener = provider;
			String ids = buildRequestIds();
			if(!StringUtil.isEmptyNull(ids) && !StringUtil.isEmptyNull(url)) {
				// The body is ids= followed by the JSON built in buildRequestIds, for example
				// ids={"ebk3":[5],"magazine":[12]}.
				String postBody = "ids=" + ids;
				httpChannel = new HttpChannel();
				httpChannel.setOnHttpEventListener(new HttpEventListener() {
					@Override
					public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object eventObject) {
						switch (eventType) {
						// Only EVENT_ON_FINISH_STRING is acted on, and its payload is taken as the
						// response text.
						case HttpConstants.EVENT_ON_FINISH_STRING:
							parseMagazineResponse((String) eventObject);
							break;
							
						default:
							break;
						}
					}
				});
				try {
					httpChannel.getUrlString(url, postBody.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void cancelCheckUpdate() {
		cancelRequest();
		updateItems = null;
		cancelled = true;		
	}
	
	/**
	 * The while loop runs at most once and serves as a breakable block. A code other than "0" or a
	 * missing body ends it with an empty list. Entries with id 0 are skipped, and a JSON error
	 * part way through keeps the items already read.
	 */
	private void parseMagazineResponse(String response) {
		ArrayList<BookUpdateItem> items = new ArrayList<BookUpdateItem>();
		while (!StringUtil.isEmptyNull(response)) {
			try {
				JSONObject json = new JSONObject(response);
				String code = json.optString("code", "");
				if(!code.equals("0"))
					break;
				json = json.optJSONObject("body");
				if(json == null)
					break;
				json.optJSONArray("ebk3");
				JSONArray magicArray = json.optJSONArray("magazine");
				int magicSize = magicArray == null ? 0 : magicArray.length();
				for (int i = 0; i < magicSize; i++) {
					json = magicArray.getJSONObject(i);
					int id = json.optInt("id", 0);
					int vid = json.optInt("vId", 0);
					if(id == 0)
						continue;					
					BookUpdateItem item = new BookUpdateItem();
					// mMaxId carries the remote vId, which applyMagicUpdate compares with the
					// local maximum.
					item.mMaxId = vid;
					item.mUpdateType = BookUpdateItem.UpdateType.MAGIC;					
					item.add("magicId", id);
					items.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		processUpdateItems(items);
	}
	
	private void processUpdateItems(ArrayList<BookUpdateItem> items) {
		int size = items == null ? 0 : items.size();
		for (int i = 0; i < size; i++) {
			BookUpdateItem item = items.get(i);
			switch (item.mUpdateType) {
			case MAGIC:
				applyMagicUpdate(item);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * For remote vId 8 and local maximum 6, mNewChapCount becomes 8 and the shelf is notified. For
	 * remote vId 6 it is reset to 0 and no notification is sent. The book id comes from
	 * updateItems, so a magazine id not in that list finds no book.
	 */
	private void applyMagicUpdate(BookUpdateItem item) {
		if(!cancelled) {
			int id = item.get("magicId");
			if(id != -1) {
				int localMaxId = getLocalMaxVId(id);
				boolean hasUpdate = item.mMaxId > localMaxId ? true : false;
				int bookId = findBookIdByMagicId(id);
				if(bookId != 0) {
					BookItem book = DBAdapter.getInstance().queryBookID(bookId);
					if(book != null) {
						book.mNewChapCount = hasUpdate ? item.mMaxId : 0;
						DBAdapter.getInstance().updateBook(book);
						if(hasUpdate) {
							if(!cancelled)
								ShelfSyncManager.getInstance().onDataChanged();
						}
					}					
				}
			}			
		}		
	}
	
	/**
	 * Returns 0 when updateItems is null or holds no magazine item with this id, and
	 * applyMagicUpdate treats 0 as no book.
	 */
	private int findBookIdByMagicId(int magicId) {
		int size = updateItems == null ? 0 : updateItems.size();
		for (int i = 0; i < size; i++) {
			BookUpdateItem item = updateItems.get(i);
			if(item.mUpdateType == BookUpdateItem.UpdateType.MAGIC) {
				if(item.get("magicId") == magicId) {
					return item.mBookId;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Takes the highest numeric mVId among locally loaded periodicals. Returns 0 when nothing
	 * loads or the load code is not "0", so any remote vId above 0 then counts as an update.
	 */
	private int getLocalMaxVId(int magicId) {
		int max = 0;
		MagicLoader magic = new MagicLoader();
		MagicLoader.MagicLoadResult result = magic.sysTryLoadLocal(magicId);
		if(result != null) {
			if(!StringUtil.isEmptyNull(result.code) && result.code.equals("0")) {
				int size = result.periodicals == null ? 0 : result.periodicals.size();
				for (int i = 0; i < size; i++) {
					MagicPeriodical period = result.periodicals.get(i);
					int vid = StringUtil.isEmptyNull(period.mVId) ? 0 : 
							Integer.parseInt(period.mVId);
					if(max < vid)
						max = vid;
				}
			}
		}
		return max;
	}
	
	/**
	 * Stores the provider's list in updateItems as a side effect, and returns an empty string when
	 * there is no provider or no items. A magazine id of -1 is left out of the JSON, but its item
	 * stays in updateItems.
	 */
	private String buildRequestIds() {
		if(updateListener == null)
			return "";
		int max = getMaxNum();
		updateItems = updateListener.getUpdateList(max);
		int size = updateItems == null ? 0 : updateItems.size();
		if(size == 0)
			return "";		
		JSONObject sobj = new JSONObject();
		JSONArray ebk3Array = new JSONArray();
		JSONArray magicArray = new JSONArray();
		for (int i = 0; i < size; i++) {
			BookUpdateItem item = updateItems.get(i);
			switch (item.mUpdateType) {
			case MAGIC:
				int id = item.get("magicId");
				if(id != -1)
					magicArray.put(id);
				break;

			case EBK3:
				ebk3Array.put(item.mBookId);
				break;

			default:
				break;
			}
		}
		try {
			sobj.put("ebk3", ebk3Array);
			sobj.put("magazine", magicArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sobj.toString();
	}
	
	private void cancelRequest() {
		if(httpChannel != null) {
			httpChannel.cancel();
		}
		httpChannel = null;
	}
	
	/**
	 * Only a stored flag of y, in any case, enables checking; clearUpdateSettings stores an empty
	 * string.
	 */
	private boolean isCheckEnabled() {
		String flag = SPHelperTemp.getInstance().getString(FLAG_KEY, "");
		return flag.equalsIgnoreCase("y");
	}
	
	private String getCheckUrl() {
		return SPHelperTemp.getInstance().getString(URL_KEY, "");
	}
	
	private int getMaxNum() {
		return SPHelperTemp.getInstance().getInt(MAX_NUM_KEY, 0);
	}
	
	private void clearUpdateSettings() {
		SPHelperTemp.getInstance().setInt(MAX_NUM_KEY, 0);
		SPHelperTemp.getInstance().setString(URL_KEY, "");
		SPHelperTemp.getInstance().setString(FLAG_KEY, "");
		SPHelperTemp.getInstance().setString(MAGIC_URL_KEY, "");
	}
	
	private void saveMagicUpdateUrl(String url) {
		SPHelperTemp.getInstance().setString(MAGIC_URL_KEY, url);
	}
	
	private void saveUpdateSettings(int num, String url, String flag) {
		SPHelperTemp.getInstance().setInt(MAX_NUM_KEY, num);
		SPHelperTemp.getInstance().setString(URL_KEY, url);
		SPHelperTemp.getInstance().setString(FLAG_KEY, flag);
	}
	
}
