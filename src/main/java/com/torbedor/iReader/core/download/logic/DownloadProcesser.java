/*
 * Abstract base for per-type download handlers. Each instance is created with a resource type and
 * a book id, and the subclass supplies charging, existence checks, asset queries, chapter and book
 * loading, shelf insertion, and the file manager and path provider for its type. pause and resume
 * do nothing unless a subclass overrides them.
 */
package com.torbedor.iReader.core.download.logic;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torbedor.iReader.plugin.PluginRely;

import action.ActionCallback;
import voice.fee.ChapterAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载业务的管理类
 */
public abstract class DownloadProcesser {
    protected int type;
    protected int bookId;
    protected Handler handler;

    public DownloadProcesser(int type, int bookId){
        this.type = type;
        this.bookId = bookId;
        // This handler is bound to the main looper, so anything posted through it runs on the UI
        // thread no matter which thread built the processer.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 暂停，默认不做处理
     */
    public void pause(){};
    /**
     * 恢复，默认不做处理
     */
    public void resume(){};

    /*fee，传入  章节结构Chapter
     * */
    public abstract void fee(boolean intercept, ArrayList<Integer> chapterIdList, String sourceId, int batchBuyEntrance, ActionCallback<ChapterAsset> callBack);

    /**
     * This overload charges by book id, where the other one takes an explicit list of chapter ids.
     */
    public abstract void fee(boolean intercept, int bookId, String sourceId, int batchBuyEntrance, ActionCallback<ChapterAsset> callBack);

    /*资源是否存在
     * */
    public abstract boolean queryBookExist(int bookId, int chapterId);

    /**
     * 管理当前下载状态，kind类型通过构造出入
     * @return
     */
    @NonNull
    public abstract DownloadFileManager getFileManager();

    /**
     * 管理当前下载资源中介质的路径,kind类型通过构造出入
     * @return
     */
    @NonNull
    public abstract DownloadPathProvider getStroageManager();

    public abstract void queryAsset(ActionCallback<List<Integer>> callback);

    public abstract void loadChapterListFromJson(int bookId, int type, String json, PluginRely.OnChapterLoadListener listener);

    public abstract void insertBookShelf(int type, String bookName, int entity_id, String pic_path);

    public abstract void loadBookInfo(int bookId, PluginRely.OnLoadBookInfoListener listener);

    public abstract void loadChapterList(int bookId, PluginRely.OnChapterLoadListener listener);

}
