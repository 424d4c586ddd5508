/*
 * Keeps a local log of reading sessions and turns it into an upload payload. addReqBook appends
 * one JSON line per session to the local experience file. tryLoadCache later reads that file and
 * merges lines for the same book. It then builds one JSON object with orderId, userName and an
 * uploadItems array, which AccountExperienceManager compresses and sends.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExperienceUploader {
    public String mOrderId;
    public String mUserName;


    public ExperienceUploader(String userName) {
        mUserName = userName;
        // Order id persisted between uploads; tryLoadCache reads it again before building the
        // payload.
        mOrderId = SPHelperTemp.getInstance().getString("Exp_Syn_Date_OrderId", "");
    }

    /**
     * Each call adds one record with a single read action as a CRLF-terminated line. The file is
     * created if absent and written at its current length, so earlier lines are kept. Write errors
     * are ignored and that session is not recorded.
     */
    public void addReqBook(String bookName, String bookId, String fileType, String endFlag, long openDate, long closeDate) {
        ReadRecord record = new ReadRecord(bookId, bookName, fileType, endFlag);
        record.addReadAction(openDate, closeDate);
        JSONObject json = record.obj2Json();
        if (json != null) {
            String line = json.toString();
            if (!TextUtils.isEmpty(line)) {
                try {
                    line += "\r\n";
                    File ifFile = new File(ExperienceUtil.FILE_EXP_LOCAL);
                    if (!ifFile.exists()) {
                        ifFile.createNewFile();
                    }
                    RandomAccessFile rafReader = new RandomAccessFile(ExperienceUtil.FILE_EXP_LOCAL, "rw");
                    rafReader.seek(ifFile.length());
                    rafReader.write(line.getBytes("UTF-8"));
                    rafReader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reading stops at end of file or at the first empty line. Records are keyed by book name in
     * first-seen order. For example, lines A(open 1), B, A(open 2, end flag 1) give two items: A
     * with both actions and end flag 1, then B. An end flag of 1 is never reset by a later line.
     */
    public String tryLoadCache() {
        String result = "";
        try {
            File ifFile = new File(ExperienceUtil.FILE_EXP_LOCAL);
            if (ifFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(ifFile));
                String line;
                LinkedHashMap<String, ReadRecord> recordMap = new LinkedHashMap<String, ReadRecord>();
                while (true) {
                    line = br.readLine();
                    if (!TextUtils.isEmpty(line)) {
                        ReadRecord recordTmp = new ReadRecord();
                        JSONObject json;
                        try {
                            json = new JSONObject(line);
                        } catch (Exception e) {
                            // skip a malformed line and keep the remaining records
                            continue;
                        }
                        if (recordTmp.json2Obj(json)) {
                            // merge records of the same book
                            if (recordMap.containsKey(recordTmp.mBookName)) {
                                ReadRecord oldRecord = recordMap.get(recordTmp.mBookName);
                                if (recordTmp.mEndFlag.equals("1")) {
                                    oldRecord.mEndFlag = recordTmp.mEndFlag;
                                }
                                oldRecord.addReadActions(recordTmp.mActions);
                            } else {
                                recordMap.put(recordTmp.mBookName, recordTmp);
                            }
                        }
                    } else {
                        break;
                    }
                }
                br.close();

                // Read again here because the manager clears the stored order id after an upload
                // reply, which may happen after this object was created.
                mOrderId = SPHelperTemp.getInstance().getString("Exp_Syn_Date_OrderId", "");

                int cnt = recordMap == null ? 0 : recordMap.size();
                // No records or no user name yields an empty string, which the manager treats as
                // nothing to upload; any Throwable below gives the same result.
                if (cnt != 0 && !TextUtils.isEmpty(mUserName)) {
                    JSONObject jObjAll = new JSONObject();
                    jObjAll.put("orderId", mOrderId);
                    jObjAll.put("userName", mUserName);
                    JSONArray jsArray = new JSONArray();

                    Iterator<Map.Entry<String, ReadRecord>> it = recordMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, ReadRecord> pairs = it.next();
                        JSONObject jResult = pairs.getValue().obj2Json();
                        jsArray.put(jResult);
                    }

                    jObjAll.put("uploadItems", jsArray);
                    result = jObjAll.toString();
                }
            }
        } catch (Throwable e) {
            result = "";
        }
        return result;
    }


}
