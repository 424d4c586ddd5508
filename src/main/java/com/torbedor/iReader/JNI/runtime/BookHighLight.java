/*
 * Holds one highlight record. The paragraph data in mIdea supplies the group id, chapter id and
 * privacy flag, and getJSONObject turns the record into the JSON item that cloud sync sends.
 */
package com.torbedor.iReader.JNI.runtime;

import android.text.TextUtils;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;

import org.json.JSONObject;

/**
 * 书籍划线/笔记：一条 highlight 表的记录。remark 为空时是划线，否则是笔记；
 * 段落信息（章节、段落号、公开/私有）在 mIdea 里。
 */
public class BookHighLight extends LocalIdeaBean {

	private static final long serialVersionUID = 1L;

	public int color;
	public long positionSL;
	public long positionEL;
	public boolean hasRemark;
	public ParagraphIdeaBean mIdea;

	/** 0 为划线，1 为带笔记 */
	public static int getType(String remark) {
		// For example, a null or empty remark gives 0 and "abc" gives 1, because TextUtils.isEmpty
		// treats null and "" alike.
		return TextUtils.isEmpty(remark) ? 0 : 1;
	}

	public int getType() {
		return getType(remark);
	}

	@Override
	public int getIdeaType() {
		return 2;
	}

	@Override
	public int getUIType() {
		return 2;
	}

	@Override
	public boolean isPercent() {
		return false;
	}

	@Override
	public double getGroupId() {
		// Without paragraph data, the group and chapter ids both read as 0.
		return mIdea == null ? 0 : mIdea.paragraphId;
	}

	@Override
	public int getChapterId() {
		return mIdea == null ? 0 : mIdea.chapterId;
	}

	@Override
	public boolean isPrivate() {
		// A noteType of 1 means private; a record without mIdea counts as public.
		return mIdea != null && mIdea.noteType == 1;
	}

	/** 云同步 booknotes 的一项，键与恢复时读取的一致 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// The style field is written under the key marktime.
			json.put("uniquecheck", unique);
			json.put("marktime", style);
			json.put("color", color);
			json.put("summary", summary);
			json.put("remark", remark);
			json.put("positionstart", positionS);
			json.put("positionend", positionE);
			json.put("positionstartl", positionSL);
			json.put("positionendl", positionEL);
			json.put("chaptername", chapterName);
			// The four paragraph keys appear only when mIdea is set.
			if (mIdea != null) {
				json.put("chapterId", mIdea.chapterId);
				json.put("paragraphId", mIdea.paragraphId);
				json.put("paragraphOffset", mIdea.paragraphOffset);
				json.put("notesType", mIdea.noteType);
			}
		} catch (Exception e) {
			// If any put fails, the caller gets null instead of a partial object.
			json = null;
		}
		return json;
	}
}
