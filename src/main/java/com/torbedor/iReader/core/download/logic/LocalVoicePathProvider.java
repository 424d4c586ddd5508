/*
 * Builds every path the voice download code uses, all under StorageUtil.getCacheSDCardDir()
 * followed by "iReader/ting/". Per-chapter files sit in files/<bookId>/ and differ only by
 * extension (.abk, .abk.tmp, .token, .online2), while per-book metadata sits in info/ under
 * suffixes such as _bk.a, _cp.a and _playtasker.i, plus the names the getLegacy* methods return.
 * The list methods scan those folders and match by suffix.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LocalVoicePathProvider implements DownloadPathProvider {

	@Override
	public String getBasePath() {
		// Recomputed on each call, and the cache dir is joined with no separator added; e.g. "/x/"
		// gives "/x/iReader/ting/".
		return StorageUtil.getCacheSDCardDir() + "iReader/ting/";
	}

	@Override
	public String getTokenPath(String bookId, int chapterId) {
		return getBasePath() + "files/" + bookId + "/" + chapterId + ".token";
	}

	@Override
	public String getUrlCachePath(String bookId, int chapterId) {
		return getBasePath() + "files/" + bookId + "/" + chapterId + ".online2";
	}

	@Override
	public String getLegacyPlayTaskPath(int bookId) {
		return getBasePath() + "info/" + bookId + "_playtasker.info";
	}

	@Override
	public String getPlayTaskPath(String bookId) {
		return getBasePath() + "info/" + bookId + "_playtasker.i";
	}

	@Override
	public String getResourcePath(String bookId, int chapterId) {
		return getBasePath() + "files/" + bookId + "/" + chapterId + ".abk";
	}

	@Override
	public String getResourceTempPath(String bookId, int chapterId) {
		return getBasePath() + "files/" + bookId + "/" + chapterId + ".abk.tmp";
	}

    @Override
    public List<Integer> getResourceIdList(String bookId) {
        // Only finished .abk files match, since a partial file ends in .tmp. A missing folder
        // gives an empty list, and a non-numeric name before .abk makes Integer.parseInt throw.
        List<Integer> ids = new ArrayList<Integer>();
        String bookDir = getBasePath() + "files/" + bookId;
        File infoDir = new File(bookDir);
        if (infoDir.isDirectory()) {
            for (File file : infoDir.listFiles()) {
                if (file.getName().endsWith(".abk")) {
                    String id = file.getName().substring(0, file.getName().lastIndexOf("."));
                    ids.add(Integer.parseInt(id));
                }
            }
        }
        return ids;
    }

	@Override
	public String getFilesPath() {
		return getBasePath() + "files/";
	}

	@Override
	public String getBookInfoPath(String bookId) {
		return getBasePath() + "info/" + bookId + "_bk.a";
	}

	@Override
	@Deprecated
	public String getLegacyBookInfoPath(int bookId) {
		return getBasePath() + "info/" + bookId + "_book.info";
	}

	@Override
	public List<String> getBookInfoPathList() {
		List<String> paths = new ArrayList<String>();
		String albumInfoPath = getBasePath() + "info/";
		File infoDir = new File(albumInfoPath);
		if (infoDir.isDirectory()) {
			for (File file : infoDir.listFiles()) {
				// Only _bk.a files are listed; _book.info files are listed by
				// getLegacyBookInfoPathList.
				if (file.getName().endsWith("_bk.a")) {
					paths.add(file.getPath());
				}
			}
		}
		return paths;
	}

	@Override
	@Deprecated
	public List<String> getLegacyBookInfoPathList() {
		List<String> paths = new ArrayList<String>();
		String albumInfoPath = getBasePath() + "info/";
		File infoDir = new File(albumInfoPath);
		if (infoDir.isDirectory()) {
			for (File file : infoDir.listFiles()) {
				if (file.getName().endsWith("_book.info")) {
					paths.add(file.getPath());
				}
			}
		}
		return paths;
	}

	@Override
	public String getChaptersInfoPath(String bookId) {
		return getBasePath() + "info/" + bookId + "_cp.a";
	}

	@Override
	@Deprecated
	public String getLegacyChaptersInfoPath(int bookId) {
		return getBasePath() + "info/" + bookId + "_chapters.info";
	}

	@Override
	@Deprecated
	public String getLegacyDownloadListPath() {
		return getBasePath() + "downlist.info";
	}
}
