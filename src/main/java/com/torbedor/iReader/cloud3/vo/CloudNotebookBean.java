package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A handwritten notebook kept in the cloud, parsed from the server's JSON by its setters. The
 * local file path is found later from the book's ISBN.
 */
public class CloudNotebookBean extends CloudItem {

	/** ISBN of the book the notebook belongs to. */
	private String bookId;
	private String bookName;
	/** The notebook's own name. */
	private String name;
	private long fileSize;
	/** Last update, in milliseconds. */
	private long updateTime;
	private int version;
	/** The local book's file, found by the ISBN; empty while no book on the device has it. */
	private String filePath = "";

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(updateTime));
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getPinYin() {
		return SearchLocalBookUtil.getPinYin(name);
	}

	@Override
	public long getTime() {
		return updateTime;
	}
}
