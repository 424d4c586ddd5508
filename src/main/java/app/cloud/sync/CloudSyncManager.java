/*
 * Entry point for cloud sync. The backup, note-upload, restore and load methods each build one
 * request task with the current account's user name and type and a URL from URL.appendURLParam;
 * they attach an optional callback and start the task with newTask. Several of them first check
 * the auto-cloud read setting and do nothing when it is off. The queuing delete methods do not
 * send anything; they collect uniques in pendingDeletes per book unique name, and CloudBookBuilder
 * attaches that list to the next sync payload. Every method that touches the queue is synchronized
 * on the manager.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 云同步的入口类
 */
public class CloudSyncManager {

    private static CloudSyncManager instance;

    /**
     * Pending note deletions keyed by book unique name, in first-queued order; an entry stays
     * until clear is called for that book.
     */
    private LinkedHashMap<String, ArrayList<String>> pendingDeletes = new LinkedHashMap<String, ArrayList<String>>();

    private CloudSyncManager() {
    }

    public static CloudSyncManager getInstance() {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                instance = new CloudSyncManager();
            }
        }

        return instance;
    }


    /**
     * 尝试把数据备份到云端
     *
     * @param deviceName 设备 名
     */
    public void tryBackUp2Cloud(long bookID, String deviceName) {

        // Nothing is sent when auto cloud is off or the id is 0; otherwise the single id is
        // wrapped in a list for CloudBookSyncTask.
        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            if (bookID != 0) {
                ArrayList<Long> ids = new ArrayList<Long>();
                ids.add(bookID);
                CloudBookSyncTask task = new CloudBookSyncTask(ids, URL.appendURLParam(URL.URL_BACKUP), Account.getInstance().getUserName(), Account.getInstance().getUserType(), deviceName);
                task.newTask();
            }
        }
    }

    /**
     * 尝试把笔记数据更新到云端
     *
     * @param deviceName 设备 名
     */
    public void tryUpdateNote(NoteBook noteBook, LocalIdeaBean bookHighLightNote, String deviceName) {
        // Sent whatever the auto-cloud setting is.
        CloudUploadNotesRequest task = new CloudUploadNotesRequest(noteBook, bookHighLightNote, URL.appendURLParam(URL.URL_BACKUP), Account.getInstance().getUserName(), Account.getInstance().getUserType(), deviceName);
        task.newTask();
    }

    public void tryCloudRestore(LayoutCore core, long bookid, RestoreCallback listener) {
        boolean isEnableAutoCloud = ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud;
        // Runs only when auto cloud is on and the book id is non-zero; unlike
        // tryCloudRestoreNoteBook, the task is not returned.
        if (isEnableAutoCloud && bookid != 0) {
            CloudTask task = new CloudRestoreRequest(core, bookid, URL.appendURLParam(URL.URL_RESTORE), Account.getInstance().getUserName(), Account.getInstance().getUserType());
            task.setListener(listener);
            task.newTask();
        }
    }

    public CloudTask tryCloudRestoreNoteBook(String unquie, RestoreCallback listener) {
        // Starts without any setting check; the started task is returned, and its release cancels
        // the HTTP channel.
        CloudTask task = new CloudBookVersionRequest(unquie, URL.appendURLParam(URL.URL_RESTORE), Account.getInstance().getUserName(), Account.getInstance().getUserType());
        task.setListener(listener);
        task.newTask();
        return task;
    }

    /**
     * 删除笔记
     */
    public void tryDeleteCloud(int bookType, String pk, ArrayList<String> unique) {
        boolean isEnableAutoCloud = ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud;
        // The uniques are queued for the next sync instead of being sent; the call is ignored when
        // auto cloud is off.
        if (isEnableAutoCloud) {
            addDelete(pk, unique);
        }
    }

    /**
     * 删除笔记
     */
    public CloudTask tryDeleteCloud(int bookType, String bookUnique, ArrayList<String> unique, RestoreCallback listener) {
        // Sends the delete at once, whatever the auto-cloud setting, and leaves pendingDeletes
        // untouched.
        CloudTask task = new CloudDeleteRequest(bookType, bookUnique, unique, Account.getInstance().getUserName(), Account.getInstance().getUserType(), URL.appendURLParam(URL.URL_CLOUD_DEL));
        task.setListener(listener);
        task.newTask();
        return task;
    }

    /**
     * 删除全部笔记
     */
    public void tryDeleteCloudClearALL(String bookUnique, int type, ArrayList<String> unique) {
        boolean isEnableAutoCloud = ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud;
        if (isEnableAutoCloud) {
            addDelete(bookUnique, unique);
        }
    }

    /**
     * 获取CloudBookList数据
     */
    public void loadCloudShelf(ResultCallback iCloudList, int PageIndex) {
        // Example: PageIndex 2 adds ?cloudType=1&pageIndex=2 to URL_CLOUDBOOKLIST before
        // appendURLParam runs.
        new CloudBookPageTask(iCloudList, 1, Account.getInstance().getUserName(), Account.getInstance().getUserType(), URL
                .appendURLParam(URL.URL_CLOUDBOOKLIST + "?cloudType=1&pageIndex=" + PageIndex))
                .newTask();
    }

    /**
     * 获取CloudBookList数据
     */
    public CloudTask loadCloudShelf(ResultCallback iCloudList, long lastesUupdateTime) {
        // Requests books changed since the given update time, and the task is returned to the
        // caller.
        CloudBookListTask task = new CloudBookListTask(iCloudList, 1, Account.getInstance().getUserName(), Account.getInstance().getUserType(), URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL + "?cloudType=1&updateTime=" + lastesUupdateTime));
        task.newTask();
        return task;
    }

    /**
     * 获取笔记本
     */
    public CloudTask loadCloudMyNoteBookList(RestoreCallback ic) {
        String Url = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK);
        String queryType = "&queryType=2";
        // queryType=2 is concatenated after appendURLParam has run, so it ends up last in the URL.
        Url += queryType;

        CloudTask task = new CloudNoteBookListRequest(Url, Account.getInstance().getUserName(), Account.getInstance().getUserType());
        task.setListener(ic);
        task.newTask();
        return task;
    }

    public synchronized void addDelete(String bookUnique, String unique) {
        // A null or empty unique is ignored, and a unique already queued for the book is not added
        // twice.
        if (StringUtil.isEmptyNull(unique)) {
            return;
        }

        if (pendingDeletes != null) {
            ArrayList<String> list = pendingDeletes.get(bookUnique);
            if (list == null) {
                list = new ArrayList<String>();
            }

            if (list.contains(unique) == false) {
                list.add(unique);
                // put stores a newly made list; for a list already in the map it rewrites the same
                // entry.
                pendingDeletes.put(bookUnique, list);
            }
        }
    }

    public synchronized void addDelete(String bookUnique, ArrayList<String> uniques) {
        // Unlike the single-item overload, there is no duplicate check: queuing [a] twice stores
        // [a, a].
        if (StringUtil.isEmptyNull(bookUnique) || uniques == null || uniques.isEmpty()) {
            return;
        }

        if (pendingDeletes != null) {
            ArrayList<String> list = pendingDeletes.get(bookUnique);
            if (list == null) {
                list = new ArrayList<String>();
            }

            list.addAll(uniques);
            pendingDeletes.put(bookUnique, list);
        }
    }


    public synchronized void clear(String bookUnique) {
        if (StringUtil.isEmptyNull(bookUnique)) {
            return;
        }
        // Removes every queued unique for the book at once.
        pendingDeletes.remove(bookUnique);
    }

    /**
     * 删除笔记发送到笔记服务器数据(只包括删除笔记)
     */
    public synchronized ArrayList<String> getDelete(String bookUnique) {
        if (StringUtil.isEmptyNull(bookUnique)) {
            return null;
        }

        // Returns the map's own list, so later addDelete calls for the same book change what a
        // holder of this list sees; null when none is queued.
        return pendingDeletes.get(bookUnique);
    }

}
