/*
 * Singleton that stores each reading session in ExperienceDb and uploads the stored history in one
 * signed POST once pending read time reaches 10. addReadTime inserts the record and adds to
 * pendingReadTime. When no upload is running and the threshold is met, it schedules uploadTasks
 * after a random delay. uploadTasks claims the uploading flag under the instance lock on a pool
 * thread, builds JSON from every stored row and posts it; the HTTP callback or a caught exception
 * then calls onUploadFinished. Sessions added during an upload are kept in unsentTasks so they
 * survive the table clear on success.
 */
package com.torbedor.iReader.account.ui;

import android.database.Cursor;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.ExperienceDb;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.ReadTaskUtil;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import app.logupload.TopicConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读时长上传
 * 
 *
 */
public class ReadTimeUploader {

	/** 达到该阈值后再触发上传，上传时会一起上传历史阅读记录数据 */
	private static final int uploadThreshold = 10;
	
	private static ReadTimeUploader instance = new ReadTimeUploader();
	
	private int pendingReadTime;

	private volatile boolean uploading;

	/** 上传过程中新增、未包含在本次上传数据中的阅读记录 */
	private final List<ReadTask> unsentTasks = new ArrayList<ReadTask>();

	private int unsentReadTime;

	private static final String todayReadTimeTag = "today_read_time_tag";

	private ReadTimeUploader() {
		init();
	}
	
	public static ReadTimeUploader getInstance() {
		return instance;
	}
	
	public void init() {
		// Seeds pendingReadTime from the stored accumulated time, so time recorded before a
		// restart counts toward the threshold.
		int time = ExperienceDb.getInstance().queryReadAccumulateTime();
		pendingReadTime = time; 
	}
	
