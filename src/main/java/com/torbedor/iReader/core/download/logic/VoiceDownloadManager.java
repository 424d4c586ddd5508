/*
 * Process-wide singleton that holds one file manager and one path provider per resource type and
 * hands them out by type code, throwing on unknown codes. It also performs a one-off migration.
 * Legacy XML download lists for types 26 and 27 are parsed, and each entry is resolved into a
 * DownloadTask from the book and chapter info files, converting older info formats into current
 * files along the way. The resulting tasks are merged with those already stored in BatchTaskDao,
 * saved back, and the legacy lists are deleted. Parsed book and chapter info are kept in two maps
 * keyed by file path, so chapters of the same book reuse one read.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.cartoon.download.CartoonStoragePathProvider;
import com.torbedor.iReader.cartoon.download.NullDownloadStore;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.util.DiskFileCache;

import floatview.ChapterXmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VoiceDownloadManager {
    public static final String TAG = VoiceDownloadManager.class.getSimpleName();

    /**
     * These two limits are passed to DiskFileCache, together with the .a suffix, each time
     * writeMigratedFile runs.
     */
    private static final int CACHE_MAX_COUNT = 1000;
    private static final int CACHE_MAX_SIZE = 10;


    /**
     * Keyed by info file path. In the shown code entries are only added and never removed, so they
     * live as long as the singleton.
     */
    private Map<String, VoiceAlbumInfo> albumInfoCache;
    private Map<String, List<ChapterBean>> chapterListCache;
    /*俱乐部私有文件管理*/
    private DownloadFileManager clubFileManager;
    private DownloadPathProvider albumPathProvider;
    /*本地听书私有文件管理*/
    private DownloadFileManager voiceFileManager;
    private DownloadPathProvider voicePathProvider;
    /*漫画私有文件管理*/
    private DownloadFileManager cartoonFileManager;
    private DownloadPathProvider cartoonPathProvider;

    /**
     * volatile lets the double-checked locking in instance() publish a fully constructed object to
     * other threads.
     */
    private volatile static VoiceDownloadManager instance;

    private VoiceDownloadManager() {
        albumInfoCache = new LinkedHashMap<>();
        chapterListCache = new LinkedHashMap<>();
        clubFileManager = new DownloadStorageImpl();
        albumPathProvider = new AlbumPathProvider();
        voiceFileManager = new LocalVoiceFileManager();
        voicePathProvider = new LocalVoicePathProvider();
        cartoonFileManager = new NullDownloadStore();
        cartoonPathProvider = new CartoonStoragePathProvider();
    }

    public static VoiceDownloadManager instance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (VoiceDownloadManager.class) {
                if (instance == null) {
                    instance = new VoiceDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the shared instance for the type rather than a new object, so every caller asking
     * for one type gets the same manager. Any unknown type throws.
     */
    public DownloadFileManager createFileManager(int type) {
        DownloadFileManager fileManager;
        switch (type) {
            case 26:
                fileManager = voiceFileManager;
                break;
            case 27:
                fileManager = clubFileManager;
                break;
            case 28:
                fileManager = cartoonFileManager;
                break;
            default:
                throw new RuntimeException("createFileManager类型不对");
        }
        return fileManager;
    }

    /**
     * Uses the same type switch as createFileManager: 26 returns the local voice provider, 27 the
     * album provider, 28 the cartoon provider, and anything else throws.
     */
    public DownloadPathProvider createPath(int type) {
        DownloadPathProvider pathProvider;
        switch (type) {
            case 26:
                pathProvider = voicePathProvider;
                break;
            case 27:
                pathProvider = albumPathProvider;
                break;
            case 28:
                pathProvider = cartoonPathProvider;
                break;
            default:
                throw new RuntimeException("createPath类型不对");
        }
        return pathProvider;
    }

    @Deprecated
    void migrateDownloadTasks() {
        try {
            // Both maps are keyed by media file path and type 26 is added last with putAll. So if
            // a path appears in both lists, the type 26 task replaces the type 27 one.
            Map<String, DownloadTask> oldVoiceList = loadDownloadList(26);
            Map<String, DownloadTask> oldTotalList = loadDownloadList(27);
            oldTotalList.putAll(oldVoiceList);

            // When both legacy lists are absent or empty, nothing is merged and no file is
            // deleted.
            if (!oldTotalList.isEmpty()) {
                List<DownloadTask> convertedList = new ArrayList<>(oldTotalList.values());
                List<DownloadTask> newDownList = BatchTaskDao.getInstance().queryAll();
                // 合并老的getList
                for (DownloadTask task : convertedList) {
                    boolean isTaskExist = false;
                    for (DownloadTask dt : newDownList) {
                        if (dt.mBookId == task.mBookId && dt.mChapterId == task.mChapterId) {
                            isTaskExist = true;
                            break;
                        }
                    }
                    if (!isTaskExist) {
                        newDownList.add(task);
                    }
                }
                // 老getList下线，数据迁移完后，旧文件需要删除
                replaceLegacyFiles(voicePathProvider.getLegacyDownloadListPath(), albumPathProvider.getLegacyDownloadListPath(), newDownList);
            }
        } catch (Exception e) {
            LOG.E(TAG, "migrateDownloadTaskSilently出错 " + e.getMessage());
        }
    }

    /**
     * Both legacy lists are deleted first. The whole merged list is then passed to insert,
     * including tasks that originally came from the database query.
     */
    private void replaceLegacyFiles(String toDeleteVoicePath, String toDeleteClubPath, List<DownloadTask> toSaveTasks) {
        FILE.deleteFileSafe(toDeleteVoicePath);
        FILE.deleteFileSafe(toDeleteClubPath);
        BatchTaskDao.getInstance().insert((ArrayList<DownloadTask>) toSaveTasks);
    }

    /**
     * Returns tasks keyed by media file path, in document order, and an absent list file gives an
     * empty map. Entries whose info files cannot be resolved are skipped. A missing or non-numeric
     * book_id, chapter_id or file_size attribute makes parseInt or parseLong throw.
     */
    @Deprecated
    public Map<String, DownloadTask> loadDownloadList(int type) throws Exception {
        Map<String, DownloadTask> map = new LinkedHashMap<String, DownloadTask>();
        String path = createPath(type).getLegacyDownloadListPath();
        if (FILE.isExist(path)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止 DOCTYPE，防止外部实体注入；解析器不支持该特性时照常解析
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                LOG.E(TAG, "disallow-doctype-decl unsupported " + e.getMessage());
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(path));
            // DownTasker elements are read from anywhere under the root. Each one supplies the ids
            // and the stored size, and that size overwrites the size on the resolved task.
            NodeList nodes = doc.getDocumentElement().getElementsByTagName("DownTasker");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element file = (Element) nodes.item(i);
                int bookId = Integer.parseInt(file.getAttribute("book_id"));
                int chapterId = Integer.parseInt(file.getAttribute("chapter_id"));
                long fileSize = Long.parseLong(file.getAttribute("file_size"));
                DownloadTask item = loadLegacyTask(bookId, chapterId, type);
                if (item != null) {
                    item.mFileSize = fileSize;
                    map.put(item.mMediaFilePath, item);
                }
            }
        }
        return map;
    }


    /**
     * Current-format info files are used when both exist. Legacy files are tried only when neither
     * current file exists. So a book with just one of its two current files yields null.
     */
    @Deprecated
    private DownloadTask loadLegacyTask(int bookId, int chapterId, int type) throws Exception {
        DownloadTask task = null;
        String bookInfoPath = createPath(type).getBookInfoPath(String.valueOf(bookId));
        String chaptersInfoPath = createPath(type).getChaptersInfoPath(String.valueOf(bookId));
        if (FILE.isExist(bookInfoPath) && FILE.isExist(chaptersInfoPath)) {
            task = loadTaskFromInfo(bookId, chapterId, bookInfoPath, chaptersInfoPath);
        } else if (!FILE.isExist(bookInfoPath) && !FILE.isExist(chaptersInfoPath)
                && !FILE.isExist(bookInfoPath) && !FILE.isExist(chaptersInfoPath)) {
            String legacyBookInfoPath = createPath(type).getLegacyBookInfoPath(bookId);
            String legacyChaptersInfoPath = createPath(type).getLegacyChaptersInfoPath(bookId);
            // Either legacy file on its own is enough to attempt migration.
            if (FILE.isExist(legacyBookInfoPath) || FILE.isExist(legacyChaptersInfoPath)) {
                task = migrateLegacyTask(bookId, chapterId, type, legacyBookInfoPath, legacyChaptersInfoPath);
            }
        }
        return task;
    }

    /**
     * Checks the two path-keyed caches first, reads from disk only on a miss, and caches only
     * non-null results so that a failed read is retried on the next call.
     */
    private DownloadTask loadTaskFromInfo(int bookId, int chapterId, String bookInfoPath, String chaptersInfoPath) throws Exception {
        VoiceAlbumInfo bookInfo = albumInfoCache.get(bookInfoPath);
        List<ChapterBean> chapterItems = chapterListCache.get(chaptersInfoPath);

        if (bookInfo == null) {
            bookInfo = readAlbumInfo(bookInfoPath);
            if (bookInfo != null) {
                albumInfoCache.put(bookInfoPath, bookInfo);
            }

        }
        if (chapterItems == null) {
            chapterItems = readChapterList(chaptersInfoPath);
            if (chapterItems != null) {
                chapterListCache.put(chaptersInfoPath, chapterItems);
            }
        }

        // The album type must be non-empty because it is parsed as the task's type, and a
        // non-numeric value throws there. Null is returned when the info is unusable or the
        // chapter id is not in the list.
        if (bookInfo != null && !StringUtil.isEmptyNull(bookInfo.mAlbumType)
                && chapterItems != null) {
            ChapterBean targetBean = null;
            for (ChapterBean downloadBean : chapterItems) {
                if (downloadBean.mChapterId == chapterId) {
                    targetBean = downloadBean;
                    break;
                }
            }

            if (targetBean != null) {
                DownloadTask task = new DownloadTask(bookId, bookInfo.mAlbumName,
                        chapterId, targetBean.mChapterName, Integer.parseInt(bookInfo.mAlbumType));
                // Every restored task starts in STOP with downloadStatus 0.
                task.mStatus = DownloadStatus.STOP;
                task.mDownloadInfo.downloadStatus = 0;
                return task;
            }
        }else {
            return null;
        }
        return null;
    }

    @Deprecated
    private DownloadTask migrateLegacyTask(int bookId, int chapterId, int type, String oldBKPath, String oldCPPath) throws Exception {
        // 尝试读取out版的文件
        VoiceAlbumInfo bookInfo = readLegacyAlbumInfo(type, oldBKPath);
        List<ChapterBean> chapterItems = null;
        if (bookInfo != null) {
            // 这里只放在缓存里减少io读取
            albumInfoCache.put(oldBKPath, bookInfo);
            // Writes the converted book info as JSON to the current path and deletes the legacy
            // file. Once the chapter list is also converted, later lookups for this book find both
            // current files and go through loadTaskFromInfo instead.
            writeMigratedFile(createPath(type).getLegacyBookInfoPath(bookId), createPath(type).getBookInfoPath(String.valueOf(bookId)), JSON.toJSONString(bookInfo));
            // 尝试读取out版的文件
            chapterItems = migrateLegacyChapters(bookId, bookInfo.mAlbumName, type, oldCPPath);
            if (chapterItems != null) {
                // 这里只放在缓存里减少io读取
                chapterListCache.put(oldCPPath, chapterItems);
            }
        }

        if (bookInfo != null && !StringUtil.isEmptyNull(bookInfo.mAlbumType)
                && chapterItems != null) {
            ChapterBean targetBean = null;
            for (ChapterBean downloadBean : chapterItems) {
                if (downloadBean.mChapterId == chapterId) {
                    targetBean = downloadBean;
                    break;
                }
            }

            if (targetBean != null) {
                DownloadTask task = new DownloadTask(bookId, bookInfo.mAlbumName,
                        chapterId, targetBean.mChapterName, Integer.parseInt(bookInfo.mAlbumType));
                task.mDownloadInfo.downloadStatus = 0;
                task.mStatus = DownloadStatus.STOP;
                return task;
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Returns null for a missing file, empty content or unparseable JSON. Parse errors are printed
     * rather than thrown.
     */
    private VoiceAlbumInfo readAlbumInfo(String path) {
        if (FILE.isExist(path)) {
            String data = FILE.read(path);
            if (!TextUtils.isEmpty(data)) {
                try {
                    return PluginRely.jsonToObject(data, VoiceAlbumInfo.class);
                } catch (JSONCodeException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /*获取历史的资源书籍信息
    */
    @Deprecated
    private VoiceAlbumInfo readLegacyAlbumInfo(int type, String path) {
        // The legacy layout depends on the type: 27 holds ClubAlbumItem JSON and 26 holds
        // MediaBookItem JSON. Any other type falls through and returns null.
        if (FILE.isExist(path)) {
            String data = FILE.read(path);
            if (!TextUtils.isEmpty(data)) {
                try {
                    if (27 == type) {
                        ClubAlbumItem clubAlbumItem = PluginRely.jsonToObject(data, ClubAlbumItem.class);

                        return convertClubAlbum(clubAlbumItem);
                    } else if (26 == type) {
                        MediaBookItem mediaBookItem = PluginRely.jsonToObject(data, MediaBookItem.class);
                        return convertMediaBook(mediaBookItem);
                    }
                } catch (JSONCodeException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Stores the audio count as the total-program string, leaves the author empty, and sets the
     * album type to "27". That type string is later parsed into the task's type.
     */
    @Deprecated
    private VoiceAlbumInfo convertClubAlbum(ClubAlbumItem item) {
        VoiceAlbumInfo info = null;
        if (item == null) {
            return null;
        }
        info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = item.mAlbumId;
        info.mAlbumName = item.mAlbumName;
        info.mTotalPrograms = String.valueOf(item.mAudioMaxCount);
        info.mAuthor = "";
        info.mPicUrl = item.mPicUrl;
        info.mPlayer = item.mPlayer;
        info.mCoverPic = item.mCoverPic;
        info.count = item.count;
        info.storageSpace = item.storageSpace;
        info.mAlbumType = String.valueOf(27);
        return info;
    }

    /**
     * The cover picture reuses the book's picture URL, and the album type is set to "26".
     */
    @Deprecated
    private VoiceAlbumInfo convertMediaBook(MediaBookItem mediaBookItem) {
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = mediaBookItem.mBookId;
        info.mAlbumName = mediaBookItem.mBookName;
        info.mTotalPrograms = String.valueOf(mediaBookItem.mChapterCount);
        info.mAuthor = mediaBookItem.mAuthor;
        info.mPicUrl = mediaBookItem.mPicUrl;
        info.mPlayer = mediaBookItem.mPlayer;
        info.mCoverPic = mediaBookItem.mPicUrl;
        info.count = mediaBookItem.count;
        info.storageSpace = mediaBookItem.storageSpace;
        info.mAlbumType = String.valueOf(26);
        return info;
    }


    /**
     * Accepts two layouts. The first is a wrapped object whose body.detail.programList array is
     * extracted. The second is a bare JSON array: data such as "[{...}]" makes the JSONObject
     * constructor throw JSONException, and the catch then parses it directly as ChapterBean items.
     */
    private List<ChapterBean> readChapterList(String chaptersInfoPath) throws Exception {
        if (FILE.isExist(chaptersInfoPath)) {
            String data = FILE.read(chaptersInfoPath);
            if (!TextUtils.isEmpty(data)) {

                try {
                    JSONObject json = new JSONObject(data);
                    String chapterString = json.optJSONObject("body")
                            .optJSONObject("detail")
                            .optJSONArray("programList").toString();
                    return JSON.parseArray(chapterString, ChapterBean.class);
                } catch (JSONException e) {

                    return JSON.parseArray(data, ChapterBean.class);
                }
            }
        }
        return null;
    }

    /**
     * Type 27 legacy data is a JSON array of ClubAudioItem and type 26 is chapter XML. Both are
     * converted and written to the current chapters path, and other types return null. If a
     * JSONException occurs, the data is parsed as a ChapterBean array instead, and no file is
     * written.
     */
    @Deprecated
    // 历史兼容的CP，老格式转新的格式CP
    private List<ChapterBean> migrateLegacyChapters(int bookId, String bookName, int type, String oldPath) throws Exception {
        if (FILE.isExist(oldPath)) {
            String data = FILE.read(oldPath);
            if (!TextUtils.isEmpty(data)) {
                try {
                    String newPath = createPath(type).getChaptersInfoPath(String.valueOf(bookId));

                    if (27 == type) {

                        List<ClubAudioItem> clubAudioItems = PluginRely.jsonToArray(data, ClubAudioItem.class);
                        return convertClubAudios(bookId, bookName, clubAudioItems, oldPath, newPath);
                    } else if (26 == type) {

                        List<MediaChapterItem> mediaBookItems = ChapterXmlParser.pareChaptersXml(data, 0);

                        return convertMediaChapters(bookId, bookName, mediaBookItems, oldPath, newPath);

                    }
                } catch (JSONException e) {

                    return JSON.parseArray(data, ChapterBean.class);
                    }
            }
        }
        return null;
    }

    /**
     * Each free flag becomes 1 or 0 and each size becomes a string. The converted list is written
     * to newPath and the legacy file at oldPath is deleted.
     */
    @Deprecated
    private List<ChapterBean> convertMediaChapters(int bookId, String bookName, List<MediaChapterItem> items, String oldPath, String newPath) {
        List<ChapterBean> infos = new ArrayList<>();
        for(MediaChapterItem mci : items) {
            ChapterBean info = new ChapterBean();
            info.mBookId =  bookId;
            info.mChapterId = mci.mChapterId;
            info.mChapterName = mci.mChapterName;
            info.mBookName = bookName;
            info.mType = 26;
            info.mDuration = mci.getDuration();
            info.isFree = mci.mIsFree ? 1 : 0;
            info.mSize = String.valueOf(mci.mSize);
            infos.add(info);
        }
        writeMigratedFile(oldPath, newPath, JSON.toJSONString(infos));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
        return infos;
    }

    /**
     * Each audio's id and name become the chapter id and name. The result is written to the new
     * path and the legacy file is deleted, as in convertMediaChapters.
     */
    @Deprecated
    private List<ChapterBean> convertClubAudios(int bookId, String bookName, List<ClubAudioItem> items, String oldInfoPath, String newInfoPath) {
        List<ChapterBean> infos = new ArrayList<>();
        for(ClubAudioItem cai : items) {
            ChapterBean info = new ChapterBean();
            info.mBookId = bookId;
            info.mChapterId = cai.mAudioId;
            info.mChapterName = cai.mAudioName;
            info.mBookName = bookName;
            info.mType = 26;
            info.mDuration = cai.mDuration;
            info.isFree = cai.mIsFree ? 1 : 0;
            info.mSize = String.valueOf(cai.mSize);
            infos.add(info);
        }
        writeMigratedFile(oldInfoPath, newInfoPath, JSON.toJSONString(infos));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
        return infos;
    }

    /**
     * Deletes the legacy file, creates the target's parent directories and writes the content. It
     * then runs a DiskFileCache check on the returned file using the .a suffix and the two class
     * limits.
     */
    @Deprecated
    private static void writeMigratedFile(String toDeletePath, String targetPath, String content) {
        FILE.deleteFileSafe(toDeletePath);
        File file = FILE.createDirWithFile(targetPath);
        FILE.writeFile(content.getBytes(), targetPath);

        DiskFileCache cache = new DiskFileCache(file,
                ".a", CACHE_MAX_COUNT, CACHE_MAX_SIZE);
        cache.check();
    }
}
