/*
 * Keeps downloaded audio and its metadata on disk, with every path taken from an
 * AlbumPathProvider. That layout holds a resource file per album and audio id, a token file and a
 * URL cache file for order info, and per-album book and chapter info files. Existence checks and
 * deletes act directly on those paths, saveOrderInfo and getOrderInfo write and read the token and
 * URL pair, and updateBookTimeStamp rewrites the book info file on a background thread.
 * migrateDataSilently converts an older layout: loadLegacyAlbums scans the files directory,
 * saveChapters writes each album's chapter list in a response-shaped JSON file, and the album info
 * is rewritten while the legacy files are deleted.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.voice.util.DiskFileCache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * files/albumID/audioID.abk 存放单个声音的文件
 */
class DownloadStorageImpl implements DownloadFileManager
{
    public static final String TAG = DownloadStorageImpl.class.getSimpleName();

    /**
     * Path layout used by every method; set once in the constructor.
     */
    private DownloadPathProvider pathProvider;

    public DownloadStorageImpl() {
        pathProvider = new AlbumPathProvider();
    }

    @Override
    public boolean isDownloaded(int albumId, int resourceId) throws Exception
    {
        // Downloaded means only that the resource file exists; its size and token are not checked.
        String path = pathProvider.getResourcePath(String.valueOf(albumId), resourceId);
        return FILE.isExist(path);
    }

    @Override
    public List<Integer> checkListDownloaded(int albumId, List<Integer> resourceList)
    {
        // Returns the ids from resourceList whose file exists, in input order; duplicate ids in
        // the input stay duplicated.
        List<Integer> targetList = new ArrayList<Integer>();
        for (int resourceId : resourceList)
        {
            String path = pathProvider.getResourcePath(String.valueOf(albumId), resourceId);
            if (FILE.isExist(path))
            {
                targetList.add(resourceId);
            }
        }
        return targetList;
    }

    @Override
    public void deleteBook(String bookId)
    {
        String infoPath = pathProvider.getBasePath() + "info/" + bookId;// 信息存放文件夹
        String filePath = pathProvider.getBasePath() + "files/" + bookId;// 声音资源文件夹
        File file = new File(filePath);
        // Removes the album's whole resource directory, then its play task file.
        FILE.deleteDirectorySafe(file);
        FILE.delete(pathProvider.getPlayTaskPath(bookId));
        // The id is parsed as an int for the player, so a non-empty bookId must be numeric or
        // parseInt throws NumberFormatException.
        if (!StringUtil.isEmptyNull(bookId))
        {
            VoicePlayer.getInstance().clear(26, Integer.parseInt(bookId));
        }
    }

    @Override
    public void deleteChapter(String bookId, int resourceId)
    {
        // Removes one chapter: the resource, its token file and the partial download at the
        // resource path plus ".tmp".
        String path = pathProvider.getResourcePath(bookId, resourceId);
        String tokenPath = pathProvider.getTokenPath(bookId, resourceId);
        String tempPath = path + ".tmp";
        FILE.delete(path);
        FILE.delete(tokenPath);
        FILE.delete(tempPath);
    }


