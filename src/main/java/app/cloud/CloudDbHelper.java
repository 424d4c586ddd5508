/*
 * Opens the shared database file at the current version and creates the cloud book table when the
 * file is new.
 */
package app.cloud;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

public class CloudDbHelper extends SQLiteOpenHelper {

	public CloudDbHelper() {
		super(IreaderApplication.getInstance(), CloudBookDatabase.DB_NAME, null, CloudBookDatabase.DB_VERSION);
	}

	/**
	 * Only the table for the account logged in at creation time is made here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CloudBookDatabase.getSQLCreateBookList());
	}

	/**
	 * Version changes leave the existing schema untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


	}
}
