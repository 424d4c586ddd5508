/*
 * Holds a user's reading statistics, filled by init() from the JSON file at
 * ExperienceUtil.FILE_EXP_SERVER. init reads the whole file as UTF-8, takes its "res" object,
 * copies the scalar fields as strings and rebuilds the book-type and timeline lists. A read or
 * parse failure is swallowed, so fields set before the failure keep their values.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读体验数据
 *
 */
public final class AccountExperienceResp implements Serializable {
    private static final long serialVersionUID = 6967006992395585860L;
    // property
    public String mDayNum;
    public String mBeatRate;
    public String mUserName;
    public String mReadNum;
    public String mSecondNum;
    public String mReadCompleteName;
    public String mFirstReadTime;
    public ArrayList<ExperienceRespBookType> mBookTypes;
    public ArrayList<ExperienceRespTimeLine> mTimeLines;

    public AccountExperienceResp() {

    }

    /**
     * Synchronized so two threads calling init on one instance cannot interleave their writes. The
     * outer do/while(false) is only a break target: when the file is missing or empty, no field
     * changes.
     */
    public synchronized void init() {
        File file = new File(ExperienceUtil.FILE_EXP_SERVER);
        do {
            try {
                if (!file.exists() || file.length() <= 0)
                    break;
                FileInputStream fis = new FileInputStream(file);
                byte buffer[] = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = 0;
                // Appends chunks of up to 1024 bytes until read returns 0 or -1.
                while ((count = fis.read(buffer, 0, 1024)) > 0) {
                    baos.write(buffer, 0, count);
                }
                String str = null;
                if (baos.size() > 0)
                    str = new String(baos.toByteArray(), "UTF-8");
                fis.close();
                do {
                    if (TextUtils.isEmpty(str))
                        break;
                    JSONObject root = new JSONObject(str);
                    JSONObject res = root.getJSONObject("res");
                    mUserName = res.optString("userName", "");
                    mReadNum = res.optString("readNum", "");
                    mReadCompleteName = res.optString("readCompleteNum", "");
                    mDayNum = res.optString("dayNum", "");
                    mSecondNum = res.optString("secondNum", "");
                    mBeatRate = res.optString("beatRate", "");
                    mFirstReadTime = res.optString("firstReadTime", "");
                    // getJSONArray throws when "bookTypeStat" is missing or not an array. The
                    // catch then ends init, with the scalar fields already updated and both lists
                    // left as before.
                    JSONArray bookTypeArr = res.getJSONArray("bookTypeStat");
                    int bookTypeSize = bookTypeArr == null ? 0 : bookTypeArr.length();
                    mBookTypes = new ArrayList<ExperienceRespBookType>();
                    for (int i = 0; i < bookTypeSize; i++) {
                        // An element that is not a JSON object throws ClassCastException, which is
                        // also swallowed, leaving mBookTypes partly filled.
                        JSONObject jsonData = (JSONObject) bookTypeArr.get(i);
                        // A missing "typeName" becomes "" and a missing "count" becomes "0", so
                        // every object element yields an entry.
                        ExperienceRespBookType bookType = new ExperienceRespBookType(jsonData.optString("typeName", ""), jsonData
                                .optString("count", "0"));
                        mBookTypes.add(bookType);
                    }
                    // The same rules apply to "timeline"; a failure here leaves mBookTypes already
                    // replaced and mTimeLines unchanged.
                    JSONArray timeLineArr = res.getJSONArray("timeline");
                    int timeLineSize = timeLineArr == null ? 0 : timeLineArr.length();
                    mTimeLines = new ArrayList<ExperienceRespTimeLine>();
                    for (int j = 0; j < timeLineSize; j++) {
                        JSONObject jsonData = (JSONObject) timeLineArr.get(j);
                        ExperienceRespTimeLine timeLine = new ExperienceRespTimeLine(jsonData.optString("hours", ""), jsonData.optString(
                                "count", "0"));
                        mTimeLines.add(timeLine);
                    }
                } while (false);
            } catch (Exception e) {

            }
        } while (false);
    }

}
