/*
 * Loads voice album details and chapter lists for a type and book id. It answers from a JSON file
 * on disk when that file is fresh or the device is offline, and otherwise from an HTTP request
 * whose result is written back to the same file. Results and errors reach the listener through
 * runnables posted to the application handler. Chapter cache reads and every cache write run on
 * new threads, and the writes share one lock and end with a DiskFileCache check. The same files
 * also give chapter counts, and the class can add an album to the bookshelf database and move it
 * to the front when the shelf sorts by time.
 */
package app.voice.album;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.message.data.DataResult;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.voice.util.DiskFileCache;
import com.torbedor.iReader.voice.util.TimeUtils;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookInsertHelper {

    /**
     * Age limit shared by both loaders. An older file is still used when there is no network, and
     * by the chapter loader in CACHE_ONLE mode.
     */
    private static final long EXPIRE_INTERVAL = TimeUtils.hour2Millisecond(12);//12个小时的失效时间
    /**
     * Both limits are passed unchanged, with the suffix ".a", to every DiskFileCache built after a
     * cache write.
     */
    private static final int CACHE_SIZE_LIMIT = 1000;
    private static final int CACHE_COUNT_LIMIT = 10;
    /**
     * Held by both async save methods, so one thread's write and cache check finish before another
     * thread's begin; the reads in the load methods do not take it.
     */
    private static Object cacheLock = new Object();


    /**
     * 判断缓存文件是否已经失效
     *
     * @param cacheF         缓存文件
     * @param expireInterval 有效时长
     * @return true:缓存失效
     */
    private static boolean isExpired(File cacheF, long expireInterval) {
        // File.lastModified returns 0 for a missing file, so such a file counts as expired.
        // Example: with the 12-hour limit, a file written 13 hours ago returns true and one
        // written 11 hours ago returns false; an interval exactly equal to the limit is still
        // valid.
        long interval = System.currentTimeMillis() - cacheF.lastModified();

        //超过有效时长，缓存失效
        if (interval > expireInterval) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取专辑数据
     *
     * @param type
     * @param bookId
     * @param chapterId
     * @param callback
     */
    public static void loadBookInfo(final int type,
                                    final int bookId,
                                    final int chapterId,
                                    final PluginRely.OnLoadBookInfoListener callback) {
        // Answers from the cached album file when it exists and is fresh or the device is offline,
        // then sends the network request in every case. A caller can therefore get onFinish twice
        // (cached text, then fresh text), or onFinish from the cache followed by onError from the
        // request.
        final String path = VoiceDownloadManager.instance()
                .createPath(type).getBookInfoPath(String.valueOf(bookId));
        final File f = new File(path);
        if (f.exists()) {
            if (!isExpired(f, EXPIRE_INTERVAL)
                    || PluginRely.getNetType() == HttpConstants.NET_TYPE_INVALID) {//缓存文件未过期或当前无网络，从缓存中获取数据
                // This read runs on the calling thread. An empty or missing result posts nothing
                // and leaves the answer to the network request.
                final String data = FILE.read(path);
                if (!TextUtils.isEmpty(data)) {
                    //缓存数据不为空，在主线程回调缓存数据
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFinish(type, bookId, data);
                            }
                        }
                    });
                }
            }
        }

        // Every outcome of the request is posted to the application handler before the listener is
        // called, whatever thread HttpChannel reports on.
        HttpChannel hc = new HttpChannel();//创建HttpChannel
        hc.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int event, Object obj) {
                switch (event) {
                    // EVENT_ON_ERROR is treated as failure and EVENT_ON_FINISH_STRING as success;
                    // any other event is ignored. The error text depends on the network state when
                    // the runnable runs, not when the request failed.
                    case HttpConstants.EVENT_ON_ERROR:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    if (PluginRely.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                                        callback.onError(new NetworkErrorException("请检查网络连接是否正常"));
                                    } else {
                                        callback.onError(new Exception("专辑信息请求错误"));
                                    }
                                }
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING://网络请求成功

                        try {
                            /*解析网络请求返回的数据data为json格式*/
                            final String data = (String) obj;

                            JSONObject jsonObject = new JSONObject(data);
                            // Keeps only body.playInfo.commonInfo, with the current time added as
                            // timeStamp. A missing node makes optJSONObject return null, and the
                            // chained call then throws; the catch below turns that into onError.
                            String resultStr = jsonObject.optJSONObject("body")
                                    .optJSONObject("playInfo")
                                    .optJSONObject("commonInfo")
                                    .put("timeStamp", System.currentTimeMillis()).toString();
                            // Reparsing gives a separate object to which the request type is added
                            // as mAlbumType. The cached text and the callback text both carry
                            // timeStamp and mAlbumType, but none of the rest of the response.
                            final JSONObject result = new JSONObject(resultStr);
                            result.put("mAlbumType", type);
                            resultStr = result.toString();
                            final String toSaveJson = resultStr;
                            // The save runs on its own thread, so the callback may fire before the
                            // file is written. The saved copy may also keep an older timeStamp
                            // (see saveBookInfoAsync), while the callback gets the new one.
                            saveBookInfoAsync(path, toSaveJson);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFinish(type, bookId, toSaveJson);//执行回调逻辑，展示网络数据
                                    }
                                }
                            });

                        } catch (final Exception e) {
                            e.printStackTrace();
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(e);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });

        //拼链接
        StringBuilder url = new StringBuilder(URL.appendURLParamNoSign(URL.URL_VOICE_ALBUM_INFO));
        // The album id is sent as id, the request type as reqType and the chapter id as programId.
        // The plugin version is truncated to int, and the current time is added as timestamp.
        url.append("&id=").append(bookId)
                .append("&reqType=").append(type)
                .append("&plug=").append((int) PluginManager.getPluginVersion("pluginwebdiff_freebookstore"))
                .append("&programId=").append(chapterId)
                .append("&timestamp=").append(System.currentTimeMillis());

        hc.getUrlString(url.toString());//请求网络
    }

    /**
     * 获取章节列表信息，先读取本地缓存，然后去网络获取
     *
     * @param totalCount 总章节数, -1 为全部
     * @param hasHeader  返回数据中是否带有集合头部内容
     */
    public static void loadChapterList(final int type,
                                       final int bookId,
                                       final int totalCount,
                                       final int hasHeader,
                                       final PluginRely.OnChapterLoadListener callback,
                                       final int cacheMode) {
        // Same path that saveChapterListAsync writes and getChapterCount reads.
        final String path = VoiceDownloadManager.instance()
                .createPath(type)
                .getChaptersInfoPath(String.valueOf(bookId));
        final File f = new File(path);

        /*判断该接口是否需要用到本地缓存*/
        boolean needToCache = false;
        // Only these two modes look at the file. In any other mode the method goes straight to the
        // network, even when a fresh file exists.
        if (cacheMode == HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType()
                || cacheMode == HttpChannel.CacheMode.CACHE_ONLE.getRequstType()) {
            needToCache = true;
        }

        // Example: in CACHE_ELSE_NET with network available, a file written two hours ago is read
        // on a new thread, while for a file written a day ago this branch is skipped and only the
        // request is sent. In CACHE_ONLE the file is read whatever its age.
        if (f.exists() && needToCache) {
            /* 为已存在的缓存文件，并且此接口需要用到本地缓存*/
            if (!isExpired(f, EXPIRE_INTERVAL)
                    || PluginRely.getNetType() == HttpConstants.NET_TYPE_INVALID
                    || cacheMode == HttpChannel.CacheMode.CACHE_ONLE.getRequstType()) {
                /*
                 * 进入该逻辑意味着：
                 * 缓存文件存在 并且 此接口需要用到本地缓存 并且
                 * 【缓存文件未过期 或 当前无网络连接 或 接口要求为仅从缓存获取】
                 */

                //开启线程从缓存读取文件并回调
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread. An empty file, a parse error or a null list
                        // reports onError unless the network request is also sent.
                        final String data = FILE.read(path);
                        // posted stays false when the file is empty, or when parse returns null or
                        // throws; it then decides whether onError is posted.
                        boolean posted = false;
                        if (!TextUtils.isEmpty(data)) {

                            try {
                                final ArrayList<ChapterBean> chapters = parse(data);

                                if (chapters != null) {
                                    /*如果该接口要求网络获取时必须获取全部章节*/
                                    if (cacheMode == HttpChannel.CacheMode.NET_ONLY.getRequstType()) {
                                        if (chapters.size() < totalCount) {
                                            return; //本地缓存章节数不足，无法回调缓存给上层
                                        }
                                    }
                                    // Each non-null chapter takes the book id, type and resource
                                    // path from this call's arguments, overwriting whatever the
                                    // JSON gave.
                                    for (ChapterBean chapter : chapters) {
                                        if (chapter != null) {
                                            chapter.mBookId = bookId;
                                            chapter.mType = type;
                                            chapter.mFilePath = VoiceDownloadManager.instance()
                                                    .createPath(type)
                                                    .getResourcePath(String.valueOf(bookId), chapter.mChapterId);

                                        }
                                    }

                                    // data is the raw file text, passed along with the parsed
                                    // list.
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.onFinish(bookId, type, data, chapters);
                                            }
                                        }
                                    });
                                    posted = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!posted && cacheMode != HttpChannel.CacheMode.CACHE_THEN_NET.ordinal()) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(new Exception("章节缓存读取错误"));
                                    }
                                }
                            });
                        }
                    }
                }).start();
                // Unless cacheMode equals the ordinal of CACHE_THEN_NET, the method ends here once
                // the cache thread is started, so no request is sent; otherwise the request below
                // follows the cache read.
                if (cacheMode != HttpChannel.CacheMode.CACHE_THEN_NET.ordinal()) {
                    return;
                }
            }
        }


        /*创建请求*/
        HttpChannel hc = new HttpChannel();
        /*设置监听*/
        hc.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int event, Object obj) {
                switch (event) {
                    case HttpConstants.EVENT_ON_ERROR:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    if (PluginRely.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                                        callback.onError(new NetworkErrorException("请检查网络连接是否正常"));
                                    } else {
                                        callback.onError(new Exception("章节请求错误"));
                                    }
                                }
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING://网络请求成功

                        try {
                            /*解析网络请求返回的数据data为json格式*/
                            final String data = (String) obj;

                            /*对json转换出的Bean赋值*/
                            final ArrayList<ChapterBean> chapters = parse(data);
                            // An empty or missing programList becomes an error. In that case the
                            // listener gets no empty list from the network and nothing is cached.
                            if (chapters == null || chapters.size() == 0) {
                                throw new JSONException("章节个数为0");
                            }

                            // As on the cache path, each non-null chapter takes the book id, type
                            // and resource path of this call.
                            for (ChapterBean chapter : chapters) {
                                if (chapter != null) {
                                    chapter.mBookId = bookId;
                                    chapter.mType = type;

                                    chapter.mFilePath = VoiceDownloadManager.instance()
                                            .createPath(type)
                                            .getResourcePath(String.valueOf(bookId), chapter.mChapterId);

                                }
                            }

                            //异步保存章节合集的数据到缓存
                            saveChapterListAsync(path, data);

                            // Unlike the album info, the whole response text is both cached and
                            // passed to the listener. parse can then read the file later with the
                            // same body.detail.programList layout.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFinish(bookId, type, data, chapters);
                                    }
                                }
                            });

                        } catch (final Exception e) {
                            e.printStackTrace();
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(e);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });

        /*拼接章节获取链接*/
        StringBuilder url = new StringBuilder(URL.appendURLParamNoSign(URL.URL_VOICE_CHAPTER_LIST));
        // Example: totalCount 50 sends pageSize=50&isAll=0, while totalCount -1 sends
        // pageSize=-1&isAll=1. page is always 1 and type is fixed at 2; the type argument goes in
        // as reqType.
        url.append("&id=").append(bookId)
                .append("&type=2")
                .append("&hasHeader=").append(hasHeader)
                .append("&reqType=").append(type)
                .append("&page=").append(1)
                .append("&pageSize=").append(totalCount)
                .append("&isAll=").append(totalCount != -1 ? 0 : 1)
                .append("&timestamp=").append(System.currentTimeMillis())
                .append("&plug=").append((int) PluginManager.getPluginVersion("pluginwebdiff_freebookstore"));

        hc.getUrlString(url.toString());//发起请求
    }


    /**
     * Takes body.detail.programList from a response or cache text and maps it to ChapterBean
     * objects with fastjson. Any failure (a missing node, invalid JSON, a null input) is printed
     * and gives null rather than an exception, so callers only check for null.
     */
    public static ArrayList<ChapterBean> parse(String jsonStr) {
        ArrayList<ChapterBean> chapters = null;
        try {

            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject jsonObjectTemp = jsonObject.optJSONObject("body");
            jsonObjectTemp = jsonObjectTemp.optJSONObject("detail");
            String array = jsonObjectTemp.optJSONArray("programList").toString();
            chapters = (ArrayList<ChapterBean>) JSON.parseArray(array, ChapterBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Writes the chapter text, encoded with the platform default charset, to the File returned by
     * FILE.createDirWithFile. It then checks a DiskFileCache over that file with the class limits,
     * all under cacheLock so the sequence cannot interleave with saveBookInfoAsync.
     */
    private static void saveChapterListAsync(final String path, final String content) {
        //开启线程缓存Json到本地
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (cacheLock) {
                    File f = FILE.createDirWithFile(path);
                    FILE.writeFile(content.getBytes(), path);
                    DiskFileCache cache = new DiskFileCache(f, ".a", CACHE_SIZE_LIMIT, CACHE_COUNT_LIMIT);
                    cache.check();
                }
            }
        }).start();
    }

    /**
     * 缓存专辑信息
     *
     * @param path
     * @param content
     */
    private static void saveBookInfoAsync(final String path, final String content) {
        //开启线程缓存Json到本地
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The old file, if present, is read first and its timeStamp is copied onto the new
                // content. The stored timeStamp therefore keeps the earliest value, while the
                // file's lastModified, which isExpired checks, still moves forward on each write.
                synchronized (cacheLock) {
                    File f = FILE.createDirWithFile(path);
                    String oldContent = FILE.read(path);
                    try {
                        VoiceAlbumInfo oldAlbum = PluginRely.jsonToObject(oldContent, VoiceAlbumInfo.class);
                        VoiceAlbumInfo tempAlbum = PluginRely.jsonToObject(content, VoiceAlbumInfo.class);
                        // The first save has no old file, and the content keeps its own timeStamp.
                        if (oldAlbum != null) {
                            tempAlbum.timeStamp = oldAlbum.timeStamp;
                        }
                        String newContent = JSON.toJSONString(tempAlbum);
                        FILE.writeFile(newContent.getBytes(), path);
                    } catch (JSONCodeException e) {
                        // When either text fails to convert, the new content is written as given,
                        // with its own timeStamp.
                        FILE.writeFile(content.getBytes(), path);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        FILE.writeFile(content.getBytes(), path);
                        e.printStackTrace();
                    }

                    // The check runs after every write, whichever branch wrote the file.
                    DiskFileCache cache = new DiskFileCache(f, ".a", CACHE_SIZE_LIMIT, CACHE_COUNT_LIMIT);
                    cache.check();
                }
            }
        }).start();
    }


    /**
     * 查询当前专辑书籍的章节数量，会先从缓存中读取章节列表的长度，如果没有章节列表缓存则按类型从其他缓存读取
     *
     * @param type
     * @param bookId
     * @return 获取当前图书的缓存章节数目
     */
    public static int getChapterCount(final int type, final int bookId) {
        // A chapter file that parse can read gives the list size; for example, 30 entries in
        // programList returns 30. Otherwise the count comes from a type-specific file, and any
        // other type gives 0.
        String path = VoiceDownloadManager.instance().createPath(type).getChaptersInfoPath(String.valueOf(bookId));
        File f = new File(path);
        if (f.exists()) {
            String s = FILE.read(path);
            if (!TextUtils.isEmpty(s)) {
                try {
                    ArrayList<ChapterBean> chapters = BookInsertHelper.parse(s);
                    if (chapters != null) {
                        return chapters.size();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // For type 27 the file at the same path may hold a bare JSON array, which parse cannot
        // read as an object. Such a file falls through to here, and getLocalChapterCount counts
        // the array instead.
        if (type == 26) {
            return getMediaChapterCount(bookId);
        } else if (type == 27) {
            return getLocalChapterCount(bookId);
        }
        return 0;
    }

    /**
     * Reads the type-26 album info file as a MediaBookItem and returns its mChapterCount. A
     * missing file or any read or parse failure gives 0; the DataResult only holds the parsed
     * item.
     */
    private static int getMediaChapterCount(int bookId) {
        String path = VoiceDownloadManager
                .instance()
                .createPath(26)
                .getBookInfoPath(String.valueOf(bookId));
        File f = new File(path);
        if (f.exists()) {
            try {
                DataResult<MediaBookItem> dataResult = new DataResult<>();
                dataResult.body = JsonUtil.parseObject(FILE.read(path), MediaBookItem.class);
                return dataResult.body.mChapterCount;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Counts the entries of the type-27 chapter file read as a top-level JSON array. A missing
     * file, or text that is not an array, gives 0.
     */
    private static int getLocalChapterCount(int bookId) {
        String path = VoiceDownloadManager
                .instance()
                .createPath(27)
                .getChaptersInfoPath(String.valueOf(bookId));
        File f = new File(path);
        if (f.exists()) {
            try {
                JSONArray array = new JSONArray(FILE.read(path));
                if (array != null) {
                    return array.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    //把现在添加的听书专辑存入到书库;如果未入库，则执行入库逻辑
    //书架按时间排序时，将书籍移到首位，从而展示为最新的书籍
    public static void insertBook(int type, HashMap<String, String> map) {
        // albumId must be present and numeric: Integer.parseInt throws on null or bad text, and
        // nothing here catches it. An album already stored under this id and type keeps its row;
        // otherwise a new row is built from the map.
        int albumId = Integer.parseInt(map.get("albumId"));
        BookItem book = DBAdapter.getInstance().queryBookID(albumId, type);
        long insertId;
        if (book != null) {
            insertId = book.mID;
        } else {
            //执行入库逻辑
            BookItem newBook = new BookItem();
            newBook.mBookID = Integer.parseInt(map.get("albumId"));
            newBook.mAuthor = map.get("player");
            newBook.mName = map.get("albumName");
            newBook.mType = type;
            newBook.mPicUrl = map.get("pic");
            // The cover path is derived from the picture URL, and the file path from the type and
            // book id, both by the download helpers.
            newBook.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(newBook.mPicUrl);
            newBook.mFile = FileDownloadManager.getFilePath(type, String.valueOf(newBook.mBookID));
            newBook.mReadTime = System.currentTimeMillis();

            final String bookSrcString = "bookSrc";
            // A bookSrc that does not parse is ignored and leaves the BookItem default.
            if (map.containsKey(bookSrcString)) {
                try {
                    newBook.mBookSrc = Integer.parseInt(map.get(bookSrcString));
                } catch (Exception e) {
                    // syntax error of bookSrc
                }
            }

            // join the playing information
            ChapterBean playBean = VoicePlayer.getInstance().mPlayTasker;
            // The read position is copied only when the player's current task is this same book
            // and type, so an album added while it plays starts with the player's position.
            if (playBean != null && playBean.mBookId == newBook.mBookID && playBean.mType == type) {
                newBook.mReadPosition = playBean.getReadPosition();
            }

            //rowId为新插入的书籍在数据库中的id
            long rowId = DBAdapter.getInstance().insertBook(newBook);
            insertId = rowId;
        }

        //如果书架是按照时间排序的，则将听书书籍排列到前面
        if (BookSHUtil.isTimeSort()) {
            // Runs for both existing and new books, so adding an album again also moves it to the
            // front under time sorting.
            DBAdapter.getInstance().pushBookToFirstOrder(insertId);
        }
    }

    /**
     * True when the database holds a book with this album id and type, using the same lookup
     * insertBook uses to decide between reusing a row and inserting one.
     */
    public static boolean queryBookExist(int albumId, int type) {
        BookItem book = DBAdapter.getInstance().queryBookID(albumId, type);
        return book != null;
    }
}
