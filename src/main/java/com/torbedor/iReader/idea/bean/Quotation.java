package com.torbedor.iReader.idea.bean;

/**
 * The book text a note quotes: the book, its chapter and the marked summary.
 */
public class Quotation {

    private int book;
    private int chapter;
    private String chapterName;
    private String summary;
    private String makeTime;

    public void setBook(int book) {
        this.book = book;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setMakeTime(String makeTime) {
        this.makeTime = makeTime;
    }
}