    @Override
    public AlbumAssetBean getOrderInfo(int albumId, int resourceId)
    {
        String path = null;
        String urlPath = null;
        String token = null;
        AlbumAssetBean token_ = null;
        // Reads the token file, passes it through Util.encrypt (the same call saveOrderInfo
        // applies before writing) and parses it as an AlbumAssetBean. The bean is kept only if its
        // album and audio ids match the request, and then its URL is read from the URL cache file
        // the same way; a mismatch returns null.
        try {
            path = pathProvider.getTokenPath(String.valueOf(albumId), resourceId);
            urlPath = pathProvider.getUrlCachePath(String.valueOf(albumId), resourceId);
            token =  FILE.read(path);
            token_ = JsonUtil.parseObject(Util.encrypt(token), AlbumAssetBean.class);
            if (token_ != null && token_.mAlbumId == albumId && token_.mAudioId == resourceId)
            {
                token_.mUrl = Util.encrypt(FILE.read(urlPath));
            }else{
                token_ = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If decoding or parsing throws and the token file exists, a bean is built from the
            // raw token file contents with token type "3" and the raw URL cache contents, neither
            // passed through Util.encrypt.
            if (!TextUtils.isEmpty(path) && FILE.isExist(path))
            {
                try {
                    token_ = new AlbumAssetBean();
                    token_.mToken = FILE.read(path);
                    token_.mAlbumId = albumId;
                    token_.mAudioId = resourceId;
                    token_.mTokenType = "3";
                    if (token_ != null && token_.mAlbumId == albumId && token_.mAudioId == resourceId)
                    {
                        if (!TextUtils.isEmpty(urlPath) && FILE.isExist(urlPath))
                        {
                            token_.mUrl = FILE.read(urlPath);
                        }
                    }else{
                        token_ = null;
                    }
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
        }

        return token_;
    }

    @Override
    public void saveOrderInfo(AlbumAssetBean tokenBean)
    {
        // A null bean writes nothing.
        if (tokenBean != null)
        {
            String path = pathProvider.getUrlCachePath(String.valueOf(tokenBean.mAlbumId), tokenBean.mAudioId);
            String tokenPath = pathProvider.getTokenPath(String.valueOf(tokenBean.mAlbumId), tokenBean.mAudioId);
            // Ensures directories exist for both target paths before anything is written.
            FILE.createDir(path);
            FILE.createDir(tokenPath);
            // The whole bean is serialized to JSON and passed through Util.encrypt into the token
            // file. The URL goes to its own file only when non-empty, so an existing URL file is
            // left in place otherwise.
            FILE.writeFile(Util.encrypt(JsonUtil.toJSONString(tokenBean)).getBytes(), tokenPath);
            if (!StringUtil.isEmpty(tokenBean.mUrl))
            {
                FILE.writeFile(Util.encrypt(tokenBean.mUrl).getBytes(), path);
            }
        }
    }

    @Override
    public void updateBookTimeStamp(String albumId, final BatchDownloaderManager.BookTimeStampCallback listener)
    {
        final String infoPath = pathProvider.getBookInfoPath(albumId);
        final File file = new File(infoPath);
        // Work runs on a new thread, so the listener is called from that thread and not from the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // A missing or empty info file still ends in onTimeStampUpdated; only a JSON parse
                // failure reports onTimeStampUpdateFailed.
                if (file.exists())
                {
                    String str = FILE.read(infoPath);
                    if (!TextUtils.isEmpty(str))
                    {
                        try
                        {
                            VoiceAlbumInfo info = PluginRely.jsonToObject(str, VoiceAlbumInfo.class);
                            // Stamps the current time and writes the info back to the same path,
                            // then runs the same DiskFileCache check that replaceLegacyFile runs
                            // after writing.
                            info.timeStamp=System.currentTimeMillis();
                            String str1=JSON.toJSONString(info);
                            File file1=FILE.createDirWithFile(infoPath);
                            FILE.writeFile(str1.getBytes(), infoPath);
                            DiskFileCache diskFileCache = new DiskFileCache(
                                    file1,
                                    ".a", 1000, 10);
                            diskFileCache.check();
                        }
                        catch (JSONCodeException | JSONException e)
                        {
                            e.printStackTrace();
                            listener.onTimeStampUpdateFailed();
                            return;
                        }

                    }
                }
                listener.onTimeStampUpdated();
            }

        }).start();
    }

