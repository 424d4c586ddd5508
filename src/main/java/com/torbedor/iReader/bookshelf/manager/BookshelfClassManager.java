/*
 * Loads and saves the user's bookshelf categories, and tracks which shelf entries are selected
 * during editing. The categories are kept as a JSON array string in the general config. initClass
 * turns that string into ShelfCategoryItem objects, and saveClass writes a list back the same way.
 * A single shared instance holds the selection map, and each change reports the new selection
 * count to PopItemManager.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.item.ShelfCategoryItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.pop.item.PopItemManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookshelfClassManager {

	private static BookshelfClassManager instance;
	/**
	 * Holds only keys whose state is EDIT_SELECTED, in insertion order, so size() is the selection
	 * count and a missing key means EDIT_ENABLE.
	 */
	private LinkedHashMap<String, Integer> selectedKeys;
	public static final byte CLASS_DEFAULT = 0;// 默认单类
	public static final byte CLASS_COUSTOM = 1;// 自定义类
	public static final byte EDIT_SELECTED = 1;
	public static final byte EDIT_ENABLE = 2;
	public static final byte EDIT_NORMAL = 3;

	private BookshelfClassManager() {
		selectedKeys = new LinkedHashMap<String, Integer>();
	}

	public static BookshelfClassManager getInstance() {
		synchronized (BookshelfClassManager.class) {
			if (instance == null) {
				instance = new BookshelfClassManager();
			}
		}
		return instance;
	}

	public synchronized void clear() {
		if (selectedKeys != null)
			selectedKeys.clear();
	}

	public synchronized void put(String k, Integer v) {
		// Removing first means a reselected key moves to the end of the LinkedHashMap order, since
		// putting an existing key again keeps its old position. Any other state just leaves the
		// key out.
		if (selectedKeys.containsKey(k))
			selectedKeys.remove(k);
		if (v == EDIT_SELECTED)// 用最少map存选中
			selectedKeys.put(k, v);

		// Runs on every put, even when nothing changed, so watchers always get the current count.
		PopItemManager.getInstance().notifyWatcher(selectedKeys.size());
	}

	public synchronized void remove(String k) {
		if (selectedKeys.containsKey(k))
			selectedKeys.remove(k);
	}

	public synchronized int get(String k) {
		return (!selectedKeys.containsKey(k) ? EDIT_ENABLE : selectedKeys.get(k));
	}

	public Set<String> keySet() {
		// Returns null rather than an empty set, so callers must check for null. The set returned
		// is a live view of the map.
		return selectedKeys.isEmpty() ? null : selectedKeys.keySet();
	}

	public synchronized boolean isSelected() {
		return selectedKeys.size() > 0;
	}

	public synchronized int size() {
		return selectedKeys.size();
	}

	/**
	 * @return ArrayList 书架分类列表初始化
	 */
	public List<ShelfCategoryItem> initClass() {
		String c = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
		List<ShelfCategoryItem> l = new ArrayList<ShelfCategoryItem>();
		try {
			// Each element is expected to be an object with className and classType. Any failure
			// stops the loop and returns the items parsed so far, so bad config gives a partial or
			// empty list.
			JSONArray j = new JSONArray(c);
			int size = j.length();
			for (int i = 0; i < size; i++) {
				ShelfCategoryItem d = new ShelfCategoryItem();
				JSONObject o = (JSONObject) j.get(i);
				d.mItemName = o.getString(ClassKeys.CLASS_NAME);
				d.mClassType = Byte.parseByte(o.getString(ClassKeys.CLASS_TYPE));
				// The id is derived from the name, so two categories with the same name get the
				// same id.
				d.mId = d.mItemName.hashCode();
				l.add(d);
			}
		} catch (Exception e) {
		}
		return l;
	}

	/**
	 * @param li
	 *            修改后的书架分类列表保存
	 */
	public void saveClass(List<ShelfCategoryItem> li) {
		// A null list writes an empty array, which clears every saved category.
		int size = li == null ? 0 : li.size();
		JSONObject o;
		JSONArray o1 = new JSONArray();
		try {
			for (int i = 0; i < size; i++) {
				ShelfCategoryItem shelfCategory = li.get(i);
				// Unnamed categories are dropped. saveClass writes classType as a number, and
				// initClass reads it back with getString, which gives its text form for
				// Byte.parseByte.
				if (!TextUtils.isEmpty(shelfCategory.mItemName)) {
					o = new JSONObject();
					o.put(ClassKeys.CLASS_NAME, shelfCategory.mItemName);
					o.put(ClassKeys.CLASS_TYPE, shelfCategory.mClassType);
					o1.put(o);
				}
			}
		} catch (Exception e) {
		}
		ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(o1.toString());
	}

	class ClassKeys {
		final static String CLASS_NAME = "className";
		final static String CLASS_TYPE = "classType";
	}
}
