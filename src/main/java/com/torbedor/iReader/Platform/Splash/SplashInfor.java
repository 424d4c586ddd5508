/*
 * Parses one splash entry from JSON, decides whether its time window has ended, and keeps a local
 * copy of its image in step with that. init fills the fields and then calls load. For an expired
 * or URL-less entry, load deletes the cached and partial files. Otherwise it starts download, but
 * only when no file exists and SplashDownloadRegistry holds no entry for the path. download
 * resumes into a .tmp file and stores the expected length in SPHelperTemp under the URL's MD5. It
 * renames the .tmp file into place only when its size matches that length.
 */
package com.torbedor.iReader.Platform.Splash;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.ProgressInfo;

import java.io.Serializable;

import org.json.JSONObject;

public class SplashInfor implements Serializable
{
	private static final long serialVersionUID = -7735804057137253410L;
	// 闪屏的动作
	public String mAction;
	// 动作对应数据
	public String mActionData;
	// 闪屏显示时间
	public long mShowTime;
	// 闪屏开始时间
	private long mStartTime;
	// 闪屏结束时间
	public long mEndTime;
	// 闪屏地址
	private String mSplashUrl;
	// 闪屏是否过期
	public boolean isExpired;
	// 存储文件目录
	public String mFilePath;
	// 闪屏id
	public int mId;
	private HttpChannel mChannel;
	private String mFileTmp;
	protected String mUnique;

	// 重试次数
	private int mRetry;
	private static final int RETRY_COUNT = 3;

	protected SplashInfor()
	{
	}

	protected boolean init(String str)
	{
		boolean success = false;
		// Starts as expired, so empty input, or a parse failure before the time fields, leaves the
		// entry treated as expired.
		isExpired = true;
		if (StringUtil.isEmptyNull(str))
		{
			return success;
		}
		JSONObject json = null;
		try
		{
			json = new JSONObject(str);
			mSplashUrl = json.optString("splashurl", "");
			mStartTime = json.optLong("starttime", 0l);
			mEndTime = json.optLong("endtime", 0l);
			mShowTime = json.optLong("showtime", 0l);
			String action = json.optString("action", "");
			String data = json.optString("data", "");
			long curDate = DATE.currDateLong();
			// A zero start or end time also counts as expired; for example, start 100, end 200 and
			// current time 250 gives expired.
			isExpired = curDate > mEndTime || mStartTime == 0 || mEndTime == 0;
			if (!StringUtil.isEmptyNull(action) && !StringUtil.isEmptyNull(data))
			{
				mAction = action;
				mActionData = data;
				LOG.I("LOG", "Splash Data Action:" + mAction + "ActionData:" + mActionData);
			}
			mUnique = MD5.getMD5(mSplashUrl);
			mFilePath = PATH.getSkinDir() + mUnique;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Success needs both times and the URL, regardless of expiry, and load still runs whether
		// or not this holds.
		success = mStartTime > 0 && mEndTime > 0 && !StringUtil.isEmptyNull(mSplashUrl);
		load();
		return success;
	}

	private void load()
	{
		mFileTmp = mFilePath + ".tmp";
		if (isExpired || StringUtil.isEmptyNull(mSplashUrl))
		{
			FILE.delete(mFilePath);
			FILE.delete(mFileTmp);
			SPHelperTemp.getInstance().setInt(mUnique, 0);
			return;
		}
		if (!SplashDownloadRegistry.isRunnable(mFilePath) && !FILE.isExist(mFilePath))
		{
			SplashDownloadRegistry.addRunnable(mFilePath, this);
			download();
		}
	}

	private void download()
	{
		if (mChannel != null)
		{
			mChannel.cancel();
			mChannel = null;
		}
		// A stored length of 0 means no partial download is known, so any leftover .tmp file is
		// dropped and the transfer starts over.
		int downloadLen = SPHelperTemp.getInstance().getInt(mUnique, 0);
		if (downloadLen == 0)
		{
			FILE.delete(mFileTmp);
		}
		if (!FILE.isExist(mFilePath))
		{
			mChannel = new HttpChannel();
			mChannel.setOnHttpEventListener(new HttpEventListener()
			{
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data)
				{
					// 下载完成
					if (eventType == HttpConstants.EVENT_ON_FINISH_FILE)
					{
						if (FILE.isExist(mFileTmp))
						{
							int totalLen = (int) FILE.getSize(mFileTmp);
							// A mismatch with the length recorded on the first receive means the
							// file is incomplete. It is discarded and the stored length reset, so
							// the next attempt starts clean.
							if (totalLen != SPHelperTemp.getInstance().getInt(mUnique, 0))
							{
								FILE.delete(mFileTmp);
								SPHelperTemp.getInstance().setInt(mUnique, 0);
							} else
							{
								FILE.rename(mFileTmp, mFilePath);
							}
						}
						SplashDownloadRegistry.removeRunable(mFilePath);
					} else if (eventType == HttpConstants.EVENT_ON_ERROR)
					{
						// 下载出错
						if (mRetry < RETRY_COUNT)
						{
							mRetry++;
							download();
						} else
						{
							SplashDownloadRegistry.removeRunable(mFilePath);
						}
					} else if (eventType == HttpConstants.EVENT_ON_RECV)
					{
						// 收到数据，记录文件总长度
						int downloadLen = SPHelperTemp.getInstance().getInt(mUnique, 0);
						if (downloadLen == 0)
						{
							ProgressInfo recvData = (ProgressInfo) data;
							SPHelperTemp.getInstance().setInt(mUnique, recvData.contentLength);
						}
					}
				}
			});
			mChannel.getUrlFileContinue(mSplashUrl, mFileTmp);
		}

	}

}
