package com.torbedor.iReader.idea.bean;

/**
 * One stored count of the server's ideas: the book, the chapter, the group (paragraph id or
 * percent) and how many ideas it has.
 */
public class IdeaNum {

    public int mBookId;
    public int mChapterId;
    public double mGroupId;
    public int mGroupNum;
    /** The group is a percent of the chapter, not a paragraph. */
    public boolean isPercent;
}
