/*
 * Stores editor emoticon pack records in the SQLite table zyeditorpack, mapping each EmotPackInfo
 * to a row and back. BaseDao calls getBean, getContentValue, update and delete with plain Objects.
 * These are cast and routed to the typed converters and the id-based statements here, all run
 * through the DBAdapter singleton returned by getDatabase. No valid flag is stored, and queryAll
 * returns every row, ordered by show_order and then by id.
 */
package app.editor;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.db.BaseDao;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;

/**
 * 轻应用编辑器表情包列表
 */

public class EditorPackTable extends BaseDao {

    /**
     * id
     */
    public static final String KEY_EDITOR_PACK_ID = "id";

    /**
     * 名称
     */
    public static final String KEY_EDITOR_PACK_NAME = "name";

    /**
     * 接入业务
     */
    public static final String KEY_EDITOR_PACK_SUPPORT = "support_entrace";

    /**
     * 类型
     */
    public static final String KEY_EDITOR_PACK_TYPE = "type";

    /**
     * 表情包全路径名称
     */
    public static final String KEY_EDITOR_PACK_PACKURL = "pack_url";

    /**
     * 输入框展示的宽
     */
    public static final String KEY_EDITOR_PACK_SHOWWIDTH = "show_width";

    /**
     * 输入框展示的高
     */
    public static final String KEY_EDITOR_PACK_SHOWHEIGHT = "show_height";

    /**
     * 编辑模式的宽
     */
    public static final String KEY_EDITOR_PACK_EDITWIDTH = "edit_width";

    /**
     * 编辑模式的高
     */
    public static final String KEY_EDITOR_PACK_EDITHEIGHT = "edit_height";

    /**
     * 底部表情栏显示的行数
     */
    public static final String KEY_EDITOR_PACK_ROW = "row";

    /**
     * 底部表情栏显示的列数
     */
    public static final String KEY_EDITOR_PACK_COL = "col";

    /**
     * 显示排序
     */
    public static final String KEY_EDITOR_PACK_ORDER = "show_order";

    /**
     * 表情包icon地址
     */
    public static final String KEY_EDITOR_PACK_ICON = "icon";

    /**
     * 表情描述1
     */
    public static final String KEY_EDITOR_PACK_DESC1 = "desc1";

    /**
     * 表情描述2
     */
    public static final String KEY_EDITOR_PACK_DESC2 = "desc2";

    /**
     * 零售基价
     */
    public static final String KEY_EDITOR_PACK_BASEPRICE = "base_price";

    /**
     * 批发量&批发价
     */
    public static final String KEY_EDITOR_PACK_AMOUNT = "amount";

    /**
     * 是否免费
     */
    public static final String KEY_EDITOR_PACK_FREE = "is_free";

    /**
     * 是否拥有
     */
    public static final String KEY_EDITOR_PACK_OWN = "own";

    /**
     * 表情包更新的时间戳
     */
    public static final String KEY_EDITOR_PACK_UPDATEDTIME = "updated_time";

    /**
     * 扩展字段
     */
    public static final String KEY_EDITOR_PACT_EXT1 = "ext1";
	
	/**
     * 扩展字段2
     */
    public static final String KEY_EDITOR_PACT_EXT2 = "ext2";

    /**
     * This instance is created once when the class loads and handed out by getInstance; it holds
     * no mutable state of its own, so callers share it freely.
     */
    private static EditorPackTable INSTANCE = new EditorPackTable();

    public EditorPackTable() {
    }

    @Override
    public long delete(Object o) {
        // An argument that is not an EmotPackInfo throws ClassCastException here, before the try
        // in delete(EmotPackInfo) can catch it.
        return delete((EmotPackInfo) o);
    }

    @Override
    protected Object getBean(Cursor cursor) {
        // This can return null when a column is missing or a read fails, so callers must allow for
        // null.
        return toEmotPackInfo(cursor);
    }

