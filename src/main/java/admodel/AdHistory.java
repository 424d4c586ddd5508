/*
 * Counts how many times each ad was shown at each position on each calendar day, and persists the
 * counts as JSON. createByFile loads the records, setShowTimes bumps an existing record or creates
 * a new one, getShowTimes reads a count back, and writeToFile saves the whole list. Between these
 * calls the counts live only in memory, so a caller must write the file to keep them.
 */
package admodel;

import android.text.TextUtils;

import ad.DeviceUtils;
import ad.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来记录广告投放的历史情况
 */

public class AdHistory {
	/**
	 * The persisted layout is an object whose "r" array holds records with "id", "pos", "day" and
	 * "times".
	 */
	static final String RECORDS_KEY = "r";
	static final String ID_KEY = "id";
	static final String POS_KEY = "pos";
	static final String TIMES_KEY = "times";
	static final String DAY_KEY = "day";

	private List<DayRecord> records = new ArrayList<DayRecord>();

	private AdHistory() {
	}

	/**
	 * Always returns a history, which is empty when the file is missing, empty or not valid JSON.
	 * A throw partway through, such as a record without "times", stops loading but keeps the
	 * records already read.
	 */
	public static AdHistory createByFile(String filepath) {
		AdHistory history = new AdHistory();
		if (FileUtils.isExist(filepath)) {
			String jsonHistory = FileUtils
					.read(filepath);
			if (!TextUtils.isEmpty(jsonHistory)) {
				try {
					JSONObject obj = new JSONObject(jsonHistory);
					JSONArray array = obj.optJSONArray(RECORDS_KEY);

					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject record = array.getJSONObject(i);
							if (record != null) {
								String day = record.optString(DAY_KEY);
								String pos = record.optString(POS_KEY);
								String id = record.optString(ID_KEY);
								int times = record.getInt(TIMES_KEY);
								// Records missing a day, position or id are dropped; "times"
								// itself must be present, because getInt throws when it is absent.
								if (!TextUtils.isEmpty(day) && !TextUtils.isEmpty(pos)
										&&  !TextUtils.isEmpty(id)) {
									history.records.add(new DayRecord(id, pos, day, times));
								}
							}
						}
					}
				} catch (Throwable e) {
				}
			}
		}
		return history;
	}

	/**
	 * Each record becomes one object under "r", and a record that fails to serialize is skipped.
	 * Any other failure, including the file write, is swallowed silently.
	 */
	public void writeToFile(String filePath) {
		try {
			JSONObject jsonHistory = new JSONObject();
			JSONArray array = new JSONArray();
			for (DayRecord record : records) {
				if (record != null) {
					try {
						JSONObject obj = new JSONObject();
						obj.put(ID_KEY, record.id);
						obj.put(POS_KEY, record.position);
						obj.put(DAY_KEY, record.day);
						obj.put(TIMES_KEY, record.times);
						array.put(obj);
					} catch (JSONException e) {
					}
				}
			}
			jsonHistory.put(RECORDS_KEY, array);
			byte[] datas = jsonHistory.toString().getBytes("utf-8");
			FileUtils.writeFile(datas, filePath);
		} catch (Exception e) {
		}
	}

	/**
	 * time is in epoch milliseconds. A time of 0, an empty id or position, or no record for that
	 * day all yield 0.
	 */
	public int getShowTimes(long time, String adId, String adPos) {
		if (time == 0 || TextUtils.isEmpty(adId) || TextUtils.isEmpty(adPos))
			return 0;
		Date now = new Date(time);
		DayRecord record = findRecord(now, adId, adPos);
		return record == null ? 0 : record.times;
	}

	/**
	 * The first show of a day adds a record with times 1, and each later call for the same day
	 * increments it.
	 */
	public void setShowTimes(Date time, String adId, String adPos) {
		DayRecord record = findRecord(time, adId, adPos);
		if (record == null) {
            String day = DeviceUtils.getDateDay(time);
            records.add(new DayRecord(adId, adPos, day, 1));
		} else
			record.times++;
	}

	/**
	 * Matches on id, position and the day string derived from time, so the same ad at another
	 * position or on another day has its own count.
	 */
	private DayRecord findRecord(Date time, String adId, String adPos) {
		if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(adPos))
			return null;
		
		String day = DeviceUtils.getDateDay(time);
		for (int i = 0; i < records.size(); i++) {
			DayRecord record = records.get(i);
			if (record != null && adId.equals(record.id) 
					&& adPos.equals(record.position) && day.equals(record.day)) {
				return record;
			}
		}
		return null;
	}
	
	/**
	 * One counter row: the number of shows of one ad at one position on one day.
	 */
	static class DayRecord {
		public String id;
		public String day;
		public int times;
		public String position;

		public DayRecord(String id, String pos, String day, int times) {
			this.id = id;
			this.day = day;
			this.times = times;
			this.position = pos;
		}
	}

}
