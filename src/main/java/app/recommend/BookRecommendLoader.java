/*
 * Loads in-book recommendation content for a book and schedules a background download of newer
 * versions. initBookRecomend applies a pending delete marker, then unpacks a downloaded zip into a
 * version-numbered folder or falls back to the newest existing folder, and sends each
 * html/position pair to the listener. It then starts a book or magazine updater on the thread
 * pool. A static list of book files with running downloads, guarded by synchronized methods, keeps
 * a temp zip from being unpacked while the updater writes it and stops duplicate downloads.
 */
package app.recommend;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.BookUpdater;
import com.torbedor.iReader.online.MagazineUpdater;
import com.torbedor.iReader.online.UpdateCallbacks;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.HtmlPosition;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书荐加载
 */
public class BookRecommendLoader {
    /**
     * Shared by all loaders: a file is added when its update starts and removed by updateCallback
     * or when the update task throws.
     */
    private static List<String> runningTasks = new ArrayList<String>();

    private RecommendInsertListener listener;
    /**
     * Only the book update path reads this; magazine updates run on every eligible call.
     */
    private int delayDays = 1;//每天检查更新一次
    private final static int NO_VERSION = -1;

    public BookRecommendLoader() {
        delayDays = SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 1);
    }

    //初始化书籍书荐
    public void initBookRecomend(BookItem book, ArrayList<String> features, int chapCount) {
        if (book == null)
            return;

        // An empty file name counts as running, so such a book is neither unpacked nor updated.
        boolean isRunning = isTaskRunning(book.mFile);
        String recomendPath = PATH.getBookRecomendPath(book.mFile);
        String tmpFile = PATH.getBookRecomendTmpFile(book.mFile);
        String delSignFile = PATH.getBookRecomendDelSignalFile(book.mFile);

        // The folder is removed before the version lookup, so curVersion reflects the deletion;
        // the marker file itself stays.
        if (FILE.isExist(delSignFile)) {//删除书荐
            FILE.deleteDirectory(new File(recomendPath));
        }

        //获取当前书荐版本
        int curVersion = FILE.getMaxVersion(recomendPath);
        String curVersionPath = FILE.getMaxVersionDir(recomendPath);

        boolean success = false;

        // The updater writes to tmpFile, so the zip is unpacked only while no download for this
        // book is running.
        if (FILE.isExist(tmpFile) && !isRunning) {//存在临时文件
            //获取版本
            curVersion = readVersion(tmpFile);
            if (curVersion != NO_VERSION) {
                // For example, version 3 unpacks into recomendPath + "3/".
                String unzipPath = recomendPath + curVersion + "/";
                FILE.createDir(unzipPath);
                //解压到指定目录
                new ZipUtil().unzip(tmpFile, unzipPath, true);
                success = loadRecommends(curVersion, unzipPath);
            }
            // The temp zip is deleted whether the version read and the load succeeded or not.
            FILE.delete(tmpFile);
        } else if (!TextUtils.isEmpty(curVersionPath)) {//非第一次加载
            success = loadRecommends(curVersion, curVersionPath);
        }

        // After a failed load the updater is given -1; after a success every version folder below
        // the newest is removed.
        if (!success) {//没有更新最新版本
            curVersion = NO_VERSION;
        } else {//更新成功，删除老版本
            deleteOldVersions(recomendPath);
        }

        if (!isRunning) {//书籍更新启动
            if (book.isMagazine()) {
                startMagazineUpdate(book, recomendPath, tmpFile, curVersion);
            } else {
                startBookUpdate(book, features, chapCount, recomendPath, tmpFile, curVersion);
            }
        }
    }

    public void setListener(RecommendInsertListener listener) {
        this.listener = listener;
    }

    private static synchronized boolean isTaskRunning(String file) {
        return TextUtils.isEmpty(file) || runningTasks.contains(file);
    }

    private static synchronized void addTask(String file) {
        if (!TextUtils.isEmpty(file))
            runningTasks.add(file);
    }

    private static synchronized void removeTask(String file) {
        if (!TextUtils.isEmpty(file)) {
            runningTasks.remove(file);
        }
    }

    private UpdateCallbacks.TaskListener updateCallback = new UpdateCallbacks.TaskListener() {
        @Override
        public void onSuccess(String file) {
            removeTask(file);
        }

        @Override
        public void onError(String file) {
            removeTask(file);
        }
    };

    //加载书荐
    private boolean loadRecommends(int version, String recomendPath) {
        boolean success = true;
        //获取书荐描述文件
        String recomendInfoFile = PATH.getBookRecomendInfoFile(recomendPath);
        // A folder without its info file is deleted and reported as a failure; a parsed but empty
        // list still counts as success.
        if (!FILE.isExist(recomendInfoFile)) {//书荐描述文件不存在
            FILE.deleteDirectory(new File(recomendPath));
            success = false;
        } else {//解析书荐描述文件
            int insertId = 0;
            List<HtmlPosition> list = parseRecommendInfo(recomendPath, recomendInfoFile);
            for (HtmlPosition item : list) {
                if (item != null) {
                    for (int position : item.mPosition) {
                        if (listener != null) {
                            // Ids run on across all files and positions, e.g. version 2 with three
                            // insert points gives 2000, 2001 and 2002; they stay apart from other
                            // versions while under 1000 inserts.
                            int id = version * 1000 + insertId;
                            insertId++;
                            listener.onInsert2Book(item.mHtml, position, id);
                        }
                    }
                }
            }
        }
        return success;
    }

    //解析书荐描述文件
    private List<HtmlPosition> parseRecommendInfo(String recomendPath, String infoFile) {
        List<HtmlPosition> list = new ArrayList<HtmlPosition>();
        String json = Util.readJson(infoFile);
        try {
            JSONObject object = new JSONObject(json);
            JSONArray files = object.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                HtmlPosition item = new HtmlPosition();
                JSONObject file = (JSONObject) files.get(i);
                item.mHtml = recomendPath + file.getString("html");
                JSONArray position = file.getJSONArray("position");
                int[] p = new int[position.length()];
                for (int j = 0; j < position.length(); j++) {
                    p[j] = position.getInt(j);
                }
                item.mPosition = p;
                list.add(item);
            }
        } catch (Exception e) {

        }
        return list;
    }

    private void startBookUpdate(final BookItem book,
                                 final ArrayList<String> features, final int chapCount, final String recomendPath, final String tmpFile, final int version) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String saveDir = recomendPath;
                    String updateFile = PATH.getBookRecomendUpdateFile(saveDir);
                    long lastUpdateTime = FILE.getLastModified(updateFile);
                    long curTime = System.currentTimeMillis();
                    // With delayDays 1, an update runs once the marker file is at least 86,400,000
                    // ms old.
                    boolean needUpdate = (curTime - lastUpdateTime) >= delayDays * 24 * 3600 * 1000;
                    if (needUpdate) {
                        FILE.createDir(saveDir);
                        // The marker is stamped before the download starts, so the next check
                        // waits the full delay even if this download fails.
                        FILE.writeFile(new byte[]{0, 0}, updateFile);
                        // Registering before update makes calls during the download skip both
                        // unpacking and updating.
                        addTask(book.mFile);
                        BookUpdater updater = new BookUpdater(URL.URL_CPS_BOOK_RECOMEND);
                        updater.setListener(updateCallback);
                        updater.setChapCount(chapCount);
                        updater.setFeatures(features);
                        updater.update(book, tmpFile, version);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    removeTask(book.mFile);
                }
            }
        });
    }

    private void startMagazineUpdate(final BookItem book,
                                     final String recomendPath, final String tmpFile, final int version) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String saveDir = recomendPath;
                    String updateFile = PATH.getBookRecomendUpdateFile(saveDir);
                    FILE.createDir(saveDir);
                    FILE.writeFile(new byte[]{0, 0}, updateFile);
                    addTask(book.mFile);
                    MagazineUpdater updater = new MagazineUpdater(URL.URL_MAGAZINE_BOOK_RECOMEND);
                    updater.setListener(updateCallback);
                    updater.update(book, tmpFile, version);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    removeTask(book.mFile);
                }
            }
        });
    }

    // 从压缩包内的描述文件读取书荐版本
    private int readVersion(String tmpFile) {
        if (FILE.isExist(tmpFile)) {
            ZipUtil zip = new ZipUtil();
            String json = zip.unzipFileToStr(tmpFile, PATH.getBookRecomendInfoFileName());
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    return object.getInt("version");
                } catch (Exception e) {
                }
            }
        }
        return NO_VERSION;
    }

    private void deleteOldVersions(String recomendPath) {
        // Lists the version folders below the highest version, leaving the one just loaded.
        List<String> del = FILE.getVersionDirBelowMax(recomendPath);
        for (String item : del) {
            if (!TextUtils.isEmpty(item) && FILE.isDirExist(item)) {
                FILE.deleteDirectory(new File(item));
            }
        }
    }

    /**
     * Receives the full html path, the position to insert at and the id built in loadRecommends.
     */
    public interface RecommendInsertListener {
        public void onInsert2Book(String html, int position, int id1);
    }
}
