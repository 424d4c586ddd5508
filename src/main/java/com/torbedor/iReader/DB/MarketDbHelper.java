/*
 * Opens market.db through a lazily created singleton helper at schema version 10; onCreate builds
 * only the app download table from AppDownloadTable's SQL.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;

public class MarketDbHelper extends SQLiteOpenHelper {

    private static MarketDbHelper instance = null;

    /**
     * 获取单例
     */
    public static MarketDbHelper getInstance() {
        if (instance == null) {
            synchronized (MarketDbHelper.class) {
                if (instance == null) {
                    instance = new MarketDbHelper();
                }
            }
        }
        return instance;
    }

    private MarketDbHelper() {
        super(APP.getAppContext(), "market.db", null,
                10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AppDownloadTable.getSQLCreateAppDownloadList());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
    }

    /**
     * The empty override keeps SQLiteOpenHelper from throwing on downgrade, and upgrades are also
     * no-ops, so an existing file keeps its schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldversion, int newversion) {
    }
}
