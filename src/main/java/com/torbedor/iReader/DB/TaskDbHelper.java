/*
 * Opens the task database file at version 4, either under the default name or with a path prefix,
 * and sets up its tables. On first creation and on upgrade it runs four create statements supplied
 * by TaskDatabase. An upgrade also sets a public flag that other code can read afterwards. A
 * downgrade drops seven named tables and then runs the same four create statements.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

/** @Description 任务信息数据库的助手 */
public class TaskDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Stays false until onUpgrade runs on this instance, which happens when the database is first
	 * opened after a version rise.
	 */
	public boolean isUpgraded = false;
	
	private static TaskDbHelper instance = null;

	/**
	 * The shared instance always uses the plain "task.db" name.
	 */
	private TaskDbHelper() {

		super(IreaderApplication.getInstance(), "task.db",
				null, 4);
	}
	
	/**
	 * The prefix is joined to the name directly: "/data/x/" gives "/data/x/task.db", and a null or
	 * empty path gives "task.db".
	 */
	public TaskDbHelper(String dbPath) {
		super(IreaderApplication.getInstance(),
				StringUtil.isEmpty(dbPath) ? "task.db" : (dbPath + "task.db"), null,
				4);
	}

	/**
	 * Double-checked lazy creation, as in the other helpers; instances built through the path
	 * constructor are separate from this one.
	 */
	public static TaskDbHelper getInstance() {
		if (instance == null) {
			synchronized (TaskDbHelper.class) {
				if (instance == null) {
					instance = new TaskDbHelper();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.E("TaskMgr" , "onUpgrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
		// Upgrading runs the create statements again over the existing file and drops nothing.
		createTables(db);
		isUpgraded = true;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.E("TaskMgr" , "onDowngrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
		// Tables are dropped before they are recreated, so any stored task data is lost on a
		// downgrade.
		dropTables(db);
		createTables(db);
	}
	
	private void dropTables(SQLiteDatabase db) {
		// "drop table if exists" leaves no error for tables that were never created.
		db.execSQL("drop table if exists featuretask");
        db.execSQL("drop table if exists todayReadTask");
        db.execSQL("drop table if exists histroyReadTime");
        db.execSQL("drop table if exists todayAccumalateReadTime");
        db.execSQL("drop table if exists todayDuration");
        db.execSQL("drop table if exists histroyDuration");
        db.execSQL("drop table if exists todayAccumalateDuration");
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(TaskDatabase.getInstance().getSQLCreateFeatureTask());
		db.execSQL(TaskDatabase.getInstance().getSqlCreateTodayReadTask());
		db.execSQL(TaskDatabase.getInstance().getSqlCreateHistroyReadTime());
		db.execSQL(TaskDatabase.getInstance().getSqlCreateTodayReadTime());
	}
}
