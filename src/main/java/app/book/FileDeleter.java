/*
 * The instance methods share the volatile stopped flag, so another thread can call setStop(true)
 * while deleteDir(String, boolean) walks a tree. That walk ignores single failures. The static
 * deleteDir(File) ignores the flag and throws on the first failure instead. Copying streams bytes
 * through an 8 KB buffer and closes both streams in every case.
 */
package app.book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件的删除与复制；setStop(true) 中断正在进行的目录删除
 */
public class FileDeleter {
	/**
	 * Nothing resets this flag. Once it is true, later deleteDir calls on this instance delete
	 * nothing until setStop(false) is called.
	 */
	private volatile boolean stopped;

	public void setStop(boolean stop) {
		stopped = stop;
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 删除文件；文件已不存在时也算成功
	 */
	public boolean delete(File file) {
		// If the delete fails because the file is already gone, exists() is false, so the result
		// is true.
		return file != null && (file.delete() || !file.exists());
	}

	/**
	 * 删除目录下的内容，deleteSelf 时连目录本身一起删除
	 */
	public void deleteDir(String path, boolean deleteSelf) {
		if (path == null) {
			return;
		}
		deleteTree(new File(path), deleteSelf);
	}

	private void deleteTree(File dir, boolean deleteSelf) {
		// A null listing, as for a plain file or an unreadable directory, skips straight to
		// removing dir itself.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (stopped) {
					return;
				}
				if (f.isDirectory()) {
					deleteTree(f, true);
				} else {
					f.delete();
				}
			}
		}
		// A stopped walk leaves the directory in place, since it may still hold children.
		if (deleteSelf && !stopped) {
			dir.delete();
		}
	}

	/**
	 * 删除目录及其内容
	 */
	public static void deleteDir(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDir(f);
				} else if (!f.delete()) {
					throw new IOException("can't delete " + f);
				}
			}
		}
		// Children go first because a directory that still has entries can't be deleted.
		if (!dir.delete()) {
			throw new IOException("can't delete " + dir);
		}
	}

	public boolean copy(File src, File dst) {
		return copyFile(src, dst);
	}

	/**
	 * 复制文件，目标已存在时覆盖
	 */
	public boolean copyFile(File src, File dst) {
		if (src == null || dst == null || !src.isFile()) {
			return false;
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			// The mkdirs result is unchecked. If it fails, the FileOutputStream below throws and
			// copyFile returns false.
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
