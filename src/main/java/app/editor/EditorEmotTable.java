/*
 * Persists editor emoticon records in the SQLite table zyeditoremot, converting between EmotInfo
 * objects and rows. The BaseDao hooks cast their Object argument and forward to the typed methods.
 * Every statement runs through the DBAdapter singleton returned by getDatabase. toContentValues
 * stores the bean's valid flag in ext1, toEmotInfo turns it back into 1 or 0, and queryAll filters
 * on the same column, so all three must agree on what counts as invalid.
 */
package app.editor;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.db.BaseDao;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import java.util.ArrayList;

/**
 * 轻应用编辑器表情列表
 */

public class EditorEmotTable extends BaseDao {

    /**
     * id
     */
    public static final String KEY_EDITOR_EMOT_ID = "id";

    /**
     * 所属表情包
     */
    public static final String KEY_EDITOR_EMOT_PACKID = "pack_id";

    /**
     * 名称
     */
    public static final String KEY_EDITOR_EMOT_NAME = "name";

    /**
     * 显示排序
     */
    public static final String KEY_EDITOR_EMOT_ORDER = "show_order";

    /**
     * 表情icon地址
     */
    public static final String KEY_EDITOR_EMOT_ICON = "sticker_url";

    /**
     * 表情展示方式
     */
    public static final String KEY_EDITOR_EMOT_STYLE = "style";

    /**
     * 底部表情栏显示的行数
     */
    public static final String KEY_EDITOR_EMOT_ROW = "row";

    /**
     * 表情单个文字表示
     */
    public static final String KEY_EDITOR_EMOT_STR = "sticker_str";

    /**
     * 表情更新的时间
     */
    public static final String KEY_EDITOR_EMOT_UPDATEDTIME = "updated_time";

    /**
     * 扩展字段
     */
    public static final String KEY_EDITOR_EMOT_EXT1 = "ext1";
	
	/**
     * 扩展字段2
     */
    public static final String KEY_EDITOR_EMOT_EXT2 = "ext2";

    /**
     * This shared instance is created when the class loads and is returned by getInstance; the
     * public constructor still allows other instances.
     */
    private static EditorEmotTable INSTANCE = new EditorEmotTable();

    public EditorEmotTable() {
    }

    @Override
    public long delete(Object o) {
        // The cast is unchecked, so any argument other than an EmotInfo throws ClassCastException
        // here, outside the try in delete(EmotInfo).
        return delete((EmotInfo) o);
    }

    @Override
    protected Object getBean(Cursor cursor) {
        return toEmotInfo(cursor);
    }

    @Override
    protected ContentValues getContentValue(Object o) {
        return toContentValues((EmotInfo) o);
    }

    @Override
    public long update(Object o) {
        return update((EmotInfo) o);
    }

    public static EditorEmotTable getInstance() {
        return INSTANCE;
    }

