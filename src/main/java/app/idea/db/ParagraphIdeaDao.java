/*
 * Maps paragraph-note beans to the paragrahIdea table in the database returned by
 * DBAdapter.getInstance(). Rows are matched by noteid rather than the autoincrement ideaid.
 * getContentValue and getBean convert between beans and rows, and update and delete match on
 * noteid. The inherited insert calls update first, so saving a bean with an existing noteid
 * rewrites that row. queryByNoteId reads back the first matching row, and errors are caught and
 * turned into default results.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ParagraphIdeaDao extends BaseDao<ParagraphIdeaBean> {
    public ParagraphIdeaDao() {
    }

    /**
     * Eagerly created shared instance; the public constructor still allows separate instances, all
     * of which use the same database.
     */
    private static ParagraphIdeaDao instance = new ParagraphIdeaDao();
    public static final String TABLE_NAME = "paragrahIdea";//段落笔记表

    public static final String KEY_PARAGRAPH_IDEA_ID = "ideaid";
    public static final String KEY_PARAGRAPH_IDEA_NOTEID = "noteid";
    public static final String KEY_PARAGRAPH_IDEA_CHAPTERID = "chapterId";
    public static final String KEY_PARAGRAPH_IDEA_CHAPTERNAME = "chapterName";
    public static final String KEY_PARAGRAPH_IDEA_PARAGRAPHID = "paragraphId";
    public static final String KEY_PARAGRAPH_IDEA_PARAGRAPHOFFSET = "paragraphOffset";
    public static final String KEY_PARAGRAPH_IDEA_NOTETYPE = "notesType";
    public static final String KEY_PARAGRAPH_IDEA_BOOKID = "ideaBookId";
    public static final String KEY_PARAGRAPH_IDEA_EXT2 = "ext2";
    public static final String KEY_PARAGRAPH_IDEA_EXT3 = "ext3";
    public static final String KEY_PARAGRAPH_IDEA_VERSION = "version";

    public static ParagraphIdeaDao getInstance() {
        return instance;
    }

    @Override
    protected DbHelper getDatabase() {
        // This is a different database from IdeaDatabase, so IdeaDbHelper.onCreate does not create
        // this table.
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        ArrayList<DBAdapter.ColumnDef> fields = new ArrayList<DBAdapter.ColumnDef>();
        // ideaid is never put in ContentValues, so SQLite assigns it on insert.
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_ID, KEY_PRIMARY));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_NOTEID, "integer"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_CHAPTERID, "integer"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_CHAPTERNAME, "text"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_PARAGRAPHID, "integer"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_PARAGRAPHOFFSET, "integer"));

        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_NOTETYPE, "integer"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_BOOKID, "text"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_VERSION, "integer"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_EXT2, "text"));
        fields.add(new DBAdapter.ColumnDef(KEY_PARAGRAPH_IDEA_EXT3, "text"));
        return fields;
    }

    /**
     * Writes eight columns. ideaid, ideaBookId and ext3 are not set, so rows inserted here leave
     * them NULL, and an update leaves their stored values unchanged. floor is stored in ext2.
     */
    @Override
    public ContentValues getContentValue(ParagraphIdeaBean idea) {
        ContentValues values = new ContentValues();
        values.put(KEY_PARAGRAPH_IDEA_NOTEID, idea.notesId);
        values.put(KEY_PARAGRAPH_IDEA_NOTETYPE, idea.noteType);
        values.put(KEY_PARAGRAPH_IDEA_CHAPTERID, idea.chapterId);
        values.put(KEY_PARAGRAPH_IDEA_CHAPTERNAME, idea.chapterName);
        values.put(KEY_PARAGRAPH_IDEA_PARAGRAPHID, idea.paragraphId);
        values.put(KEY_PARAGRAPH_IDEA_PARAGRAPHOFFSET, idea.paragraphOffset);
        values.put(KEY_PARAGRAPH_IDEA_VERSION, idea.versionId);
        values.put(KEY_PARAGRAPH_IDEA_EXT2, idea.floor);
        return values;
    }

    /**
     * Reads columns by name from the cursor's current row: bookId comes from ideaBookId,
     * paragraphId is read as a double and floor comes from ext2. Any exception yields null instead
     * of a partly filled bean.
     */
    @Override
    public ParagraphIdeaBean getBean(Cursor cursor) {
        ParagraphIdeaBean idea = null;
        try {
            idea = new ParagraphIdeaBean();
            idea.bookId = cursor.getInt(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_BOOKID));
            idea.notesId = cursor.getLong(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_NOTEID));
            idea.noteType = cursor.getInt(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_NOTETYPE));
            idea.chapterId = cursor.getInt(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_CHAPTERID));
            idea.chapterName = cursor.getString(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_CHAPTERNAME));
            idea.paragraphId = cursor.getDouble(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_PARAGRAPHID));
            idea.paragraphOffset = cursor.getInt(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_PARAGRAPHOFFSET));
            idea.versionId = cursor.getInt(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_VERSION));
            idea.floor = cursor.getInt(cursor.getColumnIndex(KEY_PARAGRAPH_IDEA_EXT2));
            LOG.I("ParagraphIdeaBean", "ParagraphIdeaBean idea.floor:" + idea.floor);
        } catch (Exception e) {
            e.printStackTrace();
            idea = null;
        }
        return idea;
    }

    /**
     * Returns the number of rows whose noteid equals the bean's notesId, or 0 for a null bean or
     * on exception. BaseDao.insert relies on 0 meaning no match.
     */
    @Override
    public long update(ParagraphIdeaBean paragraphIdeaBean) {
        long row = 0;
        if (paragraphIdeaBean == null) {
            return row;
        }
        try {
            row = getDatabase().update(getTableName(), getContentValue(paragraphIdeaBean),
                    KEY_PARAGRAPH_IDEA_NOTEID + "=?", new String[]{
                    String.valueOf(paragraphIdeaBean.notesId),});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Returns the rows removed, or -1 when the delete throws, including for a null bean, because
     * the exception is dropped silently.
     */
    @Override
    public long delete(ParagraphIdeaBean idea) {
        long r = -1;
        try {
            r = getDatabase().delete(getTableName(),
                    KEY_PARAGRAPH_IDEA_NOTEID + "=?",
                    new String[]{String.valueOf(idea.notesId),});
        } catch (Exception e) {

        }
        return r;
    }

    /**
     * Passes null columns to select all, takes only the first match, and returns null when nothing
     * matches or the query fails. The cursor is closed in finally either way.
     */
    public ParagraphIdeaBean queryByNoteId(long noteId) {
        Cursor cursor = null;
        ParagraphIdeaBean item = null;
        try {
            String selectio = KEY_PARAGRAPH_IDEA_NOTEID + "=?";
            String[] args = new String[]{String.valueOf(noteId)};
            cursor = getDatabase().query(getTableName(), null, selectio,
                    args, null, null, null);
            if (cursor.moveToFirst()) {
                item = getBean(cursor);
            }

        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
        return item;
    }
}