	/**
	 * 添加阅读时长
	 * @param bookName
	 * @param bookPath
	 * @param bookId
	 * @param readTime
	 */
	public void addReadTime(String bookName,String bookPath, int bookId,int readTime)
	{
        Date date = new Date(DATE.getFixedTimeStamp());
		ReadTask readTask = new ReadTask(date, bookName, bookPath);
		readTask.setBookId(String.valueOf(bookId));
		readTask.setReadTime(readTime);
		addTodayReadTime(readTime);
		// Shares the lock with buildUploadData and onUploadFinished, so a session added during an
		// upload is either read by the query or kept in unsentTasks.
		synchronized (this) {
			ExperienceDb.getInstance().insertReadRecord(readTask);
			pendingReadTime += readTime;
			if (isUploading()) {
				unsentTasks.add(readTask);
				unsentReadTime += readTime;
			}
		}
		// Checked outside the lock, so two calls can both schedule an upload; uploadTasks rechecks
		// under the lock, so only one runs at a time.
		if (!isUploading() && pendingReadTime >= uploadThreshold)
		{
			// 随机延迟后再上传
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					uploadTasks();
				}
			}, new Random().nextInt(60) * 1000);
		}

	}
	public void addTodayReadTime(int readTime) {
		// Stored as "millis,total"; the old total is kept only when its timestamp is under 24
		// hours from now and on the same day of month. Example: "T,300" from this morning plus 60
		// gives 360, while an entry from yesterday restarts at 60.
		String str = SPHelper.getInstance().getString(todayReadTimeTag, null);
		if (!TextUtils.isEmpty(str)) {
			String[] s = str.split(",");
			long date = Long.parseLong(s[0]);
			long current = System.currentTimeMillis();
			Date day = new Date();
			Date time = new Date(date);
			if ((Math.abs(date - current) < 24 * 60 * 60 * 1000) && (day.getDate() == time.getDate())) {
				readTime = Integer.parseInt(s[1]) + readTime;
			}
		}
		// The timestamp is refreshed on every call, so it marks the latest addition and not the
		// start of the day.
		SPHelper.getInstance().setString(todayReadTimeTag, (System.currentTimeMillis() + "," + readTime));
	}
	/** 
	 * 当前用户今天的阅读时间
	 */
	public String getTodayReadTime() {
		String str = SPHelper.getInstance().getString(todayReadTimeTag, null);
		if (!TextUtils.isEmpty(str)) {
			String[] s = str.split(",");
			long date = Long.parseLong(s[0]);
			long current = System.currentTimeMillis();
			Date day = new Date();
			Date time = new Date(date);
			// Uses the same same-day test as addTodayReadTime; otherwise today's time is reported
			// as "0".
			if ((Math.abs(date - current) < 24 * 60 * 60 * 1000) && (day.getDate() == time.getDate())) {
				return s[1];
			}
		}
		return "0";
	}
	public void uploadTasks()
	{
		if (!isUploading())
		{
			ThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized(ReadTimeUploader.this)
						{
							if (isUploading())
							{
								return;
							}
							uploading = true;
						}
						Map<String,String>postdata = buildUploadData();
						CachedHttpClient mChannel = new CachedHttpClient(new HttpChannelListener() {
							@Override
							public void onHttpEvent(int msgType, Object obj) {
								switch (msgType) {
								// EVENT_ON_ERROR ends as a failure, and EVENT_ON_FINISH_STRING
								// passes the response text to isUploadSuccess. Other types leave
								// uploading set until one of these two arrives.
								case HttpConstants.EVENT_ON_ERROR:
									onUploadFinished(false);
									break;
								case HttpConstants.EVENT_ON_FINISH_STRING:
									onUploadFinished(ReadTaskUtil.isUploadSuccess((String)obj));
									break;
								default:
									break;
								}
							}
						});
						mChannel.onPost(URL.appendURLParamNoSign(URL.URL_UPLOAD_EXPERIENCE_READ), postdata);
					} catch (JSONException e) {
						onUploadFinished(false);
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						onUploadFinished(false);
						e.printStackTrace();
					}catch (IndexOutOfBoundsException e) {
						onUploadFinished(false);
						e.printStackTrace();
					}
			

				}
			});

		}
	}
	
	private Map<String,String> buildUploadData() throws JSONException
	{
		ArrayMap<String, String> postData = new ArrayMap<String, String>();
		JSONObject readHistoryJson = new JSONObject();
		JSONArray dataArray = new JSONArray();
		Cursor mCursor = null;
		synchronized (this) {
		// Sessions added after uploading was set but before this point are already in the table
		// and read by the query below, so they are dropped from unsentTasks.
		unsentTasks.clear();
		unsentReadTime = 0;
		try {
			mCursor = ExperienceDb.getInstance().queryAllData();
			while (mCursor.moveToNext()) {
				JSONObject jo = new JSONObject();
				String mBookId = mCursor.getString(mCursor.getColumnIndex("bookid"));
				String mBookPath = mCursor.getString(mCursor.getColumnIndex("bookpath"));
				String mBookReadTime = mCursor.getString(mCursor.getColumnIndex("readtime"));
				jo.put("book_id", mBookId);
				// book_name is filled from the bookpath column.
				jo.put("book_name", mBookPath);
				jo.put("read_time", mBookReadTime);
				dataArray.put(jo);
			}
		}
		catch (Exception e) {
			
		} finally {
			// Errors while reading rows are swallowed, so the rows read so far are still sent; the
			// cursor is closed either way.
			Util.close(mCursor);
		}
		}

		readHistoryJson.put("read_history", dataArray);

		postData.put("data", Util.urlEncode(readHistoryJson.toString()));
		// The same URL-encoded JSON is sent as data and hashed by Security.hash for sign.
		postData.put("sign", Security.hash(Util.urlEncode(readHistoryJson.toString())));
		postData.put("topic", TopicConfig.CONFIG_TOPIC_USER_EXPERIENCE);
		postData.put("sign_type", "RSA");

		return postData;
	}
	
	private boolean isUploading() {
		return this.uploading;
	}

	/**
	 * Records are cleared only on success, keeping those added after the upload data was built.
	 * pendingReadTime resets on failure, so records kept after a failure are resent once the
	 * threshold is reached again.
	 */
	private synchronized void onUploadFinished(boolean bySuccess) {

		pendingReadTime = 0;
		if (bySuccess) {
			// Example: if sessions of 3 and 4 arrived during the upload, the table ends with just
			// those two and pendingReadTime is 7.
			ExperienceDb.getInstance().clearExperienceReadData();
			for (ReadTask task : unsentTasks) {
				ExperienceDb.getInstance().insertReadRecord(task);
			}
			pendingReadTime = unsentReadTime;
		}
		unsentTasks.clear();
		unsentReadTime = 0;
		this.uploading = false;
	}
	
}
