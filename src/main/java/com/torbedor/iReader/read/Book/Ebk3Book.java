package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.ChapCacheTaskManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.EBK3_ChapterList_XML;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

public class Ebk3Book extends ChapAdvBook {

	/**
	 * Created on the first online getChapterList call; until then getChapterVs and getChapterPvs
	 * return 0.
	 */
	EBK3_ChapterList_XML chapListXml;
	
	protected Ebk3Book(String file) {
		super(file);
	}

	@Override
	public boolean canBookRecomend() {
		if (bookItem != null) {
			// Depends on the stored type, which openPosition overwrites with the property's type.
			return bookItem.mType == 10;
		}
		return false;
	}
	
	@Override
	public int getDefaultBookType() {
		return 10;
	}

	@Override
	public boolean openPosition() {
		if (core == null)
			return false;
		bookProperty = core.getBookProperty();
		if (bookProperty != null) {
			bookItem.mAuthor = bookProperty.getBookAuthor();
			bookItem.mName = bookProperty.getBookName();
			bookItem.mBookID = bookProperty.getBookId();
			bookItem.mType = bookProperty.getBookType();
			DBAdapter.getInstance().updateBook(bookItem);
		
		}
		applyReadConfig();
		core.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		core.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
		initBookRecommend();
		initHighlightTable();

		String position = openBookPosition;

		// Positions with these prefixes get _text_ plus up to the first 64 characters of the saved
		// summary. A 100-character summary contributes 64 characters, a 20-character one all 20.
		// Without a summary the position is left as it is.
		if(position!=null && (position.startsWith("|EBK3_byte_")||position.startsWith("/EBK3_c_"))){
			String summary = bookItem.mReadSumary;
			if (summary != null) {
				int len = summary.length();
				if (len > 64) {
					len = 64;
				}
				summary = summary.substring(0, len);
				position += "_text_";
				position += summary;
			}
			
		}
		if (position != null && !"".equals(position)) {
			// Only a non-empty position is checked for a missing chapter that can be restored from
			// its downloaded file.
			int chapIndex = com.torbedor.iReader.JNI.core.getPositionChapIndex(position);
			// 章节缺失但本地已有章节文件时，重新追加该章节
			if (isChapMissing(chapIndex) && hasChapFile(bookProperty, chapIndex)) {
				String chapPathName = PATH.getChapPathName(bookItem.mBookID, chapIndex);
				core.appendChap(chapPathName, 10, null);
			}
		}
		return core.openPosition(position, openByOnlineRead);
	}

	@Override
	public void save(float offsetX, float offsetY) {
		// Saving resets the new-chapter count before the base save stores the record.
		bookItem.mNewChapCount = 0;
		super.save(offsetX, offsetY);
	}

	@Override
	public ArrayList<ChapterItem> getChapterList(boolean fromUI) {
		// The first online call returns the result of init(); later calls go through
		// getChapters(fromUI).
		if (bookProperty != null && bookProperty.isOnline()) {
			if (chapListXml == null) {
				chapListXml = new EBK3_ChapterList_XML(bookItem);
				return chapListXml.init();
			} else {
				return chapListXml.getChapters(fromUI);
			}
		} else {
			return super.getChapterList(fromUI);
		}
	}

	@Override
	public int getChapterVs() {
		if(chapListXml == null){
			return 0;
		}
		// The server list version wins when it is positive; otherwise the local version is used.
		if (chapListXml.mServerChapListVersion > 0) {
			return chapListXml.mServerChapListVersion;
		} else {
			return chapListXml.mLocalChapListVersion;
		}
	}

	@Override
	public int getChapterPvs() {
		if(chapListXml == null){
			return 0;
		}
		return chapListXml.mChapListPvs;
	}

	/**
	 * Checks for the downloaded chapter file named by book id and chapter index; a null property
	 * gives false.
	 */
	private static boolean hasChapFile(Book_Property bookProperty, int chapIndex) {
		if (bookProperty == null) {
			return false;
		}
		// 章节文件存在
		String chapFilePath = PATH.getChapPathName(bookProperty.getBookId(), chapIndex);
		File chapFile = new File(chapFilePath);
		if (chapFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * False when the book file already holds the chapter or its downloaded chapter file exists.
	 * True when the book file is absent or neither source has the chapter.
	 */
	public static boolean needDownloadChap(String filePath, int chapIndex) {
		Book_Property bookProperty = LayoutCore.getFileBookProperty(filePath);
		File f = new File(filePath);
		if (f.exists()) {
			if (com.torbedor.iReader.JNI.core.hasChap(filePath, chapIndex)) {
				return false;
			} else {
				if (hasChapFile(bookProperty, chapIndex)) {
					return false; // 有文件就认为没问题
				} else {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	public void downLoadChapByCache(int chapIndex) {
		tryDownloadCacheChap(chapIndex);
	}
	
	private boolean isChapMissing(int chapIndex) {
		return core.isMissingChap(chapIndex);
	}

	/**
	 * Uses the open core's missing-chapter flag, unlike the static variant, which inspects the
	 * book file.
	 */
	public boolean needDownloadChap(int chapIndex) {
		if (isChapMissing(chapIndex) && !hasChapFile(bookProperty, chapIndex)) {
			return true;
		}
		return false;
	}
	/**
	 * Pending preload tasks for the book are cleared first, then caching starts at the chapter
	 * after the current one. With current 4, cache length 5 and maxCache 2, the range is 5 to 9.
	 * Chapters 5 and 6 go to auto-order tasks while getBookAutoOrder stays true, and 7 to 9 go to
	 * the download manager. Only chapters missing from the core with no local file are queued. If
	 * auto-order turns false, the first loop stops and the rest fall to the second loop.
	 */
	public void tryDownloadCacheChap(int currChapIndex) {
		if(bookProperty == null)
			return;
		
			LOG.E("LOG", "try cache:" + currChapIndex);
			currChapIndex++;
			int chapCacheLen = ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen;
			int maxCacheChapIndex = (currChapIndex + chapCacheLen);
			// 先取消该书对应的所有预加载任务
			ChapDownloadManager.getInstance().clearWaitingTasks(bookProperty.getBookId(), 1);
			// 释放所有可能的自动订阅锁定
			ChapCacheTaskManager.getInstance().clearCacheWaitingTasks();

			ArrayList<Integer> autoBuyList = new ArrayList<Integer>();

			// 根据缓存上限 前N章进行付费缓存
			int maxCache = ChapCacheTaskManager.getInstance().mNextCacheMaxNum;
			int i = currChapIndex;
			
			ChapCacheTaskManager.getInstance().setBookAutoOrder(bookProperty.getBookId());
			
			//1.自动订阅下载
			for (; i < maxCache + currChapIndex && i < maxCacheChapIndex && ChapCacheTaskManager.getInstance().getBookAutoOrder(); i++) {
				if ((isChapMissing(i)) && !hasChapFile(bookProperty, i)) {
					ChapCacheTaskManager.getInstance().startTask(bookProperty.getBookId(), i);
				}
			}
			
			//2.其余章节加入缓存下载
			for (; i < maxCacheChapIndex; i++) {
				if ((isChapMissing(i)) && !hasChapFile(bookProperty, i)) {
					autoBuyList.add(i);
				}
			}
			
			for (int j = 0; j < autoBuyList.size(); j++) {
				LOG.E("LOG","cache" + autoBuyList.get(j));
				ChapDownloadManager.getInstance().startTask(bookProperty.getBookId(), autoBuyList.get(j), 1);
			}
	}
}
