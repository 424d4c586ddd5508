/*
 * Extends SQLiteOpenHelper so that a database name given as an absolute path has its parent folder
 * created when the helper is built.
 */
package com.torbedor.iReader.idea.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * SQLiteOpenHelper 的数据库名可以是绝对路径（如外部存储下的目录 + 文件名），此时先建好所在目录。
 */
public abstract class BaseDbOpenHelper extends SQLiteOpenHelper {

	public BaseDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Only a name starting with the separator counts as a path.
		if (name != null && name.startsWith(File.separator)) {
			File dir = new File(name).getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
		}
	}
}