    @Override
    public void migrateDataSilently() {
        // An exception anywhere in the migration, including NumberFormatException from a
        // non-numeric directory or file name, is logged and ends the rest of it; files already
        // written stay.
        try
        {
            // Loading also writes each album's migrated chapter file, so chapters are converted
            // before the album info.
            List<ClubAlbumItem> albumItems = loadLegacyAlbums();
            if (!albumItems.isEmpty()) {
                List<VoiceAlbumInfo> voiceAlbumInfos = toVoiceAlbumInfos(albumItems);// 本版专辑信息兼容俱乐部专辑信息
                for (VoiceAlbumInfo item : voiceAlbumInfos) {
                    String toDelete = pathProvider.getLegacyBookInfoPath(item.mVoiceAlbumId);// 历史遗留-书籍信息路径
                    String target = pathProvider.getBookInfoPath(String.valueOf(item.mVoiceAlbumId));// 现有的-书籍信息路径
                    // Deletes the legacy info file and writes the converted album JSON at the
                    // current path.
                    replaceLegacyFile(toDelete, target, JSON.toJSONString(item));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LOG.E(TAG, "数据迁移异常 " + e.getMessage());
        }
    }

    /**
     * Carries over count and storageSpace computed during the scan; author is blank and album type
     * is the string "27".
     */
    private List<VoiceAlbumInfo> toVoiceAlbumInfos(List<ClubAlbumItem> albumItems)
    {
        List<VoiceAlbumInfo> infos = new ArrayList<>();
        for (ClubAlbumItem cai : albumItems)
        {
            VoiceAlbumInfo info = new VoiceAlbumInfo();
            info.mVoiceAlbumId = cai.mAlbumId;
            info.mAlbumName = cai.mAlbumName;
            info.mTotalPrograms = String.valueOf(cai.mAudioMaxCount);
            info.mAuthor = "";
            info.mPicUrl = cai.mPicUrl;
            info.mPlayer = cai.mPlayer;
            info.mCoverPic = cai.mCoverPic;
            info.count = cai.count;
            info.storageSpace = cai.storageSpace;

            info.mAlbumType = String.valueOf(27);
            infos.add(info);
        }
        return infos;
    }

    private void saveChapters(int albumId, String albumName, List<ClubAudioItem> items)
    {
        // Converts legacy audio items into ChapterBean entries with mType 26 and isFree as 1 or 0.
        List<ChapterBean> infos = new ArrayList<>();
        for (ClubAudioItem cai : items)
        {
            ChapterBean info = new ChapterBean();
            info.mBookId = albumId;
            info.mChapterId = cai.mAudioId;
            info.mChapterName = cai.mAudioName;
            info.mBookName = albumName;
            info.mType = 26;

            info.mDuration = cai.mDuration;
            info.isFree = cai.mIsFree ? 1 : 0;
            info.mSize = String.valueOf(cai.mSize);
            infos.add(info);
        }
        // Wraps the list so the file looks like a chapter list response; for two chapters the
        // result is
        // {"code":0,"msg":"success","body":{"commonHeader":"","detail":{"pageInfo":{},"programList":[{...},{...}]}}}.
        String statusCode = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":";
        // 拼接成专辑章节信息接口的返回格式
        statusCode += JSON.toJSONString(infos) + "}}}";

        String toDelete = pathProvider.getLegacyChaptersInfoPath(albumId);// 历史遗留-专辑章节信息路径
        String target = pathProvider.getChaptersInfoPath(String.valueOf(albumId));// 现有的-专辑章节信息路径
        replaceLegacyFile(toDelete, target, statusCode);
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
    }

    @Deprecated
    private static void replaceLegacyFile(String toDeletePath, String targetPath, String content) {
        // Deletes the legacy file first, then creates the target's directory, writes the content
        // and runs a DiskFileCache check on the File returned by createDirWithFile.
        FILE.deleteFileSafe(toDeletePath);
        File file = FILE.createDirWithFile(targetPath);
        FILE.writeFile(content.getBytes(), targetPath);
        DiskFileCache diskFileCache = new DiskFileCache(file, ".a", 1000, 10);
        diskFileCache.check();
    }

    @Deprecated
    private List<ClubAlbumItem> loadLegacyAlbums() throws Exception {
        List<ClubAlbumItem> rltList = new ArrayList();

        // Scans files/<albumId>/<audioId>.abk under the provider's files path. Each subdirectory
        // name and each .abk base name is parsed as an int, e.g. "1205.abk" gives 1205, so a
        // non-numeric name throws and aborts the whole scan.
        String strPath = pathProvider.getFilesPath();

        if (FILE.isDirExist(strPath)) {
            File filesFile = new File(strPath);
            // LinkedHashMap keeps albums in the order listFiles returned them.
            Map<Integer, List<Integer>> filteredAlbumMap = new LinkedHashMap<>();
            for (File albumFile : filesFile.listFiles()) {
                if (FILE.isDirExist(albumFile.getAbsolutePath())) {
                    List<Integer> resList = new ArrayList<Integer>();
                    for (File resFile : albumFile.listFiles()) {
                        if (FILE.isExist(resFile.getAbsolutePath())) {
                            if (!StringUtil.isEmptyNull(resFile.getName()) && resFile.getName().endsWith(".abk")) {
                                String audioId = resFile.getName();
                                resList.add(Integer.parseInt(audioId.substring(0, audioId.lastIndexOf("."))));
                            }
                        }
                    }
                    if (!StringUtil.isEmptyNull(albumFile.getName())) {
                        filteredAlbumMap.put(Integer.parseInt(albumFile.getName()), resList);
                    }
                }
            }
            if (!filteredAlbumMap.isEmpty()){
                for (Map.Entry<Integer, List<Integer>> entry : filteredAlbumMap.entrySet()) {
                    String bookInfoPath = pathProvider.getLegacyBookInfoPath(entry.getKey());
                    ClubAlbumItem bookInfo = loadLegacyBookInfo(bookInfoPath);
                    // Albums without a readable legacy info file or chapter file are skipped and
                    // not migrated.
                    if (bookInfo != null) {
                        String chaptersInfoPath = pathProvider.getLegacyChaptersInfoPath(bookInfo.mAlbumId);
                        List<ClubAudioItem> audioItems = loadLegacyChapters(chaptersInfoPath);
                        if (audioItems != null) {
                            saveChapters(bookInfo.mAlbumId, bookInfo.mAlbumName, audioItems);

                            // Sums the lengths of the album's .abk files at the current resource
                            // path; a missing file adds 0 because File.length returns 0. Two files
                            // of 3000 and 5000 bytes give count 2 and storageSpace 8000.
                            long storageSpace = 0;
                            for (int abk : entry.getValue()) {
                                String resourcePath = pathProvider.getResourcePath(String.valueOf(bookInfo.mAlbumId), abk);
                                File res = new File(resourcePath);
                                storageSpace += res.length();
                            }
                            bookInfo.count = entry.getValue().size();
                            bookInfo.storageSpace = storageSpace;
                            rltList.add(bookInfo);
                        }
                    }
                }
            }
        }
        return rltList;
    }

    @Deprecated
    private ClubAlbumItem loadLegacyBookInfo(String path) {
        File file = new File(path);
        if (file.exists()) {
            String str = FILE.read(path);
            if (!TextUtils.isEmpty(str)) {
                try {
                    return PluginRely.jsonToObject(str, ClubAlbumItem.class);
                } catch (JSONCodeException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Deprecated
    private List<ClubAudioItem> loadLegacyChapters(String chaptersInfoPath) throws JSONCodeException, JSONException {
        String str = FILE.read(chaptersInfoPath);
        return !TextUtils.isEmpty(str) ? PluginRely.jsonToArray(str,
                ClubAudioItem.class) : null;
    }

}
