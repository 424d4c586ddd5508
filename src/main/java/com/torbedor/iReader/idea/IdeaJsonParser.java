/*
 * Parses a chapter-level ideas response into an IdeaNumBean that holds per-paragraph idea counts
 * and the idea list. parseBody hands the text to parseResult, which creates the result first
 * because both helpers record loaded chapter ids on it while they walk the JSON. Counts come from
 * chapter_counts as chapter, paragraph and count. Ideas come from data as chapter, group and an
 * array of idea objects, and each idea is stamped with the book id, chapter, group and the percent
 * flag given to the constructor.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.IdeaNumBean;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @Description 章节想法json解析 */
public class IdeaJsonParser extends JsonHttpChannel {
    private BookItem book;
    /**
     * Copied onto every parsed idea as isPercent.
     */
    private boolean percent;

    /**
     * Built anew on each parse; the helpers write loaded chapter ids into it.
     */
    private IdeaNumBean result;

    public IdeaJsonParser(BookItem book, boolean percent) {
        this.book = book;
        this.percent = percent;
    }

    @Override
    protected Object parseBody(String s) throws JSONException {
        return parseResult(s);
    }

    protected IdeaNumBean parseResult(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        result = new IdeaNumBean();
        result.addNum(parseNumMap(object));
        result.setList(parseIdeaList(object));
        return result;
    }

    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseNumMap(JSONObject object) throws JSONException {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
        // getJSONObject throws if chapter_counts is missing, which fails the whole parse.
        JSONObject counts = object.getJSONObject("chapter_counts");
        Iterator<String> keyIt1 = counts.keys();
        while (keyIt1.hasNext()) {
            String chapterIdStr = keyIt1.next();
            String group = counts.optString(chapterIdStr);
            int chapterId = 0;
            // Keys that are not integers are skipped, and a chapter is marked loaded only after
            // its id parses.
            try {
                chapterId = Integer.parseInt(chapterIdStr);
                result.addLoadedNum(chapterId);
            } catch (Exception e) {
                continue;
            }
            // For example, {"12":{"3.5":4}} maps chapter 12 to paragraph 3.5 with 4 ideas. A value
            // that is not an object still records the chapter with an empty map, so it counts as
            // loaded with no ideas.
            if (group.startsWith("{") && group.endsWith("}")) {
                ConcurrentHashMap<Double, Integer> paragraph = new ConcurrentHashMap<Double, Integer>();
                JSONObject para = new JSONObject(group);
                Iterator<String> keyIt2 = para.keys();
                while (keyIt2.hasNext()) {
                    String paragraphId = keyIt2.next();
                    try {
                        // An entry whose key or count fails to parse is dropped without failing
                        // the chapter.
                        paragraph.put(Double.parseDouble(paragraphId), para.getInt(paragraphId));
                    } catch (Exception e) {
                    }
                }
                map.put(chapterId, paragraph);
            } else {
                ConcurrentHashMap<Double, Integer> paragraph = new ConcurrentHashMap<Double, Integer>(1);
                map.put(chapterId, paragraph);
            }
        }
        return map;
    }

    private ArrayList<TopicIdea> parseIdeaList(JSONObject object) throws JSONException {
        ArrayList<TopicIdea> list = new ArrayList<TopicIdea>();
        // A missing data object throws, just like chapter_counts.
        JSONObject chapterData = object.getJSONObject("data");
        Iterator<String> chapterIt = chapterData.keys();// 所有的章节
        while (chapterIt.hasNext()) {
            String chapterIdStr = chapterIt.next();
            String groupData = chapterData.optString(chapterIdStr);// 一个章节的所有分组数据
            int chapterId = 0;
            try {
                chapterId = Integer.parseInt(chapterIdStr);
            } catch (Exception e) {
                continue;
            }
            // The chapter is marked loaded even when its group data is not an object and adds no
            // ideas.
            result.addLoadedList(chapterId);
            if (groupData.startsWith("{") && groupData.endsWith("}")) {
                JSONObject groupDataJson = new JSONObject(groupData);
                Iterator<String> groupIt = groupDataJson.keys();// 一个章节下所有分组
                while (groupIt.hasNext()) {
                    String groupIdStr = groupIt.next();// 分组
                    double groupId = 0;
                    try {
                        groupId = Double.parseDouble(groupIdStr);
                    } catch (Exception e) {
                        continue;
                    }
                    // Groups without an array are skipped rather than failing the parse.
                    JSONArray detailJsonArray = groupDataJson.optJSONArray(groupIdStr);// 一个段落下的所有想法
                    if (detailJsonArray == null) {
                        continue;
                    }
                    for (int i = 0; i < detailJsonArray.length(); i++) {
                        TopicIdea bean = TopicIdea.json2Bean(detailJsonArray.optString(i));
                        bean.book_id = book.mBookID;
                        bean.chapter_id = chapterId;
                        bean.group_id = groupId;
                        bean.isPercent = percent;
                        list.add(bean);
                    }
                }

            }
        }
        return list;
    }

}
