package app.cloud;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;

/**
 * Opens cloud.db at the version set in CloudBookDatabase.
 */
public class CloudDbHelper extends SQLiteOpenHelper {

	public CloudDbHelper() {
		super(IreaderApplication.getInstance(), CloudBookDatabase.DB_NAME, null, CloudBookDatabase.DB_VERSION);

		// 从不执行，仅引用 Predicate 类
		if (Boolean.FALSE) {
			Class predicate = Predicate.class;
			System.out.println(predicate);
			predicate = Predicate.class;
			System.out.println(predicate);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates only the table for the account logged in when the database file is first
		// created.
		db.execSQL(CloudBookDatabase.getSQLCreateBookList());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


	}
}
