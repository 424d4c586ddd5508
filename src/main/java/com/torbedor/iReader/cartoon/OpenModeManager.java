/*
 * A singleton that forwards per-book open-mode queries and changes to DBAdapter. Creating the
 * instance ensures the "openmode" table exists before any call returns it.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.DBAdapter;

public class OpenModeManager
{
    private static OpenModeManager instance;
    
    private OpenModeManager()
    {
    }
    
    public static OpenModeManager getInstance()
    {
        // The table check runs while the instance is created, so the first caller already gets a
        // usable table.
        if (null == instance)
        {
            synchronized (OpenModeManager.class)
            {
                instance = new OpenModeManager();
                instance.initOpenModeDB();
            }
        }
        
        return instance;
    }
    
    public void initOpenModeDB()
    {
        boolean isTBExist = DBAdapter.getInstance().isTBExist("openmode");
        if (!isTBExist)
        {
            DBAdapter.getInstance().createOpenModeTB();
        }
    }
    
    public void insertOpenModeAC(CartoonOpenOptions type)
    {
        DBAdapter.getInstance().insertOpenModeAC(type);
    }
    
    public void clearOpenMode(String bookID)
    {
        DBAdapter.getInstance().deleteOpenType(bookID);
    }
    
    public void clearOpenModeAC()
    {
        DBAdapter.getInstance().clearOpenModeAC();
    }
    
    /**
     * Options are looked up per book and per orientation.
     */
    public CartoonOpenOptions queryCartoonOpenType(String bookId, boolean isPortrait)
    {
        return DBAdapter.getInstance().queryCartoonOpenType(bookId, isPortrait);
    }
}