    @Override
    protected DbHelper getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "zyeditoremot";
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        // The column order and SQL types here define the table; only id autoincrements, and no
        // column declares NOT NULL or UNIQUE.
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_ID, "integer primary key autoincrement"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_PACKID, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_NAME, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_ORDER, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_ICON, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_STYLE, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_ROW, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_STR, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_UPDATEDTIME, "integer"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_EXT1, "text"));
        fields.add(new ColumnDef(KEY_EDITOR_EMOT_EXT2, "text"));
        return fields;
    }

    protected ContentValues toContentValues(EmotInfo emotInfo) {
        ContentValues values = new ContentValues();
        // id is written too, so an update sets it to the same value it matches on.
        values.put(KEY_EDITOR_EMOT_ID, emotInfo.id);
        values.put(KEY_EDITOR_EMOT_PACKID, emotInfo.pack_id);
        values.put(KEY_EDITOR_EMOT_NAME, emotInfo.name);
        values.put(KEY_EDITOR_EMOT_ORDER, emotInfo.order);
        values.put(KEY_EDITOR_EMOT_ICON, emotInfo.sticker_url);
        values.put(KEY_EDITOR_EMOT_STYLE, emotInfo.style);
        values.put(KEY_EDITOR_EMOT_ROW, emotInfo.row);
        values.put(KEY_EDITOR_EMOT_STR, emotInfo.sticker_str);
        values.put(KEY_EDITOR_EMOT_UPDATEDTIME, emotInfo.updated_time);
        // ext1 receives the valid flag as an integer; toEmotInfo and queryAll read it back as text
        // and treat only '0' as invalid.
        values.put(KEY_EDITOR_EMOT_EXT1, emotInfo.valid);
        return values;
    }

    protected EmotInfo toEmotInfo(Cursor cursor) {
        try
        {
            EmotInfo emotInfo = new EmotInfo();
            // getColumnIndex returns -1 for a missing column, which makes the getter throw; the
            // catch below then returns null for the whole row.
            emotInfo.id = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_EMOT_ID));
            emotInfo.pack_id = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_EMOT_PACKID));
            emotInfo.name = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_EMOT_NAME));
            emotInfo.order = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_EMOT_ORDER));
            emotInfo.sticker_url = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_EMOT_ICON));
            emotInfo.style = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_EMOT_STYLE));
            emotInfo.row = cursor.getInt(cursor.getColumnIndex(KEY_EDITOR_EMOT_ROW));
            emotInfo.sticker_str = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_EMOT_STR));
            emotInfo.updated_time = cursor.getLong(cursor.getColumnIndex(KEY_EDITOR_EMOT_UPDATEDTIME));
            String valid = cursor.getString(cursor.getColumnIndex(KEY_EDITOR_EMOT_EXT1));
            // A missing or empty ext1, or any value other than "0", gives 1; for example, null
            // gives 1, "1" gives 1 and "0" gives 0.
            emotInfo.valid = (StringUtil.isEmptyNull(valid) || !"0".equals(valid)) ? 1 : 0;
            return emotInfo;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public long update(EmotInfo emotInfo) {
        // A null bean returns 0, the same value as when the update throws.
        if (emotInfo == null) {
            return 0;
        }
        long result = 0;
        try {
            // The row is matched by id alone, passed as a bound argument; the helper's result is
            // returned, and result stays 0 if the call throws.
            result = getDatabase().update(getTableName(), toContentValues(emotInfo),
                    KEY_EDITOR_EMOT_ID + "=?", new String[] { String.valueOf(emotInfo.id) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long delete(EmotInfo emotInfo) {
        // -1 marks failure; any exception, including the NullPointerException from a null bean, is
        // swallowed and leaves -1.
        long result = -1;
        try {
            result = getDatabase().delete(getTableName(), KEY_EDITOR_EMOT_ID + "=?",
                    new String[] { String.valueOf(emotInfo.id) });
        } catch (Exception e) {
        }
        return result;
    }

    public ArrayList<EmotInfo> queryAll() {
        ArrayList<EmotInfo> lstEmotInfo = new ArrayList<EmotInfo>();
        StringBuilder sqlBuilder = new StringBuilder();
        // The where clause is just the two ext1 tests joined by or, so it keeps rows whose ext1 is
        // null or anything other than '0', an empty string included. Rows come out grouped by
        // pack_id, then by show_order, then by id.
        sqlBuilder.append("select * from ").append(getTableName())
        .append(" where ").append(KEY_EDITOR_EMOT_EXT1).append(" is null or ").append(KEY_EDITOR_EMOT_EXT1).append("!='0' ")
                .append(" order by ").append(KEY_EDITOR_EMOT_PACKID).append(", ")
                .append(KEY_EDITOR_EMOT_ORDER).append(", ").append(KEY_EDITOR_EMOT_ID);
        Cursor cursor = null;
        try {
            cursor = getDatabase().execRawQuery(sqlBuilder.toString());
            // A null or empty cursor yields an empty list, never null.
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EmotInfo emotInfo = toEmotInfo(cursor);
                    // Rows that toEmotInfo could not map come back null and are skipped, so the
                    // loop carries on.
                    if (null != emotInfo) {
                        lstEmotInfo.add(emotInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
           // Closing in finally releases the cursor even when the query or the mapping throws; on
           // error, the rows gathered so far are still returned.
           if (cursor != null) {
               cursor.close();
           }
        }
        return lstEmotInfo;
    }
}
