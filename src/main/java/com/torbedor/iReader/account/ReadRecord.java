/*
 * Holds one book's reading history: id, name, file type, end flag and a list of ReadAction
 * open/close pairs. obj2Json and json2Obj convert it to and from JSON with the J_REQ_* keys of
 * ExperienceUtil, using the same keys in both directions. addReadAction, json2Obj and obj2Json
 * synchronize on the instance; addReadActions does not.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ReadRecord implements Serializable {
    private static final long serialVersionUID = 4852494032797209376L;

    public String mBookName;

    public String mBookId;

    public String mFileType;

    /**
     * Both constructors create this list and json2Obj replaces it with a new one.
     */
    public ArrayList<ReadAction> mActions;

    /**
     * Parsed as "0" when the JSON has no endFlag key.
     */
    public String mEndFlag;

    public ReadRecord() {
        mActions = new ArrayList<ReadAction>();
    }

    /**
     * this() runs first so mActions exists before the fields are set.
     */
    public ReadRecord(String bookId, String bookName, String mFileType, String endFlag) {
        this();
        this.mBookId = bookId;
        this.mBookName = bookName;
        this.mFileType = mFileType;
        this.mEndFlag = endFlag;
    }

    public synchronized void addReadAction(long openTime, long closeTime) {
        ReadAction erqaAction = new ReadAction();
        erqaAction.mReadOpenDate = openTime;
        erqaAction.mReadCloseDate = closeTime;
        mActions.add(erqaAction);
    }

    /**
     * Not synchronized, unlike addReadAction; ArrayList.addAll throws NullPointerException on a
     * null list.
     */
    public void addReadActions(ArrayList<ReadAction> erqa) {
        mActions.addAll(erqa);
    }

    /**
     * Returns false on null input or on any exception. Fields are overwritten before readActions
     * is looked up, so JSON without that key still changes the id, name, type and flag and empties
     * mActions, yet returns false.
     */
    public synchronized boolean json2Obj(JSONObject jObject) {
        boolean isOK = false;
        if (jObject != null) {
            try {
                mBookId = jObject.optString(ExperienceUtil.J_REQ_BOOKID, "");
                mBookName = jObject.optString(ExperienceUtil.J_REQ_BOOKNAME, "");
                mFileType = jObject.optString(ExperienceUtil.J_REQ_BOOKTYPE, "");
                mEndFlag = jObject.optString(ExperienceUtil.J_REQ_BOOKENDFLAG, "0");
                mActions = new ArrayList<>();
                JSONArray jArray = jObject.getJSONArray(ExperienceUtil.J_REQ_READACTIONS);
                int length = (jArray == null) ? 0 : jArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject tmp = jArray.getJSONObject(i);
                    ReadAction errAction = new ReadAction();
                    // An action missing either key gets 0 for that timestamp.
                    errAction.mReadOpenDate = tmp.optLong(ExperienceUtil.J_REQ_BOOKOPEN, 0);
                    errAction.mReadCloseDate = tmp.optLong(ExperienceUtil.J_REQ_BOOKCLOSE, 0);
                    mActions.add(errAction);
                }
                isOK = true;
            } catch (Exception e) {
                isOK = false;
            }
        }
        return isOK;
    }

    /**
     * Returns null if any put throws. For example, one action (100, 200) yields readActions
     * [{"openDate":100,"closeDate":200}] next to the four book fields.
     */
    public synchronized JSONObject obj2Json() {
        JSONObject root = null;
        try {
            root = new JSONObject();
            root.put(ExperienceUtil.J_REQ_BOOKID, mBookId);
            root.put(ExperienceUtil.J_REQ_BOOKNAME, mBookName);
            root.put(ExperienceUtil.J_REQ_BOOKTYPE, mFileType);
            root.put(ExperienceUtil.J_REQ_BOOKENDFLAG, mEndFlag);
            JSONArray jArray = new JSONArray();
            // A null list is written as an empty readActions array rather than being skipped.
            int length = (mActions == null) ? 0 : mActions.size();
            ReadAction errAction = null;
            for (int i = 0; i < length; i++) {
                errAction = mActions.get(i);
                JSONObject tmp = new JSONObject();
                tmp.put(ExperienceUtil.J_REQ_BOOKOPEN, errAction.mReadOpenDate);
                tmp.put(ExperienceUtil.J_REQ_BOOKCLOSE, errAction.mReadCloseDate);
                jArray.put(tmp);
            }
            root.put(ExperienceUtil.J_REQ_READACTIONS, jArray);
        } catch (Exception e) {
            root = null;
        }
        return root;
    }

}
