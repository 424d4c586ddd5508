/*
 * Shows note pages in a RecyclerView. Each row inflates notebook_item and gets a
 * NotePageViewHolder that shares the presenter. The holder's bindData receives the page and its
 * position. The page list comes from setData and is held by reference.
 */
package app.notebook.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.ui.presenter.NotebookBrowserPresenter;
import app.ui.notepage.NotePageViewHolder;

import java.util.List;

/**
 * 接管了VIEWHOLDER的回收使用
 */
public class NotePageAdapter extends RecyclerView.Adapter<NotePageViewHolder> {
	private Context context;
	private List<NotePage> pages;
	private NotebookBrowserPresenter presenter;

	public NotePageAdapter(Context context, NotebookBrowserPresenter presenter) {
		this.context = context;
		this.presenter = presenter;
	}

	/**
	 * Keeps the caller's list itself and does not notify the view, so the caller must trigger a
	 * refresh after calling this.
	 */
	public void setData(List<NotePage> data) {
		pages = data;
	}

	@Override
	public NotePageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		NotePageViewHolder holder = null;
		View itemView = LayoutInflater.from(context).inflate(R.layout.notebook_item, parent, false);
		holder = new NotePageViewHolder(itemView, presenter);
		return holder;
	}

	@Override
	public void onBindViewHolder(NotePageViewHolder holder, int position) {
		// A null list or a position past the end skips binding, and the holder keeps whatever it
		// showed before.
		if (holder == null || pages == null || position >= pages.size()) {
			return;
		}
		holder.bindData(pages.get(position), position);
	}

	@Override
	public int getItemCount() {
		// With no list set yet, the adapter counts as empty.
		return pages == null ? 0 : pages.size();
	}
}
