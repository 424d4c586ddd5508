/*
 * Contract for one stored text entry: check, age, save, load, delete, close.
 */
package com.torbedor.net;

public interface CacheFile {
	public boolean exists();

	public long getLastModifyTime();

	public boolean save(String content);

	public String load();

	public boolean delete();

	public void close();
}
