/*
 * Manages downloaded voice-book files on disk: it checks which chapters have a finished resource
 * file, deletes book and chapter files, and stores per-chapter order info as a token file and a
 * URL file, both passed through Util.encrypt. Every path comes from the LocalVoicePathProvider
 * built in the constructor, so file names and extensions are decided there. updateBookTimeStamp
 * rewrites a book's info file on a background thread and reports through its callback.
 * migrateDataSilently scans the files folder for book folders, reads info and chapter files at the
 * getLegacy* paths and rewrites them as JSON at the current paths, deleting the old files; any
 * exception stops the migration and is only logged.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.entity.MediaDataResult;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.voice.util.DiskFileCache;

import floatview.ChapterXmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class LocalVoiceFileManager implements DownloadFileManager {
	public final static String TAG = LocalVoiceFileManager.class.getSimpleName();
	private static Object lock = new Object();

	protected MediaDataResult mediaData;
	private DownloadPathProvider pathProvider;

	/**
	 * Both limits go, with the ".a" suffix, to each DiskFileCache built after an info file is
	 * written.
	 */
	private final static int cacheSize = 1000;
	private final static int cacheCount = 10;

	public LocalVoiceFileManager() {
		pathProvider = new LocalVoicePathProvider();
	}

	@Override
	public boolean isDownloaded(int bookId, int chapterId) throws Exception {
		// Only the finished .abk file counts; a partial <chapterId>.abk.tmp does not mark the
		// chapter as downloaded.
		String resourcePath = pathProvider.getResourcePath(String.valueOf(bookId),chapterId);
		return FILE.isExist(resourcePath);
	}
	
	@Override
	public List<Integer> checkListDownloaded(int bookId, List<Integer> chapterIdList) {
		// Keeps the input order and any duplicates; an empty input list gives an empty result.
		List<Integer> mDownFileNames = new ArrayList<Integer>();
		for (int chapterId : chapterIdList) {
			String resourcePath = pathProvider.getResourcePath(String.valueOf(bookId),chapterId);
			boolean isExist = FILE.isExist(resourcePath);
			if (isExist) {
				mDownFileNames.add(chapterId);
			}
		}
		return mDownFileNames;
	}

	/**
	 * 删除书籍
	 * 
	 * @param bookId
	 */
	@Override
	public void deleteBook(String bookId) {
		// Removing the files/<bookId> folder takes the resources, tokens and URL caches with it;
		// the play task file lives under info/ and needs its own delete. The player is cleared
		// only for a non-empty id, since Integer.parseInt needs a numeric string.
		String bookDirectoryName = pathProvider.getBasePath() + "files/"+ bookId;
		FILE.deleteDirectorySafe(new File(bookDirectoryName));
		FILE.delete(pathProvider.getPlayTaskPath(bookId));
		if (!StringUtil.isEmptyNull(bookId)) {
			VoicePlayer.getInstance().clear(
					26, Integer.parseInt(bookId));
		}
	}

	/**
	 * 删除章节
	 * 
	 * @param bookId
	 * @param chapterId
	 */
	@Override
	public void deleteChapter(String bookId, int chapterId) {
		String resourcePath = pathProvider.getResourcePath(bookId,chapterId);
		String tokenpath = pathProvider.getTokenPath(bookId,chapterId);
		// Same name getResourceTempPath builds (<chapterId>.abk.tmp), so a partial download is
		// removed along with the finished file.
		String recordPath = resourcePath + ".tmp";
		FILE.delete(resourcePath);
		FILE.delete(tokenpath);
		FILE.delete(recordPath);
	}

	@Override
	public AlbumAssetBean getOrderInfo(int bookId, int chapterId) {
		AlbumAssetBean albumInfo = null;
		String tokenPath = null,urlCachePath = null;
		try {
			tokenPath = pathProvider.getTokenPath(String.valueOf(bookId), chapterId);
			urlCachePath = pathProvider.getUrlCachePath(String.valueOf(bookId), chapterId);
			// The read text goes through Util.encrypt before parsing, the same call saveOrderInfo
			// applies on write. The bean is kept only when its ids match the requested book and
			// chapter, so a token file holding another chapter's data yields null.
			albumInfo = JsonUtil.parseObject(Util.encrypt(FILE.read(tokenPath)), AlbumAssetBean.class);
			if (albumInfo != null && albumInfo.mAlbumId == bookId && albumInfo.mAudioId == chapterId) {
				albumInfo.mUrl = Util.encrypt(FILE.read(urlCachePath));
			}else{
					albumInfo = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If reading or parsing throws, the token file's contents are used as a raw token: a
			// new bean gets token type "3" and the requested ids, and the URL file, if present, is
			// read as-is without Util.encrypt.
			if(!TextUtils.isEmpty(tokenPath) && FILE.isExist(tokenPath)){
				try {
					albumInfo = new AlbumAssetBean();
					albumInfo.mToken =  FILE.read(tokenPath);				
					albumInfo.mAlbumId = bookId;
					albumInfo.mAudioId = chapterId;
					albumInfo.mTokenType = "3";
					if (albumInfo != null && albumInfo.mAlbumId == bookId && albumInfo.mAudioId == chapterId) {
						if(!TextUtils.isEmpty(urlCachePath) && FILE.isExist(urlCachePath)){
							albumInfo.mUrl = FILE.read(urlCachePath);
						}
					}else{
							albumInfo = null;
					}
				} catch (Exception e2) {
					e.printStackTrace();
				}				
			}
		}
		return albumInfo;
	}

	@Override
	public void saveOrderInfo(AlbumAssetBean bean) {
		// A null bean writes nothing.
		if (bean != null) {
			String urlCachePath = pathProvider.getUrlCachePath(String.valueOf(bean.mAlbumId), bean.mAudioId);
			String tokenPath = pathProvider.getTokenPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
			FILE.createDirWithFile(urlCachePath);
			FILE.createDirWithFile(tokenPath);
			FILE.writeFile(Util.encrypt(JsonUtil.toJSONString(bean)).getBytes(), tokenPath);
			// The URL file is written only for a non-empty mUrl, so an earlier URL file for the
			// chapter stays in place otherwise.
			if(!StringUtil.isEmpty(bean.mUrl)){
				FILE.writeFile(Util.encrypt(bean.mUrl).getBytes(), urlCachePath);
			}

		}
	}

	@Override
	public void updateBookTimeStamp(
			final String bookId, final BatchDownloaderManager.BookTimeStampCallback listener) {
		final String infoPath = pathProvider.getBookInfoPath(bookId);
		final File file = new File(infoPath);
		// The read-modify-write runs on a new thread, so the listener is called from that thread.
		// A missing or empty info file still reports onTimeStampUpdated; only a JSON parse failure
		// reports onTimeStampUpdateFailed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (file.exists()) {
					String data = FILE.read(infoPath);
					if (!TextUtils.isEmpty(data)) {
						try {
							VoiceAlbumInfo albumInfo = PluginRely.jsonToObject(data, VoiceAlbumInfo.class);							
							albumInfo.timeStamp = System.currentTimeMillis();
							String toJSON = JSON.toJSONString(albumInfo);
							// The File returned here is the folder handed to DiskFileCache, whose
							// check() runs only after the new contents are written.
							File diskFileCache = FILE.createDirWithFile(infoPath);
							FILE.writeFile(toJSON.getBytes(), infoPath);
							DiskFileCache cache = new DiskFileCache(diskFileCache, 
									".a", cacheSize, cacheCount);
							cache.check();			
						} catch (JSONCodeException | JSONException e) {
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
		try {
			List<MediaBookItem> migrateItems = loadLegacyAlbums();
			// Nothing is written when no book folder yields both a readable info file and a
			// readable chapter file.
			if (!migrateItems.isEmpty()) {
				List<VoiceAlbumInfo> voiceAlbumInfos = toAlbumInfos(migrateItems);
				for (VoiceAlbumInfo item : voiceAlbumInfos) {
					migrateFile(pathProvider
							.getLegacyBookInfoPath(item.mVoiceAlbumId),
							pathProvider.getBookInfoPath(String.valueOf(item.mVoiceAlbumId)),
							JSON.toJSONString(item));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E(TAG, "数据迁移异常 " + e.getMessage());
		}
	}

	/**
	 * Fields copy one to one, except that mPicUrl fills both mPicUrl and mCoverPic, the chapter
	 * count becomes a string and the album type is always "26".
	 */
	private List<VoiceAlbumInfo> toAlbumInfos(List<MediaBookItem> items) {
		List<VoiceAlbumInfo> rltList = new ArrayList<>();
		for (MediaBookItem item : items) {
			VoiceAlbumInfo albumInfo = new VoiceAlbumInfo();
			albumInfo.mVoiceAlbumId = item.mBookId;
			albumInfo.mAlbumName = item.mBookName;
			albumInfo.mTotalPrograms = String.valueOf(item.mChapterCount);
			albumInfo.mAuthor = item.mAuthor;
			albumInfo.mPicUrl = item.mPicUrl;
			albumInfo.mPlayer = item.mPlayer;
			albumInfo.mCoverPic = item.mPicUrl;
			albumInfo.count = item.count;
			albumInfo.storageSpace = item.storageSpace;
			albumInfo.mAlbumType = String.valueOf(26);
			rltList.add(albumInfo);
		}
		return rltList;
	}

	/**
	 * Each chapter becomes a ChapterBean with type 26, and isFree becomes 1 or 0. The array is
	 * wrapped in a fixed envelope, e.g.
	 * {"code":0,"msg":"success","body":{...,"programList":[...]}}, which replaces the chapter file
	 * at the current path.
	 */
	private void migrateChapters(int bookId,String bookName, List<MediaChapterItem> chapterItems) {
		List<ChapterBean> outputList = new ArrayList<ChapterBean>();
		for (MediaChapterItem item : chapterItems) {
			ChapterBean output = new ChapterBean();
			output.mBookId = bookId;
			output.mChapterId = item.mChapterId;
			output.mChapterName = item.mChapterName;
			output.mBookName = bookName;
			output.mType = 26;
			output.mDuration = item.getDuration();
			output.isFree = item.mIsFree ? 1 : 0;
			output.mSize = String.valueOf(item.mSize);
			outputList.add(output);
		}

		String chapterXml = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":"
				+ JSON.toJSONString(outputList) + "}}}";
		migrateFile(pathProvider.getLegacyChaptersInfoPath(bookId), pathProvider.getChaptersInfoPath(String.valueOf(bookId)), chapterXml);
		LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(outputList));
	}

	/**
	 * 目标文件如果已经存在 会直接覆盖
	 *
	 * @param toDeletePath
	 * @param targetPath
	 * @param contents
	 */
	@Deprecated
	private static void migrateFile(String toDeletePath, String targetPath, String contents) {
		// The source is deleted before the target is written, and an existing target is
		// overwritten.
		FILE.deleteFileSafe(toDeletePath);
		File diskFileCache = FILE.createDirWithFile(targetPath);
		FILE.writeFile(contents.getBytes(), targetPath);

		com.torbedor.iReader.voice.util.DiskFileCache cache = new com.torbedor.iReader.voice.util.DiskFileCache(diskFileCache, 
				".a", cacheSize, cacheCount);
		cache.check();
	}

	@Deprecated
	private List<MediaBookItem> loadLegacyAlbums() throws Exception {
		// Each subfolder of files/ is taken as a book id, and each <chapterId>.abk inside it as a
		// downloaded chapter. A non-numeric folder name or file stem makes Integer.parseInt throw,
		// which ends the scan and, through migrateDataSilently, the whole migration.
		List<MediaBookItem> rltList = new ArrayList<>();
		String filesDir = pathProvider.getFilesPath();
		if (FILE.isDirExist(filesDir)) {
			File filesFolder = new File(filesDir);
			// LinkedHashMap keeps the books in the order listFiles returned the folders.
			Map<Integer/*bookId*/, List<Integer>/*chapterId list*/> filteredAlbumMap = new LinkedHashMap<>();
			for (File albumFolder : filesFolder.listFiles()) {
				if (FILE.isDirExist(albumFolder.getAbsolutePath())) {
					List<Integer> resList = new ArrayList<>();
					for (File resFile : albumFolder.listFiles()) {
						if (FILE.isExist(resFile.getAbsolutePath())
								&& !StringUtil.isEmptyNull(resFile.getName())
								&& resFile.getName().endsWith(".abk")) {
							resList.add(Integer.parseInt(resFile.getName().substring(
									0, resFile.getName().lastIndexOf("."))));
						}
					}
					if (!StringUtil.isEmptyNull(albumFolder.getName())) {
						filteredAlbumMap.put(Integer.parseInt(albumFolder.getName()), resList);
					}
				}
			}

			if (!filteredAlbumMap.isEmpty()) {
				for (Map.Entry<Integer, List<Integer>> entry : filteredAlbumMap.entrySet()) {
					// A book is skipped when its info file is missing, empty or unparsable, or
					// when its chapter file cannot be read.
					MediaBookItem bookInfo = readLegacyBookInfo(pathProvider.getLegacyBookInfoPath(entry.getKey()));
					if (bookInfo != null) {
						String chaptersInfoPath = pathProvider.getLegacyChaptersInfoPath(bookInfo.mBookId);
						List<MediaChapterItem> audioItems = readLegacyChapters(chaptersInfoPath, bookInfo.mFreeChapterNum);
						if (audioItems != null) {
							migrateChapters(bookInfo.mBookId,bookInfo.mBookName, audioItems);
							long storageSpace = 0;
							// storageSpace sums the sizes of the .abk files found, and count is
							// how many there are; e.g. files of 1000 and 2500 bytes give count 2
							// and storageSpace 3500.
							for (int chapterId : entry.getValue()) {
								String resourcePath = pathProvider.getResourcePath(String.valueOf(bookInfo.mBookId),chapterId);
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
	private MediaBookItem readLegacyBookInfo(String bookInfoPath) {
		File file = new File(bookInfoPath);
		if (file.exists()) {
			String data = FILE.read(bookInfoPath);
			if (!TextUtils.isEmpty(data)) {
				try {
					return PluginRely.jsonToObject(data, MediaBookItem.class);
				} catch (JSONCodeException | JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Deprecated
	private List<MediaChapterItem> readLegacyChapters(String chaptersInfoPath, int freeChapterNum) throws JSONCodeException, JSONException {
		if (FILE.isExist(chaptersInfoPath)) {
			try {
				String xml = FILE.read(chaptersInfoPath);
				return ChapterXmlParser.pareChaptersXml(xml, freeChapterNum);
			} catch (Exception e) {
				e.printStackTrace();
				FILE.delete(chaptersInfoPath);
			}
		}
		return null;
	}

}
