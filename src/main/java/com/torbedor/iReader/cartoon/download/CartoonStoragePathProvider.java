/*
 * Maps cartoon downloads onto disk under a cartoon folder of the SD-card cache directory and finds
 * which paints of a book are already saved there. Only the base, files, resource and chapter-info
 * paths are built, and the resource id list is read from disk. The remaining path kinds of
 * DownloadPathProvider return null.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.DownloadPathProvider;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartoonStoragePathProvider implements DownloadPathProvider{
	@Override
	public String getBasePath() {
		return StorageUtil.getCacheSDCardDir() + "midu/cartoon/";
	}

	@Override
	public String getTokenPath(String bookId, int position) {
		return null;
	}

	@Override
	public String getUrlCachePath(String bookId, int chapterId) {
		return null;
	}

	@Override
	public String getLegacyPlayTaskPath(int paintId) {
		return null;
	}

	@Override
	public String getPlayTaskPath(String bookId) {
		return null;
	}

	@Override
	public String getResourcePath(String bookId, int paintId) {
		// Example: book 12, paint 5 gives <base>12/12_5.epub, the name that getResourceIdList
		// parses back.
		return getBasePath() + bookId + "/" + bookId + "_" + paintId + ".epub";
	}

	@Override
	public String getResourceTempPath(String bookId, int chapterId) {
		return null;
	}

	/**
	 * Scans the book folder for .epub files and returns the id after the first underscore. A file
	 * named 12_5.epub gives 5, names without an underscore are skipped, and a folder that is not a
	 * directory gives an empty list.
	 */
	@Override
	public List<Integer> getResourceIdList(String bookId) {
		List<Integer> newPaintDownloader = new ArrayList<>();
		String mRoot = getBasePath() + bookId + "/";
		File mRootFile = new File(mRoot);
		if (mRootFile.isDirectory()) {
			File[] dirs = mRootFile.listFiles();
			for (File dir: dirs) {
				if (dir.getName().endsWith(".epub")) {
					String dirName = dir.getName().substring(0, dir.getName().lastIndexOf("."));

					if (StringUtil.isEmptyNull(dirName))
						continue;

					String[] paintIds = dirName.split("_");
					if (paintIds.length > 1) {
						/**
						 * 读取epub文件名中"_"之后的id
						 */
						String paintId = paintIds[1];
						if (!StringUtil.isEmptyNull(paintId))
							newPaintDownloader.add(Integer.parseInt(paintId));
					}
				}
			}
		}
		return newPaintDownloader;
	}

	@Override
	public String getFilesPath() {
		return getBasePath();
	}

	@Override
	public String getBookInfoPath(String bookId) {
		return null;
	}

	@Override
	public String getLegacyBookInfoPath(int bookId) {
		return null;
	}

	@Override
	public List<String> getBookInfoPathList() {
		return null;
	}

	@Override
	public List<String> getLegacyBookInfoPathList() {
		return null;
	}

	@Override
	public String getChaptersInfoPath(String bookId) {
		// Chapter info for all books sits in a shared .zycl folder under the base path, one .cps
		// file per book.
		return getBasePath() + ".zycl/" + bookId + ".cps";
	}

	@Override
	public String getLegacyChaptersInfoPath(int bookId) {
		return null;
	}

	@Override
	public String getLegacyDownloadListPath() {
		return null;
	}
}
