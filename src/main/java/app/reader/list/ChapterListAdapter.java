/*
 * Renders the rows of the book's table of contents. Each row shows the chapter name, converted
 * when the language flag is set. Rows are indented by chapter level, and only level-1 rows show
 * the dot. The holder's init then picks the text and dot color from the row's state: missing,
 * selected, not yet downloaded, or plain. It also sets the divider from the adapter color.
 */
package app.reader.list;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * 阅读界面  弹出书籍目录列表 的列表适配器
 */
public class ChapterListAdapter extends BaseListAdapter {

	/**
	 * Indent added for each level below level 1, 15dp converted to pixels.
	 */
	private int indentPx = Util.dipToPixel(APP.getAppContext(), 15);
	private ChapterItem selectedChapter;
	/**
	 * Computed once, when the adapter is built, through Util.getNightColor.
	 */
	private int accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
	private AbstractBook book;

	public ChapterListAdapter(List list, ChapterItem chapter, int color, AbstractBook book) {
		super(list, color);
		this.selectedChapter = chapter;
		this.book = book;
	}

	/**
	 * Only stores the chapter; the list must be refreshed for the rows to recolor.
	 */
	public void setSelectedChapter(ChapterItem selectedChapter) {
		this.selectedChapter = selectedChapter;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
			TextView chapterTitle = (TextView) convertView.findViewById(R.id.item_content_id);
			holder = new ChapterHolder();
			holder.textView = chapterTitle;
			holder.dotView = (DotImageView) convertView.findViewById(R.id.item_dot);
			holder.divView = (ImageView) convertView.findViewById(R.id.item_div);
		} else {
			holder = (ChapterHolder) convertView.getTag();
		}
		ChapterItem chapter = (ChapterItem) getItem(position);
		holder.chapter = chapter;
		if (chapter != null) {
			String str = chapter.mName;
			if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
				str = core.convertStrFanJian(str, 1);
			}
			holder.textView.setText(str);
			// Level 1 gets no padding; level 3 gets 2 * indentPx, which is 30dp in pixels.
			convertView.setPadding((chapter.mLevel - 1) * indentPx, 0, 0, 0);
			if (chapter.mLevel > 1) {
				holder.dotView.setVisibility(View.GONE);
			} else {
				holder.dotView.setVisibility(View.VISIBLE);
			}
			// init runs only for a non-null chapter because it reads the chapter's fields.
			holder.init();
		}
		convertView.setTag(holder);
		return convertView;
	}

	class ChapterHolder {
		TextView textView;
		DotImageView dotView;
		ImageView divView;
		ChapterItem chapter;

		ChapterHolder() {
		}

		/**
		 * Divider alpha is 10% of the adapter color's alpha, and not-yet-downloaded text uses 30%.
		 */
		public void init() {
			// 分割线颜色
			int a = (ChapterListAdapter.this.color >>> 24);
			a = (int) (a * 0.1f);
			int divColor = (a << 24) + (ChapterListAdapter.this.color & 0xffffff);

			// 未下载章节字体颜色
			a = (ChapterListAdapter.this.color >>> 24);
			// 255 * 0.3 = 76.5, which truncates to 76 (0x4C).
			a = (int) (a * 0.3f);
			int noDownChapterColor = (a << 24) + (ChapterListAdapter.this.color & 0xffffff);

			// 列表分割线
			divView.setBackgroundColor(divColor);

			// The chain is checked in order: a missing chapter is faded even when it is selected,
			// and the selected chapter is checked before the download state.
			boolean bNeedDown = false;

			// 所需缺失章节
			if (chapter.mMissing) {
				bNeedDown = true;
			} else if (ChapterListAdapter.this.selectedChapter != null
					&& ChapterListAdapter.this.selectedChapter.getId() == chapter.getId()) { // 选择章节
				this.textView.setTextColor(ChapterListAdapter.this.accentColor);
				this.dotView.setDotColor(ChapterListAdapter.this.accentColor);
			} else if (ChapterListAdapter.this.book instanceof Ebk3Book
					&& Ebk3Book.needDownloadChap(ChapterListAdapter.this.book.getBookItem().mFile, chapter.getId())) { // 未下载章节
				bNeedDown = true;
			} else if (ChapterListAdapter.this.book instanceof SerialEpubBook
					&& ((SerialEpubBook) ChapterListAdapter.this.book).needDownloadChap(chapter.getId())) { // 未下载章节
				bNeedDown = true;
			} else if (ChapterListAdapter.this.color != 0) {
				this.textView.setTextColor(ChapterListAdapter.this.color);
				this.dotView.setDotColor(ChapterListAdapter.this.color);
			}

			// 设置缺失章节字体颜色
			if (bNeedDown) {
				this.textView.setTextColor(noDownChapterColor);
				this.dotView.setDotColor(noDownChapterColor);
			}
		}
	}
}
