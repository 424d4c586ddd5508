/*
 * Shows a CHM document's table of contents as tree lines. Each ChmTocItem row is indented by its
 * level times the width of the tree_less bitmap. Collapsed parents show tree_less, expanded
 * parents show tree_open, and leaves hide the icon but keep its space. In night mode, visible
 * icons get a shadow color filter. The base color is fixed at 0, so the rows ignore it.
 */
package app.reader.list;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import chm.ChmTocItem;

import java.util.ArrayList;

/**
 * CHM文档的目录 列表 适配器
 */
public class TreeChapterAdapter extends BaseListAdapter {

	private ChapterItem currChapter;

	public TreeChapterAdapter(ArrayList items, ChapterItem currChapter) {
		super(items, 0);
		this.currChapter = currChapter;
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Only clears the expanded flags; the caller must rebuild or refresh the list to show the
	 * change.
	 */
	public void collapse() {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			ChmTocItem item = (ChmTocItem) getItem(i);
			if (item.hasExpanded()) {
				item.setExpanded(false);
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeChapterHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_line, null);
			holder = new TreeChapterHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.group_title_id);
			holder.iconView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			holder.divView = (ImageView) convertView.findViewById(R.id.item_div);

			// 分割线颜色
			int a = 255;
			a = (int) (a * 0.1f);
			int divColor = (a << 24) + (0x585858 & 0xffffff);
			holder.divView.setBackgroundColor(divColor);

			// The tag is set only on inflation; recycled views already carry it.
			convertView.setTag(holder);
		} else {
			holder = (TreeChapterHolder) convertView.getTag();
		}

		ChmTocItem chapter = (ChmTocItem) getItem(position);
		int level = chapter.mLevel;
		// The bitmap width is the indent unit: level 2 with a 20px bitmap gives 40px of left
		// padding on the icon.
		int paddingleft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less).getWidth();
		holder.iconView.setPadding(paddingleft * level, holder.iconView.getPaddingTop(), 0, holder.iconView.getPaddingBottom());
		holder.titleView.setText(chapter.mName);
		if (chapter.hasChild() && !chapter.hasExpanded()) {
			holder.iconView.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
			holder.iconView.setVisibility(View.VISIBLE);
		} else if (chapter.hasChild() && chapter.hasExpanded()) {
			holder.iconView.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_open));
			holder.iconView.setVisibility(View.VISIBLE);
		} else if (!chapter.hasChild()) {
			// A leaf gets an image but is INVISIBLE rather than GONE, so it still takes up space
			// and the titles stay aligned.
			holder.iconView.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
			holder.iconView.setVisibility(View.INVISIBLE);
		} else {
			holder.iconView.setVisibility(View.VISIBLE);
		}

		// 适应夜间模式
		if ((holder.iconView.getVisibility() == View.VISIBLE)) {
			if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
				holder.iconView.setColorFilter(Util.getNightShadowColor());
			}
		}

		return convertView;
	}

	class TreeChapterHolder {
		TextView titleView;
		ImageView iconView;
		ImageView divView;

		TreeChapterHolder() {
		}
	}
}
