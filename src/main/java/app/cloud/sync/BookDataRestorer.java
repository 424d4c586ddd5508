/*
 * Writes a cloud snapshot of one book's bookmarks, highlight notes and scale notes into the local
 * database and collects what it stored in mCRestoreRsp. restoreBook resets the response and keeps
 * the EBK3 flag, layout core and delete list in fields. It then runs readBookBase, restoreMarks,
 * restoreNotes and restoreScaleNotes in that order; the base step must come first because it sets
 * the book unique and bookId that the others use. Each restore step holds the DBAdapter
 * singleton's lock inside one transaction, deletes local rows whose key is in the delete list,
 * then stores the incoming entries.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.BookVersionSnapshot;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import app.idea.db.IdeaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 笔记恢复器：把云端数据中的书签、高亮笔记和比例笔记写入数据库，
 * 需要时做EBK3 --> ePub 的位置转换
 */
class BookDataRestorer {
    /**
     * Unique keys from "delList"; it may be null, which every step treats as an empty list.
     */
    private JSONArray deleteList;
    private boolean isFromEBK;
    //可以为空
    private LayoutCore layoutCore;
    /**
     * Local id of the book, set by readBookBase and 0 when the snapshot map has no entry for the
     * book unique; every row written by the restore steps gets this id.
     */
    private long bookId;

    /**
     * Result of the latest restoreBook; each call replaces it with a new instance, and the marks,
     * notes and scale notes that are stored are added to it.
     */
    public NoteRestoreResponse mCRestoreRsp;

    public BookDataRestorer() {
    }

    /**
     * @param layoutCore 可以为空；isFromEBK 为真且书籍来自EBK3时，用它做EBK3到ePub的转换
     */
    protected void restoreBook(LinkedHashMap<String, BookVersionSnapshot> list, JSONObject data, boolean isFromEBK, LayoutCore layoutCore) {
        // The response is created before any step runs, since readBookBase and every restore step
        // write into it.
        mCRestoreRsp = new NoteRestoreResponse();
        this.isFromEBK = isFromEBK;
        this.layoutCore = layoutCore;
        // optJSONObject returns null when "bookbase" is missing, and readBookBase reads from it
        // without a check, so that key is required.
        JSONObject base = data.optJSONObject("bookbase");
        JSONArray notes = data.optJSONArray("bookmarks");
        JSONArray highlights = data.optJSONArray("booknotes");
        JSONArray percentIdeas = data.optJSONArray("bookScaleNotes");
        deleteList = data.optJSONArray("delList");

        readBookBase(list, base);
        restoreMarks(notes);
        restoreNotes(highlights);
        restoreScaleNotes(percentIdeas);
    }

    /**
     * Copies the book's name, type, read position and percent, unique id, update time and device
     * name into the response, then resolves bookId. A readpercent that is not a number makes
     * Float.parseFloat throw, which leaves restoreBook before any notes are stored.
     */
    private void readBookBase(LinkedHashMap<String, BookVersionSnapshot> list, JSONObject base) {
        mCRestoreRsp.mBookName = base.optString("name", "");
        mCRestoreRsp.mBookType = base.optInt("type", 0);
        mCRestoreRsp.mReadpostion = base.optString("readpostion", "");
        mCRestoreRsp.mReadpercent = Float.parseFloat(base.optString("readpercent", "0.0"));
        mCRestoreRsp.mBookUnique = base.optString("bookid", "");
        mCRestoreRsp.mLastUpdateDate = base.optLong("updatetime", 0);
        mCRestoreRsp.mDeviceName = base.optString("deviceName", "");
        // The read position is converted only when the caller asked for EBK3 handling and the
        // layout core exists and reports its book as coming from EBK3.
        if (isFromEBK && null != layoutCore && null != layoutCore.getBookInfo() && layoutCore.getBookInfo().mIsFromEBK3Book)
            mCRestoreRsp.mReadpostion = layoutCore.convertEBK3PosToSerialEpub(mCRestoreRsp.mReadpostion);

        // Example: with a map entry "b1" whose snapshot mId is 42 and a bookid of "b1", bookId is
        // 42; with a bookid not in the map, or a null or empty map, bookId is 0.
        bookId = ((list == null || list.isEmpty() || list.get(mCRestoreRsp.mBookUnique) == null) ? 0 : list.get(mCRestoreRsp.mBookUnique).mId);
    }

