/*
 * Scans local storage for downloaded voice albums of types 27 and 26. For each album it reads the
 * saved info JSON and counts its .abk resources and their total byte size. It then sends the
 * sorted list and the overall storage to the listener through the application handler. The scanned
 * list is cached in albumList. The three-argument loadBookList updates that cache in place when
 * one more resource arrives, and the cache is saved to and restored from a Bundle. Deletion goes
 * through the file manager for each album's stored type on a new thread, with success or failure
 * posted back.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VoiceDownloadedModel extends DownloadedModel<VoiceAlbumInfo> {
	public static final String TAG = VoiceDownloadedModel.class.getSimpleName();

	private IDownloadListener<VoiceAlbumInfo> listener;
	private List<VoiceAlbumInfo> albumList;
	public VoiceDownloadedModel(IDownloadListener<VoiceAlbumInfo> listener) {
		this.listener = listener;
	}

	@Override
	public void loadBookList() {
		try {
			// Type 27 albums come first and type 26 albums are appended. The sort that follows
			// then sets the order by VoiceAlbumInfo's natural ordering.
			final List<VoiceAlbumInfo> albumVoiceList = loadAlbumsByType(27);
			final List<VoiceAlbumInfo> albumTingList = loadAlbumsByType(26);
			albumVoiceList.addAll(albumTingList);

			long storageSpace = 0;
			Collections.sort(albumVoiceList);
			for (VoiceAlbumInfo clubAlbumItem : albumVoiceList) {
				clubAlbumItem.setCheckStatus(0);
				storageSpace += clubAlbumItem.storageSpace;
			}
			albumList = albumVoiceList;

			final String space = Util.fastFileSizeToM(storageSpace);
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onLoadBookList(albumVoiceList, space);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the success path, this callback runs directly on the calling thread, without
			// a post to the handler.
			listener.onLoadBookListFailed(e);
		}
	}

	/**
	 * 将指定章节计入所属专辑后刷新本地列表，专辑不在列表中时从本地信息加载
	 *
	 * @param bookId
	 * @param resId
	 * @param type
	 */
	public void loadBookList(String bookId, int resId, int type) {
		// A null or empty id is ignored, with no callback.
		if (StringUtil.isEmptyNull(bookId))
			return;
		if (albumList != null) {
			VoiceAlbumInfo bookItem = null;
			for (int i = 0; i < albumList.size(); i++) {
				// Matches albums by string equality of the book id, so getBookId must be non-null
				// for every cached album.
				if ((albumList.get(i).getBookId()).equals(bookId)) {
					bookItem = albumList.get(i);
					break;
				}
			}

			if (bookItem == null) {
				try {
					// An album not yet cached is loaded from its info file. A missing file, a bad
					// id or a parse failure leaves it null, and the method returns without a
					// callback.
					bookItem = loadAlbumInfo(Integer.parseInt(bookId), type);
				} catch (Exception e) {
				}

				if (bookItem == null) {
					return;
				}

				// mAlbumType is stored because the delete methods parse it to pick the file
				// manager.
				bookItem.mAlbumType = String.valueOf(type);
				albumList.add(bookItem);
			}

			String path = VoiceDownloadManager.instance().createPath(type).getResourcePath(bookId, resId);
			File file = new File(path);
			// Adds exactly one resource. Example: an album at count 3 and 5,000,000 bytes that
			// receives a 1,000,000-byte file becomes count 4 and 6,000,000 bytes. Calling this
			// twice for the same resId counts that resource twice.
			bookItem.count++;
			bookItem.storageSpace += file.length();
		} else {
			// With no cache, a full rescan fills albumList. If the scan throws, albumList stays
			// null, and the empty list below stands in its place.
			loadBookList();
		}

		long storageSpace = 0;
		if(albumList == null){
			albumList = new ArrayList<>();
		}

		// Sorting again places any newly added album, and the total is recomputed across every
		// cached album.
		Collections.sort(albumList);
		for (VoiceAlbumInfo clubAlbumItem : albumList) {
			clubAlbumItem.setCheckStatus(0);
			storageSpace += clubAlbumItem.storageSpace;
		}

		final String space = Util.fastFileSizeToM(storageSpace);
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadBookList(albumList, space);
			}
		});
	}

	/**
	 * 删除书籍
	 *
	 * @param list
	 */
	@Override
	public void deleteBookList(final List<VoiceAlbumInfo> list) {
		if (list != null && !list.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Becomes true if any album lacks a type or its delete throws. The remaining
					// albums are still processed, and a single deleteFailed is posted.
					boolean isError = false;
					for (VoiceAlbumInfo item : list) {
						if (!TextUtils.isEmpty(item.mAlbumType)) {
							try {
								VoiceDownloadManager.instance().createFileManager(Integer.parseInt(item.mAlbumType)).deleteBook(String.valueOf(item.mVoiceAlbumId));
							} catch (Exception e) {
								isError = true;
							}
						} else {
							isError = true;
						}
					}

					final boolean finalIsError = isError;
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (!finalIsError) {
								listener.deleteSuccessful();
							} else {
								listener.deleteFailed();
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void deleteBook(final VoiceAlbumInfo voiceData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(voiceData.mAlbumType)) {
					try {
						VoiceDownloadManager.instance().createFileManager(Integer.parseInt(voiceData.mAlbumType)).deleteBook(String.valueOf(voiceData.mVoiceAlbumId));
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								listener.deleteSuccessful();
							}
						});
					} catch (Exception e) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								listener.deleteFailed();
							}
						});
					}
				} else {
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							listener.deleteFailed();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (albumList != null) {
			// The cast holds because albumList is only ever assigned an ArrayList in this class.
			outState.putSerializable("data", (ArrayList) albumList);
		}
	}

	@Override
	public List<VoiceAlbumInfo> restoreData(Bundle savedInstanceState) {
		// Gives null when there is no saved state or the "data" key was never written.
		return savedInstanceState == null ? null : (List<VoiceAlbumInfo>) savedInstanceState.getSerializable("data");
	}

	/**
	 * 按类型加载本地已下载的专辑列表
	 *
	 * @param type
	 * @return 含有.abk资源的专辑
	 */
	private List<VoiceAlbumInfo> loadAlbumsByType(int type) throws Exception {
		// Expects root/<albumId>/<resId>.abk, so 1234/56.abk means album 1234, resource 56. A
		// non-numeric folder name or abk file name throws NumberFormatException to the caller.
		List<VoiceAlbumInfo> rltList = new ArrayList<VoiceAlbumInfo>();
		String root_dir = VoiceDownloadManager.instance().createPath(type).getFilesPath();
		if (FILE.isDirExist(root_dir)) {
			File file_dir = new File(root_dir);
			// LinkedHashMap keeps the directory listing order until loadBookList sorts the result.
			Map<Integer, List<Integer>> filesMap = new LinkedHashMap<Integer, List<Integer>>();
			for (File bookFile : file_dir.listFiles()) {
				if (FILE.isDirExist(bookFile.getAbsolutePath())) {
					List<Integer> abkList = new ArrayList<Integer>();
					for (File abkFile : bookFile.listFiles()) {
						if (FILE.isExist(abkFile.getAbsolutePath()) && !StringUtil.isEmptyNull(abkFile.getName()) && abkFile.getName().endsWith(".abk")) {
							abkList.add(Integer.parseInt(abkFile.getName().substring(0, abkFile.getName().lastIndexOf("."))));
						}
					}

					// Folders without any .abk file are skipped.
					if (!StringUtil.isEmptyNull(bookFile.getName()) && !abkList.isEmpty()) {
						filesMap.put(Integer.parseInt(bookFile.getName()), abkList);
					}
				}
			}

			if (!filesMap.isEmpty()) {
				for (Map.Entry<Integer, List<Integer>> mapEntry : filesMap.entrySet()) {
					VoiceAlbumInfo bookItem = loadAlbumInfo(mapEntry.getKey(), type);
					// Albums whose info file is missing or unreadable are dropped from the list.
					if (bookItem != null) {
						long storageSpace = 0;
						for (int abk : mapEntry.getValue()) {
							String path = VoiceDownloadManager.instance().createPath(type).getResourcePath(String.valueOf(bookItem.mVoiceAlbumId), abk);
							File file = new File(path);
							storageSpace += file.length();
						}

						bookItem.count = mapEntry.getValue().size();
						bookItem.storageSpace = storageSpace;
						bookItem.mAlbumType = String.valueOf(type);
						rltList.add(bookItem);
					}
				}
			}
		}
		return rltList;
	}

	/**
	 * 加载本地专辑信息
	 *
	 * @param albumId
	 * @param type
	 * @return 读取或解析失败时为null
	 */
	private VoiceAlbumInfo loadAlbumInfo(int albumId, int type) {
		// Returns null when the file is absent, empty, or fails to convert.
		String path = VoiceDownloadManager.instance().createPath(type).getBookInfoPath(String.valueOf(albumId));
		File file = new File(path);
		if (file.exists()) {
			String json = FILE.read(path);
			if (!TextUtils.isEmpty(json)) {
				try {
					return PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
				} catch (JSONCodeException | JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
