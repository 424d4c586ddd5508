/*
 * Process-wide holder of the idea database. It picks the storage location: the idea directory when
 * an SD card is present, otherwise the app database path. It deletes the copy at the other
 * location and opens the file through an IdeaDbHelper whose writable database becomes the
 * inherited mDB. init opens only while no helper exists, and open re-inits when the database is
 * not open. close closes mDB and drops the singleton, so the next getInstance builds a new one.
 */
package app.idea.db;

import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

public class IdeaDatabase extends DbHelper {
    private static IdeaDatabase instance;
    private IdeaDbHelper helper;
    private IdeaDatabase() {
    }

    public static IdeaDatabase getInstance() {
        if (instance == null) {
            synchronized (IdeaDatabase.class) {
                if (instance == null) {
                    instance = new IdeaDatabase();
                }
            }
        }
        return instance;
    }


    @Override
    public void init() {
        if (helper == null) {
            this.openOrCreateDatabase(true);
        }
    }

    @Override
    public void open() {
        if (!isOpen()) {
            this.init();
            helper.getWritableDatabase();
        }
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }


    /**
     * Because the other copy is deleted rather than moved, switching between SD card and internal
     * storage starts from an empty database.
     */
    public void openOrCreateDatabase(boolean isInit) {
        String dir = "";
        File idea;
        File old = null;
        if (StorageUtil.hasSdcard(false)) {
            dir = PATH.getIdeaDir();
            idea = new File(dir + IdeaDbHelper.DB_NAME);
            try {
                old = IreaderApplication.getInstance().getDatabasePath(IdeaDbHelper.DB_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            idea = IreaderApplication.getInstance().getDatabasePath(IdeaDbHelper.DB_NAME);
            old = new File(PATH.getIdeaDir() + IdeaDbHelper.DB_NAME);
        }

        // only one copy of the database is kept: the one at the other location is removed
        if (old != null && old.exists()) {
            old.delete();
        }

        synchronized (this) {
            // init always passes isInit as true, so the helper is rebuilt even when the file
            // already exists.
            if (!idea.exists() || isInit) {
                try {
                    helper = new IdeaDbHelper(dir);
                    mDB = helper.getWritableDatabase();
                } catch (Throwable e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
