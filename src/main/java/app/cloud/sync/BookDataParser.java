/*
 * Turns the cloud bookmark and highlight arrays into in-memory BookMark and BookHighLight objects
 * and adds them to mCRestoreRsp without writing to the database. It is driven by the inherited
 * restoreBook, which creates the response, reads the book base and then calls these two overrides.
 * restoreScaleNotes is not overridden, so the base class's database version still runs for scale
 * notes. Neither override applies the delete list or the EBK3 position conversion.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 只解析书签和高亮笔记、不写数据库的笔记解析器
 */
class BookDataParser extends BookDataRestorer {
    public BookDataParser() {
    }

    @Override
    protected void restoreMarks(JSONArray notes) {
        // A null array gives a size of zero, so nothing is added.
        int size = (notes == null ? 0 : notes.length());
        for (int j = 0; j < size; j++) {
            // Each entry has its own try, so a bad entry, such as a non-object element or a
            // markpercent that Float.parseFloat rejects, is logged and skipped while the rest are
            // still read.
            try {
                JSONObject obj = notes.getJSONObject(j);
                obj.optString("uniquecheck", "");
                String markSummary = obj.optString("marksummary", "");
                String markpostion = obj.optString("markpostion", "");
                String markpercent = obj.optString("markpercent", "0.0");
                int markstyle = obj.optInt("markstyle", 0);
                long marktime = obj.optLong("marktime", 0);
                BookMark item = new BookMark();
                item.mDate = marktime;
                item.mPercent = Float.parseFloat(markpercent);
                item.mPositon = markpostion;
                item.mStyle = markstyle;
                item.mSummary = markSummary;
                // mCRestoreRsp is created by restoreBook before this override is called.
                mCRestoreRsp.putMark(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void restoreNotes(JSONArray notes) {
        int size = (notes == null ? 0 : notes.length());
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = notes.getJSONObject(i);
                obj.optString("uniquecheck", "");
                obj.optInt("style", 0);
                int color = obj.optInt("color", 0);
                String summary = obj.optString("summary", "");
                String remark = obj.optString("remark", "");
                String positonstart = obj.optString("positionstart", "");
                String postionend = obj.optString("positionend", "");
                long postionendl = obj.optLong("positionendl", 0);
                long postionstartl = obj.optLong("positionstartl", 0);
                long marktime = obj.optLong("marktime", 0);
                BookHighLight item = new BookHighLight();
                item.color = color;
                item.positionE = postionend;
                item.positionS = positonstart;
                item.positionEL = postionendl;
                item.positionSL = postionstartl;
                item.remark = remark;
                item.summary = summary;
                item.style = marktime;
                item.mIdea = new ParagraphIdeaBean();
                // optInt without a default yields 0 for a missing or non-numeric key.
                item.mIdea.noteType = obj.optInt("notesType");
                item.mIdea.chapterId = obj.optInt("chapterId");
                item.mIdea.paragraphId = obj.optInt("paragraphId");
                item.mIdea.paragraphOffset = obj.optInt("paragraphOffset");
                item.mIdea.paragraphOffset = obj.optInt("paragraphOffset");
                mCRestoreRsp.putNote(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sorting runs once after all entries are added, using the highlight date comparator, and
        // is skipped when the list is null or has a single item.
        int listsize = (mCRestoreRsp.mHighLightArrayList == null ? 0 : mCRestoreRsp.mHighLightArrayList.size());
        if (listsize > 1)
            Collections.sort(mCRestoreRsp.mHighLightArrayList, CloudHelper.getComparatorHighLightDate());
    }

}
