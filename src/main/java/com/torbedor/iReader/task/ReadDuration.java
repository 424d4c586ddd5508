/*
 * Measures how long one book is read or played across repeated start and pause calls. Once the
 * total reaches 30 seconds, it reports a reading_time event and passes the whole seconds to
 * TaskMgr.addReadTask. Builder-style setters fill in book, chapter and play details. start() opens
 * a timed span on the uptime clock, pause() adds that span to mSavedDuration, and event() ends the
 * session and resets the timing fields. Started instances sit in a static list, so eventOnCrach()
 * can report every unfinished session with a crash mark.
 */
package com.torbedor.iReader.task;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.DATE;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadDuration implements ReadLifecycle {
    public static final String READ_TYPE_COMMON = "read";
    public static final String READ_TYPE_CLUB = "club";
    public static final String READ_TYPE_LISTEN = "listen"; //听
    public static final String READ_TYPE_TTS = "TTS";
    public static final String PLAY_TYPE_ONLINE = "online";
    public static final String PLAY_TYPE_LOCAL = "local";
    /**
     * Minimum total, in milliseconds, that buildEventMap accepts; shorter sessions are dropped
     * when event() clears them.
     */
    public static final int TIME_READ_VALID = 30 * 1000;
    /**
     * Wall-clock stamp from DATE.getFixedTimeStamp, unlike the uptime values used for durations.
     * Zero means start() has not run since the last clear, which makes buildEventMap return null.
     */
    public long mOpenBookBeginTime = 0;
    public String mBookId = "0";
    public String mProgramId = "";
    public String mBookType = "";
    public String mReadType = "";
    public String mPlayType = "";
    /**
     * Uptime at which the current span began; zero means no span is open, which is exactly what
     * isRunning tests.
     */
    public long mBeginTime = 0;
    /**
     * Milliseconds collected from spans already closed by pause().
     */
    public long mSavedDuration = 0;
    public long mReadDuration = 0;
    /**
     * Uptime of the last pause(); start() compares against it to detect a pause longer than one
     * hour.
     */
    public long mPauseTime = 0;
    /**
     * Insertion order is kept and duplicates are dropped, so joinChapters lists each chapter once,
     * in first-read order.
     */
    public Set<String> mChapterSet = new LinkedHashSet<>();
    public int mBookSrc = -1;
    /**
     * Shared by every instance: start() adds this instance, and event() removes it whether or not
     * anything was reported.
     */
    private static List<ReadDuration> sActiveTasks = new ArrayList<>();


    public static ReadDuration create() {
        return new ReadDuration();
    }

    /**
     * Construction goes through create(); init() leaves the timing fields zeroed and the book id
     * at "0".
     */
    private ReadDuration() {
        init();
    }

    public ReadDuration setReadType(String readType) {
        this.mReadType = readType;
        return this;
    }

    public ReadDuration setBookId(String bid) {
        this.mBookId = bid;
        return this;
    }

    public ReadDuration setBookType(String bkType) {
        this.mBookType = bkType;
        return this;
    }

    public ReadDuration appendChapter(String bid, String chapterId) {
        setBookId(bid);
        return appendChapter(chapterId);
    }

    /**
     * A null or empty chapter id is ignored and not added to the set.
     */
    public ReadDuration appendChapter(String chapterId) {
        if (TextUtils.isEmpty(chapterId)) {
            return this;
        }
        mChapterSet.add(chapterId);
        return this;
    }

    public ReadDuration appendPlayParam(String playType, String programId) {
        this.mPlayType = playType;
        this.mProgramId = programId;
        return this;
    }

    public ReadDuration setBookSrc(int bookSrc) {
        this.mBookSrc = bookSrc;
        return this;
    }

    @Override
    public void init() {
        clear();
    }

    @Override
    public void start() {
        // A repeated start() while a span is open returns early, so the open span is neither
        // restarted nor lost.
        if (isRunning()) {
            return;
        }
        // After a pause of more than one hour, the old session is reported and cleared first, so
        // the resumed reading starts a new session with a fresh open time.
        if (isPauseTimeout(mPauseTime)) {
            event(false);
        }
        if (mOpenBookBeginTime == 0) {//只有一次机会
            mOpenBookBeginTime = DATE.getFixedTimeStamp();
        }

        // SystemClock.uptimeMillis does not advance during deep sleep, so time with the device
        // asleep is not counted.
        mBeginTime = uptimeMillis();
        if (TextUtils.isEmpty(mBookId)) {
            mBookId = "0";
        }
        if (!sActiveTasks.contains(this)) {
            sActiveTasks.add(this);
        }
        logState("start", null);
    }

    @Override
    public void pause() {
        // The pause time is recorded even when no span is open, so a second pause() moves the
        // timeout reference forward but adds no time.
        mPauseTime = uptimeMillis();
        if (mBeginTime == 0) {
            return;
        }
        // Example: a begin of 10000 and a pause at 25000 add 15000 ms. Resetting mBeginTime closes
        // the span, so it cannot be added twice.
        long op = mPauseTime - mBeginTime;
        mSavedDuration = mSavedDuration + op;
        mBeginTime = 0;
        logState("pause", null);
    }

    @Override
    public void event(boolean onCrash) {
        ArrayMap<String, String> params = buildEventMap(onCrash);
        if (params != null) {
            BEvent.event("reading_time", params, false);
            // The report and the TaskMgr hand-off happen only when buildEventMap returns a map.
            // Milliseconds are truncated to whole seconds, so 95400 ms becomes 95.
            TaskMgr.getInstance().addReadTask(mBookId, mBookType, (int) (mReadDuration / 1000), mReadType);
            logState("event", params);
        }
        // The session is removed and cleared even when nothing was reported, so an under-30-second
        // session is simply discarded.
        sActiveTasks.remove(this);
        clear();
    }

    /**
     * Resets the timing, book and chapter fields, but leaves mReadType, mPlayType, mProgramId and
     * mReadDuration as they were.
     */
    public synchronized void clear() {
        logState("clear", null);
        mOpenBookBeginTime = 0;
        mBeginTime = 0;
        mSavedDuration = 0;
        mPauseTime = 0;
        mBookId = "0";
        mBookType = "";
        mBookSrc = -1;
        mChapterSet.clear();
    }

    private void logState(String msg, Map params) {
    }

    /**
     * Returns null when start() has not run since the last clear or when the total is under 30 s.
     * Otherwise it stores the total, including a span still open, in mReadDuration and builds the
     * parameters. When a play type is set, it also sends a separate click event as a side effect.
     */
    private ArrayMap<String, String> buildEventMap(boolean crash) {
        if (mOpenBookBeginTime == 0) {
            return null;
        }

        mReadDuration = getReadDuration();
        if (!isValidRead(mReadDuration)) {
            return null;
        }

        ArrayMap<String, String> params = new ArrayMap();
        String beginTime = String.valueOf(mOpenBookBeginTime);
        params.put("begintime", beginTime);
        params.put("readtime", String.valueOf(mReadDuration));
        params.put("bookid", mBookId);
        params.put("tg", mBookType);
        params.put("type", mReadType);
        params.put("cid", joinChapters());
        // The src key is sent only after setBookSrc has changed the -1 default.
        if (mBookSrc != -1) {
            params.put("src", String.valueOf(mBookSrc));
        }

        if (crash) {
            params.put("crash_mark", "true");
        }
        if (!TextUtils.isEmpty(mPlayType)) {
            params.put("play_type", mPlayType);
            //统计听和有声数据

            ArrayMap<String, String> clickParam = new ArrayMap();
            // biz_type is filled only for the club and listen read types; any other type sends the
            // click event without it.
            if (READ_TYPE_CLUB.equals(mReadType)) {
                clickParam.put("biz_type", "knowledge_pay");
            } else if (READ_TYPE_LISTEN.equals(mReadType)) {
                clickParam.put("biz_type", "treader");
            }
            clickParam.put("page_type", "detail");
            clickParam.put("page_key", mBookId);
            clickParam.put("cli_res_type", "eff_play");
            clickParam.put("cli_res_id", mProgramId);
            clickParam.put("play_mode", mPlayType);


            BEvent.clickEvent(clickParam, true, null);
        }
        return params;
    }

    /**
     * Joins the chapter ids with commas in insertion order, so {c1, c2} gives "c1,c2" and an empty
     * set gives "".
     */
    private String joinChapters() {
        if (mChapterSet.size() == 0) {
            return "";
        }
        StringBuilder chapterSb = new StringBuilder();
        int cnt = mChapterSet.size();
        String[] cids = mChapterSet.toArray(new String[cnt]);
        for (int idx = 0; idx < cnt; idx++) {
            String cid = cids[idx];
            if (idx != 0) {
                chapterSb.append(",");
            }
            chapterSb.append(cid);
        }
        return chapterSb.toString();
    }

    private long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Returns the saved time plus the open span, if any. Example: saved 15000, begin 40000 and now
     * 52000 give 27000.
     */
    private long getReadDuration() {
        if (mBeginTime == 0) {
            return mSavedDuration;
        }

        long duration = uptimeMillis() - mBeginTime;
        return mSavedDuration + duration;
    }

    private boolean isValidRead(long duration) {
        return duration >= TIME_READ_VALID;
    }

    private boolean isRunning() {
        return mBeginTime != 0;
    }

    /**
     * Zero means the session was never paused. Otherwise the result is true only after more than
     * 3600000 ms, one hour, of uptime since the pause.
     */
    private boolean isPauseTimeout(long timeMills) {
        if (timeMills == 0) {
            return false;
        }
        return uptimeMillis() - timeMills > 60 * 60 * 1 * 1000;
    }

    @Override
    public String toString() {
        return "ReadDuration{" +
                "mOpenBookBeginTime=" + mOpenBookBeginTime +
                ", mBookId='" + mBookId + '\'' +
                ", mProgramId='" + mProgramId + '\'' +
                ", mBookType='" + mBookType + '\'' +
                ", mReadType='" + mReadType + '\'' +
                ", mPlayType='" + mPlayType + '\'' +
                ", mBeginTime=" + mBeginTime +
                ", mSavedDuration=" + mSavedDuration +
                ", mReadDuration=" + mReadDuration +
                ", mPauseTime=" + mPauseTime +
                ", mChapterSet=" + mChapterSet +
                '}';
    }

    /**
     * Reports each session that is still active with crash_mark set to true; sessions under 30 s
     * are discarded as in a normal event().
     */
    public static void eventOnCrach() {
        // event() removes itself from the list, so iterate over a copy
        for (ReadDuration readDuration : new ArrayList<>(sActiveTasks)) {
            if (readDuration != null) {
                readDuration.event(true);
            }
        }
    }
}
