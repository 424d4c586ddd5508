/*
 * Sends HTTP requests for danmu counts, danmu pages and danmu publishing, and parses the JSON
 * replies into Danmu objects or nested count maps. Each request method builds its own gzip-enabled
 * HttpChannel, appends query parameters to a base URL, passes it through URL.appendURLParam and
 * reports results to the caller's listeners. The caller then feeds the response string into one of
 * the parse methods. The only shared state is the last book and chapter passed to getDanmuCount,
 * which it uses to skip a repeated count request.
 */
package app.danmu;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCacheAvailableListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmuApi {

	/**
	 * Set only by getDanmuCount and never cleared, so asking again for the same book and chapter
	 * pair sends nothing until a different pair has been requested in between.
	 */
	private String lastBookId;
	private int lastChapterId;

	/**
	 * Empty TypeReference subclass; the anonymous subclass created from it in
	 * parseDanmuChapeterMap keeps the nested generic type, so fastjson builds Integer-keyed
	 * HashMaps instead of plain JSON objects.
	 */
	class DanmuChapterMapType<T> extends TypeReference<T>{
		
	}
	
	// 获取书籍章节弹幕数量
	public void getDanmuCount(String bookId, int chapterId, int type, HttpEventListener listener,HttpCacheAvailableListener cacheListener) {
		// bookId must be non-null, since equals is called on it.
		if(bookId.equals(lastBookId)&&chapterId==lastChapterId) {
			return;
		}
		lastBookId=bookId;
		lastChapterId=chapterId;
		HttpChannel hc = new HttpChannel();
		hc.enableGZip();
		hc.setOnHttpEventListener(listener);
		hc.setOnHttpCacheAvailableListener(cacheListener);
		String url = URL.URL_CARTOON_DANMU_COUNT + "&usr="
				+ Account.getInstance().getUserName() + "&bookId=" + bookId
				+ "&startChapterId=" + String.valueOf(chapterId)
				+ "&fetchData=0&step=0";
		hc.getUrlString(URL.appendURLParam(url), type, 1);
	}

	public void getDanmuList(String bookId, int chapterId, int bookPage,int type,
			HttpEventListener listener, HttpCacheAvailableListener cacheListener) {
		HttpChannel hc = new HttpChannel();
		hc.enableGZip();
		hc.setOnHttpEventListener(listener);
		hc.setOnHttpCacheAvailableListener(cacheListener);
		String url = URL.URL_CARTOON_DANMU + "&bookId=" + bookId + "&chapterId="
				+ String.valueOf(chapterId) + "&page=" + bookPage;
		hc.getUrlString(URL.appendURLParam(url), type, 1);
	}

	public HttpChannel publisDanmu(String danmuTxt, String bookId,
			int chapterId, int bookPage, HttpEventListener listener) {
		HttpChannel hc = new HttpChannel();
		hc.enableGZip();
		hc.setOnHttpEventListener(listener);
		StringBuilder url = new StringBuilder();
		url.append(URL.URL_CARTOON_DANMU_PUBLISH).append("&bookId=")
				.append(bookId).append("&chapterId=").append(chapterId)
				.append("&bookPage=").append(bookPage);
		ArrayMap<String,String> postData=new ArrayMap<String,String>();
		postData.put("content", danmuTxt);
		try {
			// The content goes into the UTF-8 request body as a sorted parameter string, not into
			// the URL; every Java platform must support UTF-8, so the catch is not reached in
			// practice, and the channel is returned either way.
			hc.getUrlString(URL.appendURLParam(url.toString()),
					Util.getSortedParamStr(postData).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hc;
	}

	public ArrayList<Danmu> parseDanmuList(String result) {
		try {

			JSONObject json = new JSONObject(result);
			// A missing body or data key causes a null dereference that the catch turns into a
			// null return, so callers must handle null as well as an empty list.
			JSONArray datas = json.optJSONObject("body").optJSONArray("data");
			ArrayList<Danmu> danmuList = new ArrayList<Danmu>();
			danmuList.addAll(JSON.parseArray(datas.toString(), Danmu.class));
			return danmuList;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public Danmu parseDanmu(String result) {

		try {

			final JSONObject json = new JSONObject(result);
			final String msg = json.optString("msg");
			if("Success".equals(msg)){
				JSONObject bullDataObj = json.optJSONObject("body").optJSONObject(
						"bulletData");
				return JSON.parseObject(bullDataObj.toString(), Danmu.class);
			}else{
				APP.getCurrHandler().post(new Runnable() {
					@Override
					public void run() {
						APP.showToast(msg);
						APP.hideProgressDialog();
					}
				});
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	
	}
	
	public HashMap<Integer,HashMap<Integer,Integer>> parseDanmuChapeterMap(String result){
	
		try {
			JSONObject json = new JSONObject(result);
			int rs = json.optInt("code");
			if(rs==0){
				JSONObject body = json.optJSONObject("body");
				String mapStr = body.optString("chapter_counts");
				// A chapter_counts string with no nested object yields an empty map, while a
				// non-zero code or a parse failure yields null.
				if(mapStr.contains(":{")){
					return JSON.parseObject(mapStr, new DanmuChapterMapType<HashMap<Integer,HashMap<Integer,Integer>>>(){
						
					});
				}else{
					return new HashMap<Integer, HashMap<Integer,Integer>>();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

}