    /**
     * Deletes local bookmarks named in the delete list and inserts the cloud bookmarks that pass
     * the filters, adding each inserted one to the response.
     */
    protected void restoreMarks(JSONArray notes) {
        // Locking the DBAdapter singleton keeps other code that locks the same object from
        // interleaving with this transaction's deletes and inserts.
        synchronized (DBAdapter.getInstance()) {
            String unique;
            String markpostion, markSummary;
            String markpercent;
            int markstyle;
            long marktime;
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> listUniques = new ArrayList<String>();
            ArrayList<BookMark> lists = DBAdapter.getInstance().queryBookMarksA(bookId);
            int size = (lists == null ? 0 : lists.size());

            try {
                // With no local bookmarks every delete-list key is kept for filtering. Otherwise a
                // key is kept only when it matches an existing local mark, which is deleted, so a
                // key that matches no local mark does not block an incoming mark.
                if (size == 0) {
                    int listsize = (deleteList == null ? 0 : deleteList.length());
                    for (int i = 0; i < listsize; i++) {
                        unique = deleteList.getString(i);
                        listUniques.add(unique);
                    }
                } else {
                    for (int j = 0; j < size; j++) {
                        BookMark bookmark = lists.get(j);
                        // The local mark's key is rebuilt from the book unique and its stored
                        // position so it can be compared with the delete-list strings.
                        unique = CloudHelper.getMark_Uni(mCRestoreRsp.mBookUnique, bookmark.mPositon);
                        int listsize = (deleteList == null ? 0 : deleteList.length());
                        for (int i = 0; i < listsize; i++) {
                            String listunique = deleteList.getString(i);
                            if (unique.equals(listunique)) {
                                listUniques.add(listunique);
                                DBAdapter.getInstance().deleteBookMark(bookmark.mID);
                                // Stopping at the first match deletes each local mark once, even
                                // if the delete list repeats its key.
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            int count = (notes == null ? 0 : notes.length());
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject json = notes.getJSONObject(i);
                    unique = json.optString("uniquecheck", "");
                    markpostion = json.optString("markpostion", "");
                    markSummary = json.optString("marksummary", "");
                    markpercent = json.optString("markpercent", "0.0");
                    markstyle = json.optInt("markstyle", 0);
                    marktime = json.optLong("marktime", 0);
                    // After converting, the key is rebuilt from the new position, so the
                    // delete-list check and the containment check below both use the ePub
                    // position.
                    if (isFromEBK && null != layoutCore && null != layoutCore.getBookInfo() && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        markpostion = layoutCore.convertEBK3PosToSerialEpub(markpostion);
                        unique = CloudHelper.getMark_Uni(mCRestoreRsp.mBookUnique, markpostion);
                    }
                    // An entry is dropped when its key was collected for deletion or when the key
                    // does not contain the position text.
                    if (listUniques.contains(unique) || unique.indexOf(markpostion) < 0)
                        continue;
                    BookMark bookMark = new BookMark();
                    bookMark.mBookID = bookId;
                    bookMark.mDate = marktime;
                    bookMark.mPercent = Float.parseFloat(markpercent);
                    bookMark.mPositon = markpostion;
                    bookMark.mStyle = markstyle;
                    bookMark.mSummary = markSummary;
                    DBAdapter.getInstance().insertBookMark(bookMark);
                    mCRestoreRsp.putMark(bookMark);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Per-entry failures are caught inside the loop, so the transaction is marked
            // successful once the loop ends.
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
        }
    }

    /**
     * Works in two passes: it first reads and filters the cloud highlights into a list, then sorts
     * that list by note date and updates or inserts each one, adding it to the response.
     */
    protected void restoreNotes(JSONArray notes) {
        synchronized (DBAdapter.getInstance()) {
            String unique, positonstart, postionend, remark, summary, chapterName;
            int chapterId, paragraphId, paragraphOffset, noteType;
            int color;
            long markTime, marktime, postionendl, postionstartl;
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> listUniques = new ArrayList<String>();
            ArrayList<BookHighLight> lists = DBAdapter.getInstance().queryHighLightsList(bookId);
            int size = (lists == null ? 0 : lists.size());

            try {
                // Same rule as for bookmarks: the whole delete list filters incoming notes only
                // when no local highlight exists; otherwise only the keys of deleted local
                // highlights do.
                if (size == 0) {
                    int listsize = (deleteList == null ? 0 : deleteList.length());
                    for (int i = 0; i < listsize; i++) {
                        unique = deleteList.getString(i);
                        listUniques.add(unique);
                    }
                } else {
                    for (int j = 0; j < size; j++) {
                        BookHighLight bookHighLight = lists.get(j);
                        // A local highlight's key is built from the book unique and both its start
                        // and end positions.
                        unique = CloudHelper.getHighLight_Uni(mCRestoreRsp.mBookUnique, bookHighLight.positionS, bookHighLight.positionE);
                        int listsize = (deleteList == null ? 0 : deleteList.length());
                        for (int i = 0; i < listsize; i++) {
                            String listunique = deleteList.getString(i);
                            if (unique.equals(listunique)) {
                                listUniques.add(listunique);
                                DBAdapter.getInstance().deleteHighLight(bookHighLight.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            int count = (notes == null ? 0 : notes.length());
            int i = 0;
            ArrayList<BookHighLight> idealList = new ArrayList();
            for (i = 0; i < count; i++) {
                try {
                    JSONObject json = notes.getJSONObject(i);
                    unique = json.optString("uniquecheck", "");
                    markTime = json.optLong("marktime", 0);
                    positonstart = json.optString("positionstart", "");
                    postionend = json.optString("positionend", "");
                    chapterId = json.optInt("chapterId", 0);
                    if (isFromEBK && null != layoutCore && null != layoutCore.getBookInfo() && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        positonstart = layoutCore.convertEBK3PosToSerialEpub(positonstart);
                        postionend = layoutCore.convertEBK3PosToSerialEpub(postionend);
                        unique = CloudHelper.getHighLight_Uni(mCRestoreRsp.mBookUnique, positonstart, postionend);
                        // The converted chapter index is stored plus one, the same offset applied
                        // to scale notes.
                        chapterId = layoutCore.convertEBK3ChapIndexToSerialEpub(chapterId) + 1;
                    }
                    // This early check skips a deleted or mismatched entry before its other fields
                    // are read.
                    if (listUniques.contains(unique) || unique.indexOf(positonstart) < 0)
                        continue;
                    color = json.optInt("color", 0);
                    summary = json.optString("summary", "");
                    remark = json.optString("remark", "");
                    postionendl = json.optLong("positionendl", 0);
                    postionstartl = json.optLong("positionstartl", 0);
                    marktime = json.optLong("marktime", 0);
                    paragraphId = json.optInt("paragraphId", 0);
                    paragraphOffset = json.optInt("paragraphOffset", 0);
                    noteType = json.optInt("notesType", 0);
                    chapterName = json.optString("chaptername");
                    BookHighLight bookHighLight = new BookHighLight();
                    bookHighLight.bookId = bookId;
                    bookHighLight.color = color;
                    bookHighLight.positionE = postionend;
                    bookHighLight.positionS = positonstart;
                    bookHighLight.positionEL = postionendl;
                    bookHighLight.positionSL = postionstartl;
                    bookHighLight.remark = remark;
                    // A summary equal to this fixed marker string is stored as empty.
                    if (summary.equals("1234@5678&0000"))
                        summary = "";
                    bookHighLight.summary = summary;
                    // markTime and marktime both come from "marktime", so style is that value when
                    // it is set; when it is 0 or missing, both are 0 and style becomes the current
                    // time in milliseconds.
                    if (marktime == 0) {
                        marktime = System.currentTimeMillis();
                    }
                    bookHighLight.style = (markTime == 0 ? marktime : markTime);
                    bookHighLight.chapterName = chapterName;
                    bookHighLight.unique = unique;
                    ParagraphIdeaBean ideaBean = new ParagraphIdeaBean();
                    ideaBean.chapterId = chapterId;
                    ideaBean.chapterName = chapterName;
                    ideaBean.paragraphId = paragraphId;
                    ideaBean.paragraphOffset = paragraphOffset;
                    ideaBean.noteType = noteType;
                    bookHighLight.mIdea = ideaBean;
                    // 高亮检查规则：unique 须同时包含 positionS 和 positionE
                    if (unique.indexOf(bookHighLight.positionS) < 0 || unique.indexOf(bookHighLight.positionE) < 0)
                        continue;
                    idealList.add(bookHighLight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                int listsize = idealList.size();
                if (listsize > 0) {
                    // Sorting first makes the database writes follow the note date comparator's
                    // order.
                    Collections.sort(idealList, CloudHelper.getComparatorNoteDate());
                }
                for (i = 0; i < listsize; i++) {
                    BookHighLight bookHighLight = idealList.get(i);
                    // A new row is inserted only when the update by position changed no row.
                    int updateNum = DBAdapter.getInstance().updateHighLightByPostion(bookHighLight, false);
                    if (updateNum <= 0)
                        DBAdapter.getInstance().insertHighLight(bookHighLight);
                    mCRestoreRsp.putNote(bookHighLight);
                }
                // The response list is re-sorted with the highlight date comparator for the
                // caller; a list of zero or one item is left as it is.
                size = (mCRestoreRsp.mHighLightArrayList == null ? 0 : mCRestoreRsp.mHighLightArrayList.size());
                if (size > 1)
                    Collections.sort(mCRestoreRsp.mHighLightArrayList, CloudHelper.getComparatorHighLightDate());
                // Success is marked only when every write above finished; an exception skips it,
                // while endTransaction still runs in finally.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }

    /**
     * Deletes local scale notes whose stored unique is in the delete list, then inserts each scale
     * note parsed from the cloud array under the local bookId and adds it to the response.
     */
    protected void restoreScaleNotes(JSONArray scaleNotes) {
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> listUniques = new ArrayList<String>();
            // Scale notes are read and written through IdeaManager, while the lock and the
            // transaction are taken on DBAdapter.
            ArrayList<PercentIdeaBean> lists = IdeaManager.getInstance().queryList(bookId);
            int size = (lists == null ? 0 : lists.size());

            try {
                if (size == 0) {
                    int listsize = (deleteList == null ? 0 : deleteList.length());
                    for (int i = 0; i < listsize; i++) {
                        String unique = deleteList.getString(i);
                        listUniques.add(unique);
                    }
                } else {
                    for (int j = 0; j < size; j++) {
                        PercentIdeaBean bookPercentIdea = lists.get(j);
                        // Unlike marks and highlights, the key comes straight from the stored note
                        // rather than being rebuilt from positions.
                        String unique = bookPercentIdea.unique;
                        int listsize = (deleteList == null ? 0 : deleteList.length());
                        for (int i = 0; i < listsize; i++) {
                            String listunique = deleteList.getString(i);
                            if (unique.equals(listunique)) {
                                listUniques.add(listunique);
                                IdeaManager.getInstance().delete(bookPercentIdea.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            int count = (scaleNotes == null ? 0 : scaleNotes.length());
            ArrayList<PercentIdeaBean> idealList = new ArrayList();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject json = scaleNotes.getJSONObject(i);
                    // parsreJSON builds the bean from the JSON object; any exception from it or
                    // from the conversion skips only this entry.
                    PercentIdeaBean idea = PercentIdeaBean.parsreJSON(json);
                    // EBK3书籍：转换位置，章节ID+1
                    if (isFromEBK && null != layoutCore && null != layoutCore.getBookInfo() && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        idea.positionS = layoutCore.convertEBK3PosToSerialEpub(idea.positionS);
                        idea.positionE = layoutCore.convertEBK3PosToSerialEpub(idea.positionE);
                        idea.chapterId = layoutCore.convertEBK3ChapIndexToSerialEpub(idea.chapterId) + 1;
                    }
                    // Each note is tied to the local book id resolved by readBookBase.
                    idea.bookId = bookId;
                    idealList.add(idea);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                int listsize = idealList.size();
                if (listsize > 0) {
                    // Notes are sorted by the unique comparator and then each one is inserted,
                    // with no update-first path as highlights have.
                    Collections.sort(idealList, CloudHelper.getComparatorPecentIdeaUnique());
                }
                for (int i = 0; i < listsize; i++) {
                    PercentIdeaBean bookPercentIdea = idealList.get(i);
                    IdeaManager.getInstance().insert(bookPercentIdea);
                    mCRestoreRsp.putScaleNote(bookPercentIdea);
                }
                size = (mCRestoreRsp.mScaleNoteList == null ? 0 : mCRestoreRsp.mScaleNoteList.size());
                if (size > 1)
                    Collections.sort(mCRestoreRsp.mScaleNoteList, CloudHelper.getComparatorPecentIdeaUnique());
                // As in restoreNotes, a failed insert leaves the transaction unmarked, and it is
                // still ended in finally.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }

}
