/*
 * Fills bookmark rows with the summary, the saved date and the read percent. The summary goes
 * through core.convertStrFanJian when the read config's language flag is set. When the adapter
 * color is nonzero, the summary uses that color and the divider, date and percent use faded copies
 * of it.
 */
package app.reader.list;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * 阅读界面  弹出书籍目录列表中 书签页 的列表适配器
 */
public class BookMarkAdapter extends BaseListAdapter {

	public BookMarkAdapter(List items, int color) {
		super(items, color);
	}

	@SuppressLint({"DefaultLocale","InflateParams"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookMarkHolder holder;
		// A new row inflates the layout and caches its views in a holder; a recycled row reuses
		// the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
			TextView chapterTitle = (TextView) convertView.findViewById(R.id.item_content_id);
			TextView chapterDate = (TextView) convertView.findViewById(R.id.item_content_date_id);
			TextView chapterP = (TextView) convertView.findViewById(R.id.item_content_p_id);
			ImageView chapterDiv = (ImageView) convertView.findViewById(R.id.item_div);

			holder = new BookMarkHolder();
			holder.summaryView = chapterTitle;
			holder.dateView = chapterDate;
			holder.percentView = chapterP;
			holder.divView = chapterDiv;
		} else {
			holder = (BookMarkHolder) convertView.getTag();
		}

		BookMark bookMark = (BookMark) getItem(position);
		if (bookMark != null) {
			// Util.mDate and Util.mDateFormatter are shared static objects, so the date is set and
			// then formatted straight away.
			Util.mDate.setTime(bookMark.mDate);
			String date = Util.mDateFormatter.format(Util.mDate);

			String summary = bookMark.mSummary;
			if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
				summary = core.convertStrFanJian(summary, 1);
			}

			holder.summaryView.setText(summary);
			holder.dateView.setText(date);
			// mPercent is a fraction, so 0.4567 is shown as "45.67%".
			holder.percentView.setText(String.format("%.2f%%", Float.valueOf(bookMark.mPercent * 100.0F)));
		}

		// When the color is 0, no colors are set, and the row keeps its current text and divider
		// colors.
		if (color != 0){
			// 分割线颜色
			int a = (color >>> 24);
			// The alpha is cut to 10%: for 0xFF333333, 255 * 0.1 gives 25 (0x19), so the divider
			// is 0x19333333.
			a = (int) (a * 0.1f);
			int divColor = (a << 24) + (color & 0xffffff);

			// 时间进度字体颜色
			a = (color >>> 24);
			// The alpha is cut to 50%: 255 * 0.5 gives 127 (0x7F), so the date and percent use
			// 0x7F333333.
			a = (int) (a * 0.5f);
			int noColor = (a << 24) + (color & 0xffffff);

			// 列表分割线
			holder.divView.setBackgroundColor(divColor);

			holder.summaryView.setTextColor(color);
			holder.dateView.setTextColor(noColor);
			holder.percentView.setTextColor(noColor);
		}

		// The tag is set on both paths, so the holder can be found when the row is recycled.
		convertView.setTag(holder);
		return convertView;
	}

	class BookMarkHolder {
		TextView summaryView;
		TextView dateView;
		TextView percentView;
		ImageView divView;

		BookMarkHolder() {
		}
	}
}
