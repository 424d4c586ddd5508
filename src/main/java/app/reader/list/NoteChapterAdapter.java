/*
 * Lists handwritten note pages, with each row titled "第N页" from the page number. A row is drawn in
 * the accent color when its page number matches the selected page, and in the secondary color
 * otherwise. Both colors go through Util.getNightColor. The page list and the selection are set by
 * reference, with no refresh.
 */
package app.reader.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * 阅读界面  弹出书籍目录列表 中的 笔记页 ,手写阅读
 */
public class NoteChapterAdapter extends BaseAdapter {
	private final LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private List<NotePage> pages;
	private NotePage selectedPage;

	public NoteChapterAdapter() {
	}

	/**
	 * Kept by reference without notifying; the caller refreshes the list afterwards.
	 */
	public void setData(List<NotePage> data) {
		pages = data;
	}

	public void setSelectedChapter(NotePage chapter) {
		this.selectedPage = chapter;
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this assumes setData has already been called with a non-null list.
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteChapterHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notebook_chap_item, null);
			TextView titleTv = (TextView) convertView.findViewById(R.id.item_title);
			TextView timeTv = (TextView) convertView.findViewById(R.id.item_time);

			holder = new NoteChapterHolder();
			holder.titleView = titleTv;
			holder.timeView = timeTv;
		} else {
			holder = (NoteChapterHolder) convertView.getTag();
		}

		// A null entry clears the title and time but leaves the text colors unchanged.
		NotePage item = pages.get(position);
		if (item != null) {
			String title = "第" + item.mPageNum + "页";
			holder.setTitle(title);
			// Pages are matched by mPageNum, so a different NotePage object with the same number
			// also counts as selected.
			if (selectedPage != null && selectedPage.mPageNum == item.mPageNum) {
				holder.setTextColorSelected();
			} else {
				holder.setTextColorNormal();
			}
		} else {
			holder.setTitle("");
			holder.setTime("");
		}

		convertView.setTag(holder);
		return convertView;
	}


	/**
	 * Static holder whose setters skip any view that is null.
	 */
	public static class NoteChapterHolder {
		TextView titleView;
		TextView timeView;

		public NoteChapterHolder() {
		}

		public void setTitle(String title) {
			if (titleView != null) {
				titleView.setText(title);
			}
		}

		public void setTime(String time) {
			if (timeView != null) {
				timeView.setText(time);
			}
		}

		/**
		 * Looks up the resource color every time a row is bound.
		 */
		public void setTextColorSelected() {
			setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent)));
		}

		public void setTextColorNormal() {
			setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary)));
		}

		public void setTextColor(int color) {
			if (titleView != null) {
				titleView.setTextColor(color);
			}
			if (timeView != null) {
				timeView.setTextColor(color);
			}
		}
	}
}
