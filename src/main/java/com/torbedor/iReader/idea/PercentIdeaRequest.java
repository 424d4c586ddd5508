/*
 * Requests one chapter's server ideas grouped by percent and parses the reply into an
 * IdeaBodyBean. The values in the reply's total object are summed into one whole-chapter count.
 * Each key of its data object is parsed as a Double percent group and maps to a list of TopicIdea
 * tagged with this request's book and chapter.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.IdeaBodyBean;
import com.torbedor.iReader.idea.bean.TopicIdea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取服务端全部的理解请求
 */
public class PercentIdeaRequest extends JsonHttpChannel {
    private int bookId;
    private int chapterId;

    public PercentIdeaRequest(int bookId, int chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    /**
     * 解析请求返回的body体
     * @param body 返回的json
     * @return 解析结果
     * @throws JSONException
     */
    protected IdeaBodyBean parseIdeaBody(String body) throws JSONException {
        IdeaBodyBean allIdeaBean = new IdeaBodyBean();
        JSONObject bodyObj = new JSONObject(body);
        JSONObject totalObj = bodyObj.optJSONObject("total");
        Iterator<String> totalIte = totalObj.keys();
        int total = 0;
        //整章总数
        while (totalIte.hasNext()) {
            String key = totalIte.next();
            // optInt gives 0 for a value that isn't a number, so such entries add nothing.
            total += totalObj.optInt(key);
        }
        allIdeaBean.setTotal(total);
        HashMap<Double, ArrayList<TopicIdea>> serverIdeaData = new HashMap<>();
        // getJSONObject throws JSONException when data is missing, which fails the whole parse.
        JSONObject jsonObject = bodyObj.getJSONObject("data");
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray dataArray = jsonObject.optJSONArray(key);
            // Keys whose value is not an array, or that don't parse as a number, are skipped.
            if(dataArray == null) {
                continue;
            }
            Double groupKey = 0d;
            try {
                groupKey = Double.parseDouble(key);
            } catch (Exception e) {
                continue;
            }
            ArrayList<TopicIdea> ideas = new ArrayList<TopicIdea>();
            // The group is stored before its items, so an empty array still yields an empty group.
            serverIdeaData.put(groupKey, ideas);
            for (int i = 0; i < dataArray.length(); i++) {
                // Each parsed idea gets this request's book and chapter, its percent group key,
                // and isPercent set.
                TopicIdea topicIdea = TopicIdea.json2Bean(dataArray.getString(i));
                topicIdea.book_id = bookId;
                topicIdea.chapter_id = chapterId;
                topicIdea.group_id = groupKey;
                topicIdea.isPercent = true;
                ideas.add(topicIdea);
            }
        }
        allIdeaBean.setServerIdeaData(serverIdeaData);
        return allIdeaBean;
    }

    @Override
    protected Object parseBody(String body) throws JSONException {
        return parseIdeaBody(body);
    }
}
