/*
 * Captures a local book's current state and a version map for each annotation kind, used to
 * compare against the server during note sync. The constructor only stores a database row id. init
 * then loads the book row, derives the book's unique key, and fills the bookmark, highlight and
 * percent-idea maps, each keyed by a unique string and sorted before insertion. The get...Versions
 * methods turn a map into NoteVersionItem lists for a VersionListRequest, so init must have
 * returned true first; otherwise they return null.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import app.cloud.sync.CloudHelper;
import app.idea.db.IdeaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍获取本地笔记信息<br>
 * 加载书籍笔记信息 {@link #init()}
 */
public class BookVersionSnapshot {

    /**
     * unique 到本地版本（id, lastTime）的映射
     */
    public LinkedHashMap<String, VersionEntry> mMarksVersionMap;

    public LinkedHashMap<String, VersionEntry> mNotesVersionMap;

    public LinkedHashMap<String, VersionEntry> mScaleNotesVersionMap;

    public String mBookUnique;
    public int mBookId;

    public String mName;
    public int mBookType;
    public String mReadpostion;
    public long mLastUpdateDate; // 最后阅读日期
    public String mBookFilePath;
    public long mId;
    public float mReadPercent;


    /**
     * The id is the database key passed to queryBook; init replaces it with the id read from that
     * row.
     */
    public BookVersionSnapshot(long id) {
        mId = id;
    }

    /**
     * 初始化 笔记，书签，想法数据
     *
     * @return false 数据库中没有该书籍
     */
    public boolean init() {
        BookItem bookItem = DBAdapter.getInstance().queryBook(mId);

        // When the row is missing, every field except mId keeps its default and the maps stay
        // null.
        if (bookItem == null)
            return false;

        mId = bookItem.mID;
        mBookType = bookItem.mType;
        mBookId = bookItem.mBookID;
        mReadpostion = bookItem.mReadPosition;
        mLastUpdateDate = bookItem.mReadTime;
        mBookFilePath = bookItem.mFile;
        mReadPercent = bookItem.mReadPercent;
        mName = bookItem.mName;
        // Must be set before the three loaders, because mark and highlight keys are built from it.
        mBookUnique = CloudHelper.getFileUnique(bookItem);
        loadMarkVersions();
        loadNoteVersions();
        loadScaleNoteVersions();

        return true;
    }

    /**
     * 读取书籍书签
     */
    private void loadMarkVersions() {
        // Each load starts a fresh map, so calling init again discards earlier entries.
        mMarksVersionMap = new LinkedHashMap<String, VersionEntry>();

        List<BookMark> list = DBAdapter.getInstance().queryBookMarksA(mId);

        int size = list == null ? 0 : list.size();

        // Sorting comes before insertion because LinkedHashMap keeps insertion order, which
        // buildVersionList later reproduces; lists of 0 or 1 items skip the sort.
        if (size > 1) {
            Comparator<BookMark> comparator = CloudHelper.getComparatorMarkUnique();
            Collections.sort(list, comparator);
        }

        for (int i = 0; i < size; i++) {
            BookMark item = list.get(i);
            String unique = CloudHelper.getMark_Uni(mBookUnique, item.mPositon);
            VersionEntry entry = new VersionEntry();
            entry.mId = item.mID;
            entry.mLastTime = item.mDate;
            entry.mType = 1;
            // If two bookmarks produce the same key, the later one overwrites the value, but the
            // key keeps its first position.
            mMarksVersionMap.put(unique, entry);
        }
    }

    /**
     * 读取书籍笔记
     */
    private void loadNoteVersions() {
        mNotesVersionMap = new LinkedHashMap<String, VersionEntry>();

        List<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(mId);

        int size = list == null ? 0 : list.size();

        if (size > 1) {
            Comparator<BookHighLight> comparator = CloudHelper.getComparatorHighLightUnique();
            Collections.sort(list, comparator);
        }

        for (int i = 0; i < size; i++) {

            BookHighLight item = list.get(i);

            // The key combines the book key with the highlight's start and end positions.
            String unicode = CloudHelper.getHighLight_Uni(mBookUnique, item.positionS, item.positionE);

            VersionEntry entry = new VersionEntry();
            entry.mId = item.id;
            entry.mLastTime = item.style;
            entry.mType = 1;

            mNotesVersionMap.put(unicode, entry);
        }

    }

    /**
     * 读取书籍比例笔记
     */
    private void loadScaleNoteVersions() {
        mScaleNotesVersionMap = new LinkedHashMap<String, VersionEntry>();

        ArrayList<PercentIdeaBean> ideaBeans = IdeaManager.getInstance().queryList(mId);
        int size = ideaBeans == null ? 0 : ideaBeans.size();

        if (size > 1) {
            Comparator<PercentIdeaBean> comparator = CloudHelper.getComparatorPecentIdeaUnique();
            Collections.sort(ideaBeans, comparator);
        }

        for (int i = 0; i < size; i++) {
            PercentIdeaBean item = ideaBeans.get(i);

            // Scale notes already carry their own unique key, so mBookUnique is not used here.
            String unicode = item.unique;

            VersionEntry entry = new VersionEntry();
            entry.mId = item.id;
            entry.mLastTime = item.style;
            // Type 3 marks scale notes, while bookmarks and highlights both use 1.
            entry.mType = 3;

            mScaleNotesVersionMap.put(unicode, entry);
        }
    }

    public ArrayList<VersionListRequest.NoteVersionItem> getMarkVersions() {
        return buildVersionList(mMarksVersionMap);
    }

    public ArrayList<VersionListRequest.NoteVersionItem> getScaleNoteVersions() {
        return buildVersionList(mScaleNotesVersionMap);
    }

    public ArrayList<VersionListRequest.NoteVersionItem> getNoteVersions() {
        return buildVersionList(mNotesVersionMap);
    }

    /**
     * Returns null for a null map and an empty list for an empty one. Each item pairs the map key
     * with the entry's mLastTime, in map order, and drops mId and mType.
     */
    private ArrayList<VersionListRequest.NoteVersionItem> buildVersionList(LinkedHashMap<String, VersionEntry> map) {
        ArrayList<VersionListRequest.NoteVersionItem> list = null;

        if (map != null) {
            Iterator<Map.Entry<String, VersionEntry>> iterator = map.entrySet().iterator();
            list = new ArrayList<VersionListRequest.NoteVersionItem>();

            while (iterator.hasNext()) {
                Map.Entry<String, VersionEntry> entry = iterator.next();
                VersionListRequest.NoteVersionItem item = new VersionListRequest.NoteVersionItem();
                item.uniquecheck = entry.getKey();
                item.marktime = entry.getValue().mLastTime;
                list.add(item);
            }
        }
        return list;
    }

}
