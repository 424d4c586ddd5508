package com.torbedor.iReader.office;

public interface OfficeEngine 
{
    
	public static final int READMODE_NORMAL     = 0;	// 普通阅读模式
	public static final int READMODE_READONLY   = 1;	// 只读模式
	public static final int READMODE_READMODE   = 2;	// 阅读模式
	public static final int READMODE_SAVEONLY   = 3;	// 保存模式
	
	/**
	 * Set the open mode.
	 * @param openMode ReadOnly  ReadMode  SaveOnly  Normal.
	 */
	public void setOpenMode(int openMode);
	
	/**
	 * Set the SendSaveBroad status.
	 * @param saveBroad True SendSaveBroad  False not
	 */
	public void setSendSaveBroad(boolean saveBroad);
	
	/**
	 * Set the SendCloseBroad status.
	 * @param closeBroad True SendCloseBroad  False not
	 */
	public void setSendCloseBroad(boolean closeBroad);
	
	/**
	 * Set the ThirdPackage name.
	 * @param packageName ThirdPackage name.  
	 */
	public void setThirdPackage(String packageName);
	
	/**
	 * Set the ClearBuffer status.
	 * @param clearBuffer True ClearBuffer  False not
	 */
	public void setClearBuffer(boolean clearBuffer);
	
	/**
	 * Set the ClearTrace status.
	 * @param clearTrace True ClearTrace  False not
	 */
	public void setClearTrace(boolean clearTrace);
	
	/**
	 * Set the ClearFile status.
	 * @param clearFile True ClearFile  False not
	 */
	public void setClearFile(boolean clearFile);
	
	/**
	 * Set the file read rate.
	 * @param percent   read progress
	 */
	public void setReadProgress(float percent);
	
	/**
	 * Set to open automatically to remember the location of a reader.
	 * @param autoJump  True AutoJump   False not
	 */
	public void setAutoJump(boolean autoJump);
	
	/**
	 * Set save path
	 * @param path absolute path
	 */
	public void setSavePath(String path);
	
	/**
	 * Set Read Scale
	 * @param itemScale  scale in percent
	 */
	public void setReadScale(int itemScale);
	
	/**
	 * Set ReadScroll
	 * @param scrollX  ScrollX
	 */
	public void setReadScrollX(int scrollX);
	
	/**
	 * Set ReadScroll
	 * @param scrollY  ScrollY
	 */
	public void setReadScrollY(int scrollY);

	
	/**
	 * Open office filePath
	 * @param filePath
	 * @return true，open successfully false，open failed
	 */
	public boolean openFile(String filePath);
}
