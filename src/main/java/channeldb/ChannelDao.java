/*
 * Stores one row of channel configuration per signed-in user in the "channel" table. The BaseDao
 * overrides supply the database helper, the schema and the conversions between ChannelListBean and
 * rows. update, delete and queryALL all filter on USER_ID equal to the user name Account reports
 * at the moment of the call, so their results depend on which account is signed in. The user id is
 * never taken from the bean.
 */
package channeldb;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookLibrary.model.ChannelListBean;
import com.torbedor.iReader.tools.Util;

import app.idea.db.BaseDao;

import java.util.ArrayList;

public class ChannelDao extends BaseDao {
	
	/**
	 * These names are shared by the schema and both converters, so a rename must change them
	 * together and must still match tables already on disk.
	 */
	private static final String userIdColumn = "USER_ID";
	private static final String myChannelColumn = "myChannel";
	private static final String moreChannelColumn = "moreChannel";
	private static final String activityColumn = "activity";
	private static final String preferenceKeyColumn = "preferenceKey";
	private static final String timestampColumn = "timestamp";

	private static final String ext1Column = "ext1";

	private static final String ext2Column = "ext2";
	private static final String ext3Column = "ext3";
	private static final String ext4Column = "ext4";
	
	/**
	 * A single shared instance is created when the class loads and is returned by getInstance.
	 */
	private static ChannelDao instance = new ChannelDao();
	
	public ChannelDao(){
	}
	public static ChannelDao getInstance(){
		return instance;
	}

	@Override
	protected DbHelper getDatabase() {
		return DBAdapter.getInstance();
	}

	@Override
	public String getTableName() {
		return "channel";
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
		ArrayList<DBAdapter.ColumnDef> list = new ArrayList<DBAdapter.ColumnDef>();
		// Besides the autoincrement _id, the schema declares ten text columns, and the converters
		// only read and write eight of them.
		list.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
		list.add(new DBAdapter.ColumnDef(userIdColumn, "text"));
		list.add(new DBAdapter.ColumnDef(myChannelColumn, "text"));
		list.add(new DBAdapter.ColumnDef(moreChannelColumn, "text"));
		list.add(new DBAdapter.ColumnDef(activityColumn, "text"));
		list.add(new DBAdapter.ColumnDef(preferenceKeyColumn, "text"));
		list.add(new DBAdapter.ColumnDef(timestampColumn, "text"));
		list.add(new DBAdapter.ColumnDef(ext1Column, "text"));
		list.add(new DBAdapter.ColumnDef(ext2Column, "text"));
		list.add(new DBAdapter.ColumnDef(ext3Column, "text"));
		list.add(new DBAdapter.ColumnDef(ext4Column, "text"));
		return list;
	}

	@Override
	protected ContentValues getContentValue(Object obj) {
		return toContentValues((ChannelListBean) obj);
	}

	protected ContentValues toContentValues(ChannelListBean channels) {
		ContentValues cv = new ContentValues();
		// The owner comes from the current Account, not from the bean, so saving the same bean
		// under another account writes that account's row.
		cv.put(userIdColumn, Account.getInstance().getUserName());
		cv.put(myChannelColumn, channels.myChannelStr);
		cv.put(moreChannelColumn, channels.moreChannelStr);
		cv.put(activityColumn, channels.activityChannelStr);
		// The generic ext1 and ext2 columns hold activityGarbage and navList, and toChannel reads
		// them back from those same columns.
		cv.put(ext1Column, channels.activityGarbage);
		cv.put(preferenceKeyColumn, channels.preferenceKey);
		cv.put(timestampColumn, channels.timestamp);
		cv.put(ext2Column, channels.navList);
		return cv;
	}	

	/**
	 * Reads the row the cursor is on now. The bean is created before any column is read, so if a
	 * read throws, the stack trace is printed and the bean is returned with only the fields read
	 * before the failure.
	 */
	protected ChannelListBean toChannel(Cursor cursor) {
		ChannelListBean channels = null;
		try {
			channels = new ChannelListBean();
			channels.myChannelStr = cursor.getString(cursor.getColumnIndex(myChannelColumn));
			channels.moreChannelStr = cursor.getString(cursor.getColumnIndex(moreChannelColumn));
			channels.activityChannelStr = cursor.getString(cursor.getColumnIndex(activityColumn));
			channels.activityGarbage = cursor.getString(cursor.getColumnIndex(ext1Column));
			channels.preferenceKey = cursor.getString(cursor.getColumnIndex(preferenceKeyColumn));
			// timestamp is stored as a long in a column declared text, and getLong reads it back
			// as a number.
			channels.timestamp = cursor.getLong(cursor.getColumnIndex(timestampColumn));
			channels.navList=cursor.getString(cursor.getColumnIndex(ext2Column));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channels;
	}

	@Override
	protected Object getBean(Cursor cursor) {
		return toChannel(cursor);
	}

	@Override
	public long delete(Object obj) {
		// The cast throws ClassCastException for any object that is not a ChannelListBean.
		return delete((ChannelListBean) obj);
	}

	@Override
	public long update(Object obj) {
		return update((ChannelListBean) obj);
	}
	
	/**
	 * Returns 0 at once when channels is null. Otherwise it rewrites every row whose USER_ID
	 * matches the current user and returns the helper's result, or 0 if the call throws. This path
	 * inserts nothing, so a user who has no row yet gets no row.
	 */
	public long update(ChannelListBean channels) {
		long ret = 0;
		if (channels == null) {
			return 0;
		}
		try {
			ret = getDatabase().update(getTableName(), toContentValues(channels), userIdColumn + "=?",
					new String[] { Account.getInstance().getUserName() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public long delete(ChannelListBean channel) {
		long r = 0;
		try {
			// Rows are selected only by the current user name.
			r = getDatabase().delete(getTableName(), userIdColumn + "=?", new String[] { Account.getInstance().getUserName() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Returns a bean built from the first row matching the current user. It returns null when the
	 * cursor is null or empty, or when the query throws, because that exception is swallowed.
	 */
	public ChannelListBean queryALL() {
		Cursor cursor = null;
		ChannelListBean channelList = null;
		try {
			cursor = getDatabase().query(getTableName(), null, userIdColumn + "=?",
					new String[] { Account.getInstance().getUserName() }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				channelList = toChannel(cursor);
			}
		} catch (Exception e) {
		} finally {
			// The close runs in finally, so the cursor is released on the success path and on the
			// exception path alike.
			Util.close(cursor);
		}
		return channelList;
	}
}
