/*
 * Compresses and restores byte arrays with gzip, writes a folder tree into a zip archive, and
 * reads zip archives back either as the text of one entry or as files under a target folder. The
 * gzip methods and the text readers report failure by logging and returning null, while zipFolder
 * lets its IOException through. Every path streams data through the private copy loop. Each method
 * closes the streams and archive it opened, in finally blocks.
 */
package com.torbedor.iReader.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** GZip of byte arrays, and zip archives of files. */
public class ZipUtil {

	private static final String TAG = "ZipUtil";

	/** The gzip-compressed bytes, or null on failure. */
	public static byte[] gZip(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// finish writes the gzip trailer into bos; without it toByteArray would return a
			// truncated stream.
			gzip.finish();
			return bos.toByteArray();
		} catch (IOException e) {
			LOG.E(TAG, "gZip", e);
			return null;
		} finally {
			FILE.close(gzip);
		}
	}

	/** The uncompressed bytes, or null when data is not gzip. */
	public static byte[] unGZip(byte[] data) {
		if (data == null) {
			return null;
		}
		GZIPInputStream gzip = null;
		try {
			// The constructor reads the gzip header at once, so data that isn't gzip fails here
			// with an IOException and yields null.
			gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(gzip, bos);
			return bos.toByteArray();
		} catch (IOException e) {
			LOG.E(TAG, "unGZip", e);
			return null;
		} finally {
			FILE.close(gzip);
		}
	}

	/** Zips the folder, its name as the top entry, into zipPath. */
	public static void zipFolder(String srcPath, String zipPath) throws IOException {
		File src = new File(srcPath);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			// Entry names start with the folder's own name: a folder books holding a.txt gives the
			// entries books/ and books/a.txt.
			addToZip(zos, src, src.getName());
		} finally {
			FILE.close(zos);
		}
	}

	private static void addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			// The trailing slash marks the entry as a directory, so empty folders are kept and
			// ZipEntry.isDirectory is true when the archive is read back.
			zos.putNextEntry(new ZipEntry(entryName + "/"));
			zos.closeEntry();
			File[] files = file.listFiles();
			// listFiles gives null when the folder can't be listed; the folder's entry is kept but
			// its contents are skipped.
			if (files != null) {
				for (File f : files) {
					addToZip(zos, f, entryName + "/" + f.getName());
				}
			}
		} else {
			zos.putNextEntry(new ZipEntry(entryName));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, zos);
			} finally {
				FILE.close(in);
			}
			zos.closeEntry();
		}
	}

	public static boolean unZipFile(File zipFile, String targetDir) {
		// A null file gives false; otherwise the whole archive is extracted, overwriting existing
		// files.
		return zipFile != null && new ZipUtil().unzip(zipFile.getAbsolutePath(), targetDir, true);
	}

	/** The text of the first entry whose name matches the pattern, or null. */
	public static String unzipFileStringByRegForPlug(String zipPath, String entryPattern) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			Pattern pattern = Pattern.compile(entryPattern);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// matches needs the whole entry name to fit the pattern, and the first such entry
				// in archive order wins; a bad pattern is caught below like any other exception.
				if (pattern.matcher(entry.getName()).matches()) {
					return readEntry(zip, entry);
				}
			}
		} catch (Exception e) {
			LOG.E(TAG, "unzip " + zipPath, e);
		} finally {
			FILE.close(zip);
		}
		return null;
	}

	/** The text of the named entry, or null. */
	public String unzipFileToStr(String zipPath, String entryName) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry(entryName);
			return entry == null ? null : readEntry(zip, entry);
		} catch (IOException e) {
			LOG.E(TAG, "unzip " + zipPath, e);
			return null;
		} finally {
			FILE.close(zip);
		}
	}

	/**
	 * Extracts every entry under targetDir; with overwrite false, files already there are kept.
	 * False when the archive can't be read.
	 */
	public boolean unzip(String zipPath, String targetDir, boolean overwrite) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			// The trailing separator makes the prefix test exact: with base /data/out/, a path
			// /data/out2/a is not taken as inside.
			String base = new File(targetDir).getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(targetDir, entry.getName());
				// An entry whose name leads outside targetDir, such as ../a.txt, is skipped rather
				// than written.
				if (!out.getCanonicalPath().startsWith(base)) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				if (out.exists() && !overwrite) {
					continue;
				}
				FILE.createDirWithFile(out.getAbsolutePath());
				InputStream in = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					copy(in, os);
				} finally {
					FILE.close(in);
					FILE.close(os);
				}
			}
			// True even when entries were skipped; a failure part way through returns false and
			// leaves the files written so far on disk.
			return true;
		} catch (IOException e) {
			LOG.E(TAG, "unzip " + zipPath, e);
			return false;
		} finally {
			FILE.close(zip);
		}
	}

	private static String readEntry(ZipFile zip, ZipEntry entry) throws IOException {
		InputStream in = zip.getInputStream(entry);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(in, bos);
			return bos.toString("UTF-8");
		} finally {
			FILE.close(in);
		}
	}

	/**
	 * Copies until end of stream with an 8 KB buffer and closes neither stream, so closing stays
	 * with the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
