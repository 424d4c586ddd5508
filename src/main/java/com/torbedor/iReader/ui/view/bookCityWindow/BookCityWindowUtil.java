/*
 * Static helpers for a once-per-day popup: a date gate read from preferences, choosing the entry
 * with the lowest id from a JSON array, and removing an entry by id from the task record stored
 * under key "10". It also deletes a task file by order id, builds an ampersand-prefixed query
 * string, and logs an event carrying the network type and popup id.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskStorage;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCityWindowUtil {
	
	public final static String WINDOW_SHOWED_TIME = "window_showed_time";
	
	public final static int WINDOW_SIZE_SMALL = 1;
	
	public final static int WINDOW_SIZE_MIDDLE = 2;
	
	public final static int WINDOW_SIZE_LARGER = 3;
	
	public BookCityWindowUtil() {
	}
	
	/**
	 * Returns false only when the stored value parses to the same number Util.getCurrDate returns
	 * now; a missing or empty value always allows the popup.
	 */
	public static boolean isAllowShowWindow(){
		String lastTime = SPHelperTemp.getInstance().getString(WINDOW_SHOWED_TIME, "");
		if(!TextUtils.isEmpty(lastTime)){
			int currentTime = Util.getCurrDate();
			int showedTime = Integer.valueOf(lastTime);
			if(currentTime==showedTime)
				return false;
		} 
		return true;
	}
	
	/**
	 * Returns null for "null", empty input, an empty array or any parse error. Objects lacking
	 * "id" count as 0 through optInt.
	 */
	public static JSONObject queryFirstPriorityData(String jsonStr){
		JSONObject reJBundleData = null;
		if(!"null".equalsIgnoreCase(jsonStr) && !TextUtils.isEmpty(jsonStr)){
			try {
				JSONArray jArray = new JSONArray(jsonStr);
				if (jArray.length() == 0) {
					return reJBundleData;
				}
				JSONObject jObject;
				int minId = -1;
				ArrayList<Integer> tempList = new ArrayList<Integer>();
				for (int i = 0; i < jArray.length(); i++) {
					jObject = (JSONObject) jArray.get(i);
					int priorityId;
					priorityId = jObject.optInt("id");
					tempList.add(priorityId);
					// The -1 start value means the first element always seeds minId.
					if (minId == -1) {
						minId = priorityId;
					} else if (priorityId < minId) {
						minId = priorityId;
					}
				}	
				// Example: ids 5, 2, 7 give minId 2 and index 1; with repeated ids indexOf picks
				// the earliest match.
				reJBundleData = (JSONObject) jArray.get(tempList.indexOf(minId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reJBundleData;
	}
	
	/**
	 * Example: stored data ids [3, 4, 3] with id 3 leaves [4]. The rebuilt array alone is written
	 * back under "10", not the object that wrapped it in "data".
	 */
	public static void updateDailyMsg(int id){
		String clientTaskData = TaskStorage.getInstance().open("10");
		if(!"null".equalsIgnoreCase(clientTaskData) && !TextUtils.isEmpty(clientTaskData)){
			try {
				JSONArray newJArray = new JSONArray();
				JSONObject jBundle = new JSONObject(clientTaskData);
				String data = jBundle.optString("data");
				
				JSONArray jArray = new JSONArray(data);
				JSONObject jObject;
				for(int i=0;i<jArray.length();i++){
					jObject = (JSONObject) jArray.get(i);
					if(id==jObject.optInt("id")){
						continue;
					}else{
						newJArray.put(jObject);
					}
				}
				TaskStorage.getInstance().update("10",newJArray.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A file that does not exist counts as deleted, so false means only that delete failed.
	 */
	public static boolean deleteTaskFile(String orderID) {
		String path = TaskStorage.getInstance().getPath(orderID);
		boolean isDeleted;
		File mSourceFile = new File(path);
		if (mSourceFile.exists()) {
			isDeleted = mSourceFile.delete();
		} else {
			isDeleted = true;
		}
		return isDeleted;
	}
	
	/**
	 * Every part begins with '&', so the result is meant to be appended to an existing query; p4
	 * is a fixed value.
	 */
	public static String buildRequestArgs(){
		String args_p3 = "&p3=" + Device.APP_UPDATE_VERSION;
		String args_p5 = "&p5=" + DeviceInfor.getLCDType();
		String args_p21 = "&p21=" + DeviceInfor.getNetType(APP.getAppContext());
		String args_usr = "&usr=" + Account.getInstance().getUserName();
		return args_p3 + "&p4=501654" + args_p5 +args_p21 + args_usr;
	}
	
	/**
	 * Both values are sent as strings under the event name task_order.
	 */
	public static void setDailyEvent(String task_order, int popID){
		ArrayMap<String, String> args = new ArrayMap<String, String>();
		args.put("network", ""+Device.getNetType());
		args.put("popID", ""+popID);
		BEvent.event(task_order, args);
	}
}
