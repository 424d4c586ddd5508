/*
 * Tracks note counts per chapter, keyed first by chapter ID and then by a double group ID. Server
 * counts live in numMap and local add/delete deltas live in dynamicNumMap. changeNumByServer
 * overwrites one chapter's server counts from a fetched list and drops the matching local deltas.
 * loadedNumChapters and loadedListChapters record which chapters were fetched, and addAll merges
 * another bean's results into this one.
 */
package com.torbedor.iReader.idea.bean;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 笔记数量统计
 *
 */
public class IdeaNumBean {
    public Object mLock = new Object();

    /**
     * 请求获取本章的数量接口，请求成功的数据
     */
    private ArrayList<Integer> loadedNumChapters = new ArrayList();
    /**
     * 请求获取本章列表的接口，请求成功的数据
     */
    private TreeSet<Integer> loadedListChapters = new TreeSet<>();

    /**
     * 由服务器返回的各个章节的数量统计
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap = new ConcurrentHashMap<>();
    /**
     * 由本地添加或者删除造成的动态修改数量多少
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> dynamicNumMap = new ConcurrentHashMap<>();

    /**
     * 笔记列表对象
     */
    private ArrayList<TopicIdea> list = new ArrayList<>();

    private String accessType;

    private ConcurrentHashMap<Integer, String> cdn = new ConcurrentHashMap();

    public IdeaNumBean() {
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getNumMap() {
        return numMap;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getDynamicNumMap() {
        return dynamicNumMap;
    }

    public ArrayList<TopicIdea> getList() {
        return list;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    // 章节是否加载过笔记数量
    public boolean isLoadedNum(int chapId) {
        // True once any counts were stored for the chapter through addNum, addAll or
        // changeNumByServer; removeNum makes it false again.
        return numMap.containsKey(chapId);
    }

    // 章节是否从服务器加载过笔记数量
    public boolean isLoadedNumFromServer(int chapId) {
        // Depends only on the fetch record, which no method here removes from, so it can stay true
        // after removeNum clears the counts.
        return loadedNumChapters.contains(chapId);
    }

    public void addLoadedList(int chapId) {
        loadedListChapters.add(chapId);
    }

    public void addLoadedNum(int chapId) {
        // The record is a list rather than a set, so this contains check is what keeps each
        // chapter listed once.
        if (!loadedNumChapters.contains(chapId)) {
            loadedNumChapters.add(chapId);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect this bean.
     */
    public ArrayList<Integer> getLoadedChapter() {
        return loadedNumChapters;
    }

    // 本地增删笔记时修改动态数量
    public void changeNumByLocal(int chapterId, double dGroupId, boolean add) {
        // The chapter's delta map is created on first use.
        ConcurrentHashMap<Double, Integer> map = dynamicNumMap.get(chapterId);
        if (map == null) {
            map = new ConcurrentHashMap();
            dynamicNumMap.put(chapterId, map);
        }
        Integer num = map.get(dGroupId);
        if (num == null) {
            num = 0;
        }

        // The delta moves by one per call. For example, two adds and one delete on group 3.0 leave
        // 1; one more delete reaches 0, which removes the entry instead of storing zero. An absent
        // entry therefore means no delta, while negative deltas are kept.
        num = num + (add ? 1 : -1);
        if (num != 0) {
            map.put(dGroupId, num);
        } else {
            map.remove(dGroupId);
        }
    }

    // 清除对应章节的笔记数量统计
    public void removeNum(Integer... chapId) {
        for (int i = 0; i < chapId.length; i++) {
            // Null entries in the varargs are skipped, because ConcurrentHashMap.remove(null)
            // would throw NullPointerException.
            if (chapId[i] != null) {
                numMap.remove(chapId[i]);
            }
        }
    }

    public void addNum(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map) {
        if (map != null) {
            // putAll replaces each chapter's whole inner map rather than merging the group counts.
            numMap.putAll(map);
        }
    }

    public void setList(ArrayList<TopicIdea> ideas) {
        this.list = ideas;
    }

    public void addAll(IdeaNumBean bean) {
        // Marks the other bean's fetched chapters as fetched and clears this bean's cached counts
        // for them, then copies the other bean's counts, list chapters and CDN entries. Because
        // clearing comes first, a chapter the other bean fetched but holds no counts for ends up
        // with no counts here.
        if (bean != null) {
            if(bean.loadedNumChapters!=null){
                loadedNumChapters.addAll(bean.loadedNumChapters);
                for(int i=0;i<bean.loadedNumChapters.size();i++){// 清除这些章节已缓存的数量
                    numMap.remove(bean.loadedNumChapters.get(i));
                }
            }
            if (numMap == null) {
                numMap = bean.numMap;
            } else {
                if (bean.numMap != null) {
                    numMap.putAll(bean.numMap);
                }
            }
            if (bean.loadedListChapters != null){
                if (bean.loadedListChapters != null){
                    loadedListChapters.addAll(bean.loadedListChapters);
                }
            }
            if (cdn == null) {
                cdn = bean.getCdn();
            } else {
                if (bean.getCdn() != null) {
                    cdn.putAll(bean.getCdn());
                }
            }
        }
    }

    public ConcurrentHashMap<Integer, String> getCdn() {
        return cdn;
    }

    public void addCdn(HashMap<Integer, String> map) {
        if (map != null) {
            // A null value inside the map would make ConcurrentHashMap.putAll throw
            // NullPointerException.
            cdn.putAll(map);
        }
    }

    // 按服务器返回的列表更新数量
    public void changeNumByServer(int chapterId, HashMap<Double, ArrayList<TopicIdea>> map, int maxFloor) {
        // These locals shadow the fields, so this.numMap and this.dynamicNumMap refer to the outer
        // per-chapter maps.
        ConcurrentHashMap<Double, Integer> numMap = this.numMap.get(chapterId);
        ConcurrentHashMap<Double, Integer> dynamicNumMap = this.dynamicNumMap.get(chapterId);
        if (numMap == null) {
            numMap = new ConcurrentHashMap();
            this.numMap.put(chapterId, numMap);
        }

        // Only group IDs present in the server map are touched, and groups missing from it keep
        // their old counts. A listed group gets its list size, so 4 ideas under 2.0 store 4. An
        // empty or null list removes the group. Either way, any local delta for that group is
        // discarded.
        Set<Double> keys = map.keySet();
        Iterator<Double> keySet = keys.iterator();
        while (keySet.hasNext()) {
            Double key = keySet.next();
            ArrayList<TopicIdea> list = map.get(key);
            int num = list == null ? 0 : list.size();
            if (num == 0) {
                numMap.remove(key);
            } else {
                numMap.put(key, num);
            }
            if (dynamicNumMap != null) {
                dynamicNumMap.remove(key);
            }
        }
    }
}
