/*
 * Backs the note popup's RecyclerView. Each IdeaBean's getUIType becomes the row's view type. The
 * three local-note types share LocalNoteHolder, and the wonderful-note and switch types get their
 * own holders. Every holder gets the context, the ChapNotesPanel and the click listener, and it
 * binds its item through BaseNoteHolder.bindHolder.
 */
package app.reader.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.Note;
import app.callback.PositionClickListener;
import app.note.view.BaseNoteHolder;
import app.note.view.LocalNoteHolder;
import app.note.view.WonderfulNoteHolder;
import app.note.view.NoteSwitchHolder;

import java.util.LinkedList;
import java.util.List;

/**
 * Note弹出层的列表Adapter
 */
public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final int VIEW_TYPE_DEFAULT = -1;
	//笔记注释
	public static final int VIEW_TYPE_LOCAL_NOTE_HIGHLIGHT = 2;
	public static final int VIEW_TYPE_LOCAL_NOTE_PERCENT = 3;
	public static final int VIEW_TYPE_LOCAL_NOTE_NONE = 4;
	//精彩笔记
	public static final int VIEW_TYPE_WONDERFUL_NOTE = 5;
	//精彩笔记样式切换
	public static final int VIEW_TYPE_WONDERFUL_NOTE_SWITCH = 6;

	private Context context;
	private List<IdeaBean> items;
	/**
	 * Passed to holders only when they are created, so it must be set before the list creates
	 * rows; holders made earlier keep the old listener.
	 */
	private PositionClickListener listener;
	private ChapNotesPanel noteManager;

	public NoteListAdapter(Context context, ChapNotesPanel noteManager) {
		this.context = context;
		this.noteManager = noteManager;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createViewHolder(viewType);
	}

	/**
	 * View types without a case, including VIEW_TYPE_DEFAULT, return null.
	 */
	private RecyclerView.ViewHolder createViewHolder(int viewType) {
		BaseNoteHolder<IdeaBean> holder = null;
		switch (viewType) {
			case VIEW_TYPE_LOCAL_NOTE_HIGHLIGHT:
			case VIEW_TYPE_LOCAL_NOTE_PERCENT:
			case VIEW_TYPE_LOCAL_NOTE_NONE: {
				holder = new LocalNoteHolder(context, noteManager);
			}
			break;
			case VIEW_TYPE_WONDERFUL_NOTE: {
				holder = new WonderfulNoteHolder(context, noteManager);
			}
			break;
			case VIEW_TYPE_WONDERFUL_NOTE_SWITCH: {
				holder = new NoteSwitchHolder(context, noteManager);
			}
			break;
		}
		if (holder != null) {
			holder.setOnItemClickListener(listener);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A null holder, a null list or a position past the end skips binding.
		if (holder == null || items == null || position >= items.size()) {
			return;
		}
		((BaseNoteHolder) holder).bindHolder(items.get(position), position);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// With no list, or a position past the end, the type is VIEW_TYPE_DEFAULT, for which
		// createViewHolder makes no holder.
		int ui_tpye = VIEW_TYPE_DEFAULT;
		if (items != null && position < items.size()) {
			ui_tpye = items.get(position).getUIType();
		}
		return ui_tpye;
	}

	/**
	 * Kept by reference, so the add and remove methods below change the caller's list, and none of
	 * them notify.
	 */
	public void setData(List<IdeaBean> items) {
		this.items = items;
	}

	/**
	 * Appends to the list given to setData and does nothing before it is set. This compiles only
	 * because Note is a subtype of IdeaBean.
	 */
	public void addData(LinkedList<Note> values) {
		if (items != null) {
			items.addAll(values);
		}
	}

	public void remove(IdeaBean bean) {
		if (items != null) {
			items.remove(bean);
		}
	}

	/**
	 * Removes every element equal to any element of beans.
	 */
	public void removeAll(List<IdeaBean> beans) {
		if (items != null) {
			items.removeAll(beans);
		}
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * A position outside the list throws from List.get.
	 */
	public IdeaBean getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public List<IdeaBean> getItems() {
		return items;
	}

	public void setOnItemClickListener(PositionClickListener listener) {
		this.listener = listener;
	}
}
