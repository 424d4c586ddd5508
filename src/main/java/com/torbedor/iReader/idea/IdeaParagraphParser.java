/*
 * Parses one paragraph's page of ideas into an IdeaParagraphBody with the server total and the
 * idea list. Each idea is stamped with the book, chapter and group that the request was built for.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.IdeaParagraphBody;
import com.torbedor.iReader.idea.bean.TopicIdea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @Description 段落想法解析 */
public class IdeaParagraphParser extends JsonHttpChannel {

    private int bookId;
    private int chapterId;
    private Double groupId;

    public IdeaParagraphParser(int bookId, int chapterId, Double groupId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.groupId = groupId;
    }

    @Override
    protected IdeaParagraphBody parseBody(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(content);

        IdeaParagraphBody ideaParagraphBodyBean = new IdeaParagraphBody();
        // A missing total becomes 0, while a missing data array throws and fails the parse.
        ideaParagraphBodyBean.setTotal(jsonObject.optInt("total"));
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        ArrayList<TopicIdea> ideas = new ArrayList<TopicIdea>();
        for (int i = 0; i < jsonArray.length(); i++) {
            TopicIdea bean = TopicIdea.json2Bean(jsonArray.getString(i));
            bean.book_id = bookId;
            bean.chapter_id = chapterId;
            bean.group_id = groupId;
            // Ideas parsed here are always marked as not percent-positioned.
            bean.isPercent = false;
            ideas.add(bean);
        }
        ideaParagraphBodyBean.setServerIdeaData(ideas);

        return ideaParagraphBodyBean;
    }
}
