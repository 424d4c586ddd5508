/*
 * Holds one chapter ad as parsed by ChapterAdvHelper.parseAdvJson, with its schedule, targeting,
 * timing and raw source JSON.
 */
package com.torbedor.iReader.chapadv;

public class ChapterAdvertise {
	/**
	 * These constants are the mChapterType codes for whole book, listed chapters and chapter
	 * range.
	 */
	public static final int CHAPTER_TYPE_ALL = 0;
    public static final int CHAPTER_TYPE_IDS = 1;
    public static final int CHAPTER_TYPE_SECTION = 2; 
	public int mScheduleId;
	public int mScheduleVersion;
	public int mPriority;
	public int mAdvId;
	public String mAdvType;
	/**
	 * 投放类型，0：全本，1：指定章节，2：章节区间
	 */
	public int mChapterType;
	public String mChapters;
	public int mActionType;
	public String mActionUrl;
	/**
	 * Epoch milliseconds, as compared in isPremature and isOutOfDate.
	 */
	public long mStartTime;
	public long mEndTime;
	public long mTimestamp;
	public int mShowTimes;
	public int mSessionNum;

	public String mBookId;
    public String mSourceJson;
}
