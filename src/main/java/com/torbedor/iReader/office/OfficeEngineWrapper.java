/*
 * Forwards every OfficeEngine call unchanged to the engine it wraps and returns openFile's result
 * as is; OfficeManager.setOfficeEngine stores its engine in one of these.
 */
package com.torbedor.iReader.office;


public class OfficeEngineWrapper implements OfficeEngine
{
    /**
     * Fixed at construction, so one wrapper always targets the same engine.
     */
    private final OfficeEngine engine;
    
    /**
     * The wrapped engine must not be null, since each call dereferences it; OfficeManager swaps in
     * a WpsOfficeEngine before wrapping when it is given null.
     */
    public OfficeEngineWrapper(OfficeEngine officeEngine)
    {
        this.engine = officeEngine;
    }
    
	public void setOpenMode(int openMode)
	{
		engine.setOpenMode(openMode);
	}
	
	public void setSendSaveBroad(boolean saveBroad)
	{
		engine.setSendSaveBroad(saveBroad);
	}
	
	public void setSendCloseBroad(boolean closeBroad)
	{
		engine.setSendCloseBroad(closeBroad);
	}
	
	public void setThirdPackage(String packageName)
	{
		engine.setThirdPackage(packageName);
	}
	
	public void setClearBuffer(boolean clearBuffer)
	{
		engine.setClearBuffer(clearBuffer);
	}
	
	public void setClearTrace(boolean clearTrace)
	{
		engine.setClearTrace(clearTrace);
	}
	
	public void setClearFile(boolean clearFile)
	{
		engine.setClearFile(clearFile);
	}
	
	public void setReadProgress(float percent)
	{
		engine.setReadProgress(percent);
	}

	public void setAutoJump(boolean autoJump)
	{
		engine.setAutoJump(autoJump);
	}
	
	public void setSavePath(String path)
	{
		engine.setSavePath(path);
	}
	
	public void setReadScale(int itemScale)
	{
		engine.setReadScale(itemScale);
	}
	
	public void setReadScrollX(int scrollX)
	{
		engine.setReadScrollX(scrollX);
	}
	
	public void setReadScrollY(int scrollY)
	{
		engine.setReadScrollY(scrollY);
	}
	
	public boolean openFile(String filePath)
	{
		return engine.openFile(filePath);
	}
}
