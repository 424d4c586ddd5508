package com.torbedor.iReader.voice.entity;

/**
 * 一本书与其关联书（听书与文字书）的对应关系，缓存在 RelationDao 里。
 */
public class Relation {

    /** 缓存一天 */
    private static final long EXPIRE_TIME = 24L * 60 * 60 * 1000;

    public long id = -1;
    public int bookId;
    /** 关联的普通书 */
    public int relationBookId;
    /** 关联的精装书 */
    public int relationFineBookId;
    /** 1 按章节对应 */
    public int relationBookType;
    /** 查询方向：读书或听书 */
    public int relationType;
    public long time;
    public String relationListener;

    public boolean isExpired() {
        return System.currentTimeMillis() - time > EXPIRE_TIME;
    }

    public boolean isValid() {
        return relationBookId != 0 || relationFineBookId != 0;
    }

    public boolean isRelationByChapter() {
        return relationBookType == 1;
    }
}
