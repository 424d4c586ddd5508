package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers on paths. Failures are logged and reported by the return value, never thrown.
 */
public class FILE {

	private static final String TAG = "FILE";

	public static boolean isExist(String pathName) {
		return pathName != null && pathName.length() > 0 && new File(pathName).exists();
	}

	public static boolean isDirExist(String dir) {
		return dir != null && dir.length() > 0 && new File(dir).isDirectory();
	}

	public static boolean isApk(String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".apk");
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LOG.e(e);
			}
		}
	}

	/** Creates the folder and its parents; true when it exists afterwards. */
	public static boolean createDir(String dir) {
		if (dir == null || dir.length() == 0) {
			return false;
		}
		File file = new File(dir);
		return file.isDirectory() || file.mkdirs();
	}

	/** Creates the folders above pathName and returns its file. */
	public static File createDirWithFile(String pathName) {
		File file = new File(pathName);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	public static boolean createEmptyFile(String pathName) {
		try {
			File file = createDirWithFile(pathName);
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			LOG.e(e);
			return false;
		}
	}

	/** Deletes the folder with all it holds and creates it again, empty. */
	public static boolean delAndCreateNew(String dir) {
		File file = new File(dir);
		if (file.isDirectory()) {
			deleteDirectory(file);
		} else {
			file.delete();
		}
		return file.mkdirs();
	}

	/** Deletes the file, or the folder with all it holds. */
	public static boolean delete(String pathName) {
		if (pathName == null || pathName.length() == 0) {
			return false;
		}
		File file = new File(pathName);
		if (file.isDirectory()) {
			return deleteDirectory(file);
		}
		return file.exists() && file.delete();
	}

	/**
	 * Renames the file before deleting it, so that a file still held open elsewhere frees its name at
	 * once.
	 */
	public static boolean deleteFileSafe(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
		if (file.renameTo(tmp)) {
			return tmp.delete();
		}
		return file.delete();
	}

	public static boolean deleteFileSafe(String pathName) {
		return pathName != null && deleteFileSafe(new File(pathName));
	}

	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		deleteFilesInDirectory(dir, false);
		return dir.delete();
	}

	public static boolean deleteDirectorySafe(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		deleteFilesInDirectory(dir, true);
		return deleteFileSafe(dir);
	}

	/** Deletes what the folder holds and keeps the folder. */
	public static void deleteFilesInDirectory(String dir) {
		if (dir != null) {
			deleteFilesInDirectory(new File(dir), false);
		}
	}

	public static void deleteFilesInDirectorySafe(File dir) {
		deleteFilesInDirectory(dir, true);
	}

	private static void deleteFilesInDirectory(File dir, boolean safe) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFilesInDirectory(f, safe);
			}
			if (safe) {
				deleteFileSafe(f);
			} else {
				f.delete();
			}
		}
	}

	/** Deletes the cached chapter files of the book from the chapter folder. */
	public static void clearChapCache(long bookId) {
		File[] files = new File(PATH.getChapDir()).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String path = f.getAbsolutePath();
			if (PATH.isChapPathName(path) && PATH.getBookIDByChapPathName(path) == bookId) {
				f.delete();
			}
		}
	}

	public static boolean rename(String src, String dst) {
		if (src == null || dst == null) {
			return false;
		}
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return false;
		}
		File dstFile = createDirWithFile(dst);
		if (dstFile.exists()) {
			dstFile.delete();
		}
		return srcFile.renameTo(dstFile);
	}

	/** Copies the stream to pathName and closes it; the count of bytes, or -1 on failure. */
	public static int copy(InputStream in, String pathName) {
		FileOutputStream out = null;
		int count = 0;
		try {
			createDirWithFile(pathName);
			out = new FileOutputStream(pathName);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count += len;
			}
			out.flush();
			return count;
		} catch (Exception e) {
			LOG.E(TAG, "copy to " + pathName, e);
			return -1;
		} finally {
			close(out);
			close(in);
		}
	}

	public static int copy(String src, String dst) {
		try {
			return copy(new FileInputStream(src), dst);
		} catch (IOException e) {
			LOG.E(TAG, "copy " + src, e);
			return -1;
		}
	}

	public static boolean copyFileUsingFileChannels(String src, String dst) {
		FileChannel in = null;
		FileChannel out = null;
		try {
			createDirWithFile(dst);
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();
			out.transferFrom(in, 0, in.size());
			return true;
		} catch (IOException e) {
			LOG.E(TAG, "copy " + src, e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** The file's text in UTF-8, or null when it can't be read. */
	public static String read(String pathName) {
		byte[] data = read(pathName, 0, -1);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** length bytes from offset, or up to the end when length is negative; null on failure. */
	public static byte[] read(String pathName, int offset, int length) {
		if (!isExist(pathName)) {
			return null;
		}
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(pathName, "r");
			long size = file.length() - offset;
			if (size < 0) {
				return null;
			}
			int len = length < 0 ? (int) size : (int) Math.min(length, size);
			byte[] data = new byte[len];
			file.seek(offset);
			file.readFully(data);
			return data;
		} catch (IOException e) {
			LOG.E(TAG, "read " + pathName, e);
			return null;
		} finally {
			close(file);
		}
	}

	public static byte[] readToByte(String pathName) {
		return read(pathName, 0, -1);
	}

	/** Reads length bytes at fileOffset into buf at bufOffset; false unless all were read. */
	public static boolean readData(String pathName, int fileOffset, int length, byte[] buf, int bufOffset) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(pathName, "r");
			file.seek(fileOffset);
			file.readFully(buf, bufOffset, length);
			return true;
		} catch (IOException e) {
			LOG.E(TAG, "readData " + pathName, e);
			return false;
		} finally {
			close(file);
		}
	}

	/** The little-endian int at index; an EOFException when the data ends before it. */
	public static int readInt(byte[] data, int index) throws IOException {
		if (index < 0 || index + 4 > data.length) {
			throw new java.io.EOFException("readInt at " + index + " of " + data.length);
		}
		return (data[index] & 0xff) | (data[index + 1] & 0xff) << 8 | (data[index + 2] & 0xff) << 16
				| (data[index + 3] & 0xff) << 24;
	}

	public static String readPathContent(String pathName) {
		return read(pathName);
	}

	public static boolean writePathContent(String pathName, String content) {
		try {
			return writeFile(content.getBytes("UTF-8"), pathName);
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the bytes in place of the file, creating its folders. */
	public static boolean writeFile(byte[] data, String pathName) {
		return writeFileReturnError(data, pathName) == null;
	}

	/** Like writeFile; null on success, else what went wrong. */
	public static String writeFileReturnError(byte[] data, String pathName) {
		if (data == null || pathName == null) {
			return "no data or path";
		}
		FileOutputStream out = null;
		try {
			createDirWithFile(pathName);
			out = new FileOutputStream(pathName);
			out.write(data);
			out.flush();
			return null;
		} catch (IOException e) {
			LOG.E(TAG, "write " + pathName, e);
			return e.toString();
		} finally {
			close(out);
		}
	}

	/** Writes the cache file that readDecrypt reads back; it is kept as written. */
	public static boolean writeFileDecrypt(byte[] data, String pathName) {
		return writeFile(data, pathName);
	}

	public static String readDecrypt(String pathName) {
		return read(pathName);
	}

	public static long getSize(String pathName) {
		return pathName == null ? 0 : new File(pathName).length();
	}

	public static long getFileSize(File file) {
		return file == null ? 0 : file.length();
	}

	public static long getLastModified(String pathName) {
		return pathName == null ? 0 : new File(pathName).lastModified();
	}

	/** The file's name with its extension. */
	public static String getName(String pathName) {
		if (pathName == null) {
			return "";
		}
		int pos = pathName.lastIndexOf('/');
		return pos < 0 ? pathName : pathName.substring(pos + 1);
	}

	/** The file's name without its extension. */
	public static String getNameNoPostfix(String pathName) {
		String name = getName(pathName);
		int pos = name.lastIndexOf('.');
		return pos <= 0 ? name : name.substring(0, pos);
	}

	public static String getNameFix(String pathName) {
		return getNameNoPostfix(pathName);
	}

	/** The extension after the last dot, as written, or "" when there is none. */
	public static String getExt(String pathName) {
		String name = getName(pathName);
		int pos = name.lastIndexOf('.');
		return pos < 0 ? "" : name.substring(pos + 1);
	}

	/** The folder of the file, ending in '/'. */
	public static String getPath(String pathName) {
		if (pathName == null) {
			return "";
		}
		int pos = pathName.lastIndexOf('/');
		return pos < 0 ? "" : pathName.substring(0, pos + 1);
	}

	public static String getDirName(String pathName) {
		return getPath(pathName);
	}

	/** The highest version among the folder's sub-folders named by number, or -1. */
	public static int getMaxVersion(String dir) {
		int max = -1;
		for (int version : listVersions(dir)) {
			max = Math.max(max, version);
		}
		return max;
	}

	/** The path of the highest version folder, ending in '/', or null. */
	public static String getMaxVersionDir(String dir) {
		int max = getMaxVersion(dir);
		return max < 0 ? null : dir + max + "/";
	}

	/** The paths of the version folders below the highest one. */
	public static List<String> getVersionDirBelowMax(String dir) {
		List<String> list = new ArrayList<String>();
		int max = getMaxVersion(dir);
		for (int version : listVersions(dir)) {
			if (version < max) {
				list.add(dir + version + "/");
			}
		}
		return list;
	}

	private static List<Integer> listVersions(String dir) {
		List<Integer> versions = new ArrayList<Integer>();
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					try {
						versions.add(Integer.parseInt(f.getName()));
					} catch (NumberFormatException e) {
						// not a version folder
					}
				}
			}
		}
		return versions;
	}
}
