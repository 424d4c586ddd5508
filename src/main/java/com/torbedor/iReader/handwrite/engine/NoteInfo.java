/*
 * Plain holder for a note's metadata, filled by NoteEngine.toNoteInfo, with mPageCount set to the
 * size of the page list.
 */
package com.torbedor.iReader.handwrite.engine;


/** 
 * @ClassName: NoteInfo 
 * @Description: 笔记元信息
 */
public class NoteInfo
{
	public String mBookId;
	public int    mPageCount;
	public String mCreator;
	public long   mCreateTime;
	public String mName;
	public int    mVersion;
	public String mAuthor;
	public long   mLastModifyTime;	
	
	public NoteInfo()
	{
	}
}