    @Override
    protected ContentValues getContentValue(Object o) {
        // The cast throws ClassCastException for a wrong type, and a null argument reaches
        // toContentValues, where reading its fields throws NullPointerException.
        return toContentValues((EmotPackInfo) o);
    }

    @Override
    public long update(Object o) {
        return update((EmotPackInfo) o);
    }

    public static EditorPackTable getInstance() {
        return INSTANCE;
    }

    @Override
    protected DbHelper getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        // Every statement in this class is built on this name, so it must match the table that
        // holds the stored rows.
        return "zyeditorpack";
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        // Only id autoincrements. Support, type, base price and amount are declared text; sizes,
        // grid row and column counts, order, the free and own flags and the timestamp are
        // integers.
        fields.add(new ColumnDef(KEY_EDITOR_PACK_ID, "integer primary key autoincrement"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_NAME, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_SUPPORT, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_TYPE, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_PACKURL, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_SHOWWIDTH, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_SHOWHEIGHT, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_EDITWIDTH, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_EDITHEIGHT, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_ROW, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_COL, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_ORDER, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_ICON, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_DESC1, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_DESC2, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_BASEPRICE, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_AMOUNT, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_FREE, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_OWN, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACK_UPDATEDTIME, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_PACT_EXT1, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_PACT_EXT2, "text"));
        return fields;
    }

    protected ContentValues toContentValues(EmotPackInfo emotPackInfo) {
        ContentValues values = new ContentValues();
        // id is written as well, so an update sets it to the value it already matches on.
        values.put(KEY_EDITOR_PACK_ID, emotPackInfo.id);
        values.put(KEY_EDITOR_PACK_NAME, emotPackInfo.name);
        values.put(KEY_EDITOR_PACK_SUPPORT, emotPackInfo.support_entrace);
        values.put(KEY_EDITOR_PACK_TYPE, emotPackInfo.type);
        values.put(KEY_EDITOR_PACK_PACKURL, emotPackInfo.pack_url);
        values.put(KEY_EDITOR_PACK_SHOWWIDTH, emotPackInfo.show_width);
        values.put(KEY_EDITOR_PACK_SHOWHEIGHT, emotPackInfo.show_height);
        values.put(KEY_EDITOR_PACK_EDITWIDTH, emotPackInfo.edit_width);
        values.put(KEY_EDITOR_PACK_EDITHEIGHT, emotPackInfo.edit_height);
        values.put(KEY_EDITOR_PACK_ROW, emotPackInfo.row);
        values.put(KEY_EDITOR_PACK_COL, emotPackInfo.col);
        values.put(KEY_EDITOR_PACK_ORDER, emotPackInfo.order);
        values.put(KEY_EDITOR_PACK_ICON, emotPackInfo.icon);
        values.put(KEY_EDITOR_PACK_DESC1, emotPackInfo.desc1);
        values.put(KEY_EDITOR_PACK_DESC2, emotPackInfo.desc2);
        values.put(KEY_EDITOR_PACK_BASEPRICE, emotPackInfo.base_price);
        values.put(KEY_EDITOR_PACK_AMOUNT, emotPackInfo.amount);
        // is_free and own are stored as whatever integers the bean holds; nothing here limits them
        // to 0 or 1.
        values.put(KEY_EDITOR_PACK_FREE, emotPackInfo.is_free);
        values.put(KEY_EDITOR_PACK_OWN, emotPackInfo.own);
        values.put(KEY_EDITOR_PACK_UPDATEDTIME, emotPackInfo.updated_time);
        return values;
    }

    protected EmotPackInfo toEmotPackInfo(Cursor cursor) {
        try
        {
            EmotPackInfo emotPackInfo = new EmotPackInfo();
            emotPackInfo.id = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_ID));
            emotPackInfo.name = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_NAME));
            emotPackInfo.support_entrace = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_SUPPORT));
            // type is read with getInt, and SQLite converts the stored text; for example, "2"
            // gives 2, and a non-numeric value gives 0.
            emotPackInfo.type = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_TYPE));
            emotPackInfo.pack_url = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_PACKURL));
            emotPackInfo.show_width = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_SHOWWIDTH));
            emotPackInfo.show_height = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_SHOWHEIGHT));
            emotPackInfo.edit_width = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_EDITWIDTH));
            emotPackInfo.edit_height = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_EDITHEIGHT));
            emotPackInfo.row = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_ROW));
            emotPackInfo.col = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_COL));
            emotPackInfo.order = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_ORDER));
            emotPackInfo.icon = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_ICON));
            emotPackInfo.desc1 = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_DESC1));
            emotPackInfo.desc2 = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_DESC2));
            // Price and amount stay strings, read exactly as stored with no parsing.
            emotPackInfo.base_price = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_BASEPRICE));
            emotPackInfo.amount = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_PACK_AMOUNT));
            emotPackInfo.is_free = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_FREE));
            emotPackInfo.own = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_PACK_OWN));
            // The timestamp is read with getLong, so values beyond the int range are kept whole.
            emotPackInfo.updated_time = cursor.getLong(cursor.getColumnIndex(KEY_EDITOR_PACK_UPDATEDTIME));
            return emotPackInfo;
        }
        catch (Exception e)
        {
            // Any failure, such as getColumnIndex returning -1 for a missing column, is logged and
            // turns the whole row into null rather than a partly filled bean.
            e.printStackTrace();
            return null;
        }
    }

    public long update(EmotPackInfo emotPackInfo) {
        // A null bean returns 0, which callers cannot tell apart from an update that matched no
        // row.
        if (emotPackInfo == null) {
            return 0;
        }
        long result = 0;
        try {
            // The where clause binds id as a string argument, so only the row with that id
            // changes; the helper's result is returned, or 0 if the call throws.
            result = getDatabase().update(getTableName(), toContentValues(emotPackInfo),
                    KEY_EDITOR_PACK_ID + "=?", new String[] { String.valueOf(emotPackInfo.id) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long delete(EmotPackInfo emotPackInfo) {
        // result starts at -1, so any swallowed exception, including a NullPointerException from a
        // null bean, reports failure.
        long result = -1;
        try {
            // Rows are removed by id alone; no other column is checked.
            result = getDatabase().delete(getTableName(), KEY_EDITOR_PACK_ID + "=?",
                    new String[] { String.valueOf(emotPackInfo.id) });
        } catch (Exception e) {
        }
        return result;
    }

    public ArrayList<EmotPackInfo> queryAll() {
        ArrayList<EmotPackInfo> lstPackInfo = new ArrayList<EmotPackInfo>();
        StringBuilder sqlBuilder = new StringBuilder();
        // There is no where clause, so every stored pack is returned. show_order sets the display
        // order and id breaks ties; for example, orders 2, 1, 1 with ids 5, 9, 3 come out as ids
        // 3, 9, 5.
        sqlBuilder.append("select * from ").append(getTableName())
                .append(" order by ").append(KEY_EDITOR_PACK_ORDER)
                .append(" , ").append(KEY_EDITOR_PACK_ID);
        Cursor cursor = null;
        try {
            cursor = getDatabase().execRawQuery(sqlBuilder.toString());
            // A null cursor or one with no rows gives an empty list; this method never returns
            // null.
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EmotPackInfo emotPackInfo = toEmotPackInfo(cursor);
                    // Rows that could not be mapped come back null and are skipped, so one bad row
                    // does not drop the rest.
                    if (null != emotPackInfo) {
                        lstPackInfo.add(emotPackInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on every path, including when the query or
            // the loop throws after the cursor was opened.
            if (cursor != null) {
                cursor.close();
            }
        }
        // After an exception, the list holds only the rows mapped before it, so a partial list is
        // possible.
        return lstPackInfo;
    }
}
