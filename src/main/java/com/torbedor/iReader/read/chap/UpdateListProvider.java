/*
 * Supplies at most max items for BookUpdateChecker to check for updates.
 */
package com.torbedor.iReader.read.chap;

import java.util.ArrayList;

public interface UpdateListProvider {
	ArrayList<BookUpdateItem> getUpdateList(int max);
}
