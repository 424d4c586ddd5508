/*
 * Plain serializable record of one annotation's book, chapter, paragraph position, floor, version
 * and privacy type, all in public fields with no logic.
 */
package com.torbedor.iReader.idea.bean;


import java.io.Serializable;

/**
 * 迁移标注类
 *
 */
public class ParagraphIdeaBean implements Serializable {

    public long   notesId;
    public double paragraphId;
    public int    paragraphOffset;
    public int    floor;
    public int    chapterId;   // 章节ID
    public String chapterName; // 章节名
    public int    bookId;      // 书籍id
    public int    noteType;    // 标注类型1为私有，0为公开
    public int    versionId;

    public ParagraphIdeaBean() {
    }

}
