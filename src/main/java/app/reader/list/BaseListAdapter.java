/*
 * Base for the reader's ListView adapters. It keeps its own copy of the items, an inflater taken
 * from the app context, and a color that subclasses use for text and dividers. Item ids are simply
 * positions.
 */
package app.reader.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {

	protected LayoutInflater inflater;
	/**
	 * Owned by the adapter: the constructor and setDatas copy into it, so later changes to the
	 * caller's list do not show here.
	 */
	protected List items = new ArrayList();
	protected int color;

	public BaseListAdapter(List objects, int color) {
		if (objects != null) {
			items.clear();
			items.addAll(objects);
		}
		this.inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.color = color;
	}

	/**
	 * Returns the internal list itself, so edits made through it change what the adapter shows.
	 */
	public List getDatas() {
		return items;
	}

	/**
	 * A null argument leaves the current items in place rather than clearing them.
	 */
	public void setDatas(List objects) {
		if (objects != null) {
			items.clear();
			items.addAll(objects);
		}
	}

	public boolean remove(Object object) {
		return items.remove(object);
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list throws from List.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
