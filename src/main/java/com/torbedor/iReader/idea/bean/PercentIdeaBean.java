/*
 * Local note placed by a percentage of the book rather than by a paragraph. It converts to and
 * from a JSON object with fixed keys and derives its group ID from the percent.
 */
package com.torbedor.iReader.idea.bean;


import org.json.JSONObject;

/**
 * 书籍的百分比的标注对象<br>
 * 1.记录笔记的章节<br>
 * 2.一条摘要需要跳到指定的阅读位置 <br>
 *
 */
public class PercentIdeaBean extends LocalIdeaBean {

    /**
     * getGroupId multiplies this value by 100, so 0.25 gives group ID 25.0.
     */
    public double percent;
    public int    chapterId;
    /**
     * Shadows LocalIdeaBean.chapterName. getJSONObject and parsreJSON use this field, leaving the
     * inherited one unset.
     */
    public String chapterName;

    public int    noteType;

    public PercentIdeaBean() {
    }

    @Override
    public int getIdeaType() {
        return 3;
    }

    @Override
    public JSONObject getJSONObject() {
        // Any exception thrown while filling the object makes the method return null instead of a
        // partial object, for example when a NaN percent makes JSONObject.put throw. Callers must
        // check for null.
        JSONObject json = new JSONObject();
        try {

            json.put("remark", remark);
            json.put("positionstart", positionS);
            json.put("positionend", positionE);
            json.put("summary", summary);
            json.put("chaptername", chapterName);
            json.put("uniquecheck", unique);
            json.put("marktime", style);
            json.put("chapterId", chapterId);
            json.put("scale", percent);
            json.put("notesType", noteType);

        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * Missing optional keys give "" or 0, but "scale" is required: getString throws when it is
     * absent, Float.parseFloat throws on non-numeric text, and both exceptions propagate. The
     * value is parsed as a float and then widened, so "0.1" becomes about 0.10000000149.
     */
    public static PercentIdeaBean parsreJSON(JSONObject jsonObject) throws Exception {
        PercentIdeaBean ideaBean = new PercentIdeaBean();
        ideaBean.remark = jsonObject.optString("remark");
        ideaBean.summary = jsonObject.optString("summary");
        ideaBean.chapterName = jsonObject.optString("chaptername");
        ideaBean.unique = jsonObject.optString("uniquecheck");
        ideaBean.style = jsonObject.optLong("marktime");

        ideaBean.chapterId = jsonObject.optInt("chapterId");
        ideaBean.percent = Float.parseFloat(jsonObject.getString("scale"));
        ideaBean.noteType = jsonObject.optInt("notesType");

        ideaBean.positionS = jsonObject.optString("positionstart");
        ideaBean.positionE = jsonObject.optString("positionend");

        return ideaBean;
    }

    @Override
    public boolean isPercent() {
        return true;
    }

    @Override
    public double getGroupId() {
        return percent * 100;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public boolean isPrivate() {
        // Only noteType 1 is private; 0 or any other value counts as public.
        return noteType == 1;
    }

    @Override
    public int getUIType() {
        return 3;
    }
}
