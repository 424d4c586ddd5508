/*
 * Lazily created, single open helper for the experience database file; on first creation it runs
 * the reading table statement supplied by ExperienceDb.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

/** @Description 体验版本所需阅读时长的数据库助手 */
public class ExperienceDbHelper extends SQLiteOpenHelper {
	
	private static ExperienceDbHelper instance = null;
	
	
	
	private ExperienceDbHelper()
	{		
		// The file name and version come from ExperienceDb, and the application object serves as
		// the context.
		super(IreaderApplication.getInstance(), ExperienceDb.DATABASE_NAME,  null, ExperienceDb.DATABASE_VER);
	}
	
	public static ExperienceDbHelper getInstance()
	{
		if (instance == null)
		{		
			synchronized (ExperienceDbHelper.class)
			{	
				if (instance == null)
				{	
					instance = new ExperienceDbHelper();
				}
			}		
			
		}	
		
		return instance;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the file does not yet exist.
		db.execSQL(ExperienceDb.getInstance().getSQLCreateReadTable());
	}

	/**
	 * The upgrade and downgrade hooks are left empty, so a version change leaves the table as it
	 * was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{	
	}
	

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
