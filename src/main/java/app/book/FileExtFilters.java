/*
 * Works as a FilenameFilter, so File.list or listFiles calls accept once per entry. The text after
 * the last dot is compared without regard to case. For example, book.Epub gives EPUB, which is in
 * EXTFILTER.
 */
package app.book;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * 按扩展名过滤文件。accept 时把当前项放在 mFile 里，子类可以直接使用；
 * acceptDir 为 true 时目录也算匹配（浏览目录时用），隐藏文件一律不要。
 */
public class FileExtFilters implements FilenameFilter {

	/** 能导入书架的全部扩展名 */
	public static final String[] EXTFILTER = { "TXT", "EPUB", "UMD", "CHM", "HTM", "HTML", "EBK2", "EBK3", "PDF", "DOC",
			"DOCX", "WPS", "XLS", "XLSX", "PPT", "PPTX", "OPUB", "ZYEPUB", "MOBI", "HWN" };
	/** 扫描面板里逐个列出的扩展名，EBK2、EBK3 合成一行 */
	public static final String[] EXTFILTER_SCAN = { "TXT", "EPUB", "UMD", "CHM", "HTML", "EBK3", "PDF", "DOC", "XLS",
			"PPT", "MOBI" };
	public static final String[] EXTFILTER_IMG = { "JPG", "JPEG", "PNG", "BMP", "GIF" };

	protected File mFile;
	private final String[] exts;
	private final boolean acceptDir;

	public FileExtFilters(String[] exts, boolean acceptDir) {
		this.exts = exts;
		this.acceptDir = acceptDir;
	}

	@Override
	public boolean accept(File dir, String filename) {
		// mFile is set before any check, so it also holds the last rejected entry.
		mFile = new File(dir, filename);
		if (filename == null || filename.startsWith(".")) {
			return false;
		}
		if (mFile.isDirectory()) {
			return acceptDir;
		}
		int dot = filename.lastIndexOf('.');
		// A name without a dot, or a null list, never matches. A trailing dot gives an empty
		// extension.
		if (dot < 0 || exts == null) {
			return false;
		}
		String ext = filename.substring(dot + 1).toUpperCase(Locale.US);
		for (String e : exts) {
			if (ext.equalsIgnoreCase(e)) {
				return true;
			}
		}
		return false;
	}
}
