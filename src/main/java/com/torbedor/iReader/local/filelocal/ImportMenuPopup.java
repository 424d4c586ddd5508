/*
 * Builds the popup's content in code: a vertical stack of two fixed-size TextViews on a background
 * chosen by the night-mode setting. Each row keeps its own position. A click calls onImport for
 * row 0 and onPhone for the other row, and does nothing until a listener is set. The row whose
 * position equals redPosition gets the theme's red text color for day or night.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * 标题栏下拉的页面切换菜单：智能导入（0）与手机目录（1），当前页用红字标出。
 * 两项的文字与 LocalBookFragment.getPageTitle 取同一组字符串。
 */
public class ImportMenuPopup {

	private static final int ITEM_IMPORT = 0;
	private static final int ITEM_PHONE = 1;

	private final Context context;
	private final int redPosition;
	private ItemClickListener listener;

	public ImportMenuPopup(Context context, int redPosition) {
		this.context = context;
		this.redPosition = redPosition;
	}

	public void setItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public ViewGroup getContentView() {
		LinearLayout contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		contentView.setBackgroundColor(isNight ? Color.DKGRAY : Color.WHITE);
		// Rows are added in position order, so their order in the layout matches ITEM_IMPORT and
		// ITEM_PHONE.
		addItem(contentView, R.string.local_book_bar_menu_right, ITEM_IMPORT, isNight);
		addItem(contentView, R.string.local_book_bar_menu_left, ITEM_PHONE, isNight);
		return contentView;
	}

	private void addItem(LinearLayout parent, int textId, final int position, boolean isNight) {
		TextView item = new TextView(context);
		item.setText(textId);
		item.setGravity(Gravity.CENTER_VERTICAL);
		// Sizes come from dp values through dipToPixel2: 16 for the side padding, and 120 by 44
		// for each row.
		int padding = Util.dipToPixel2(context, 16);
		item.setPadding(padding, 0, padding, 0);
		// Any other row keeps the TextView's default text color.
		if (position == redPosition) {
			item.setTextColor(ThemeManager.getInstance().getColor(
					isNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				if (position == ITEM_IMPORT) {
					listener.onImport();
				} else {
					listener.onPhone();
				}
			}
		});
		parent.addView(item, new LinearLayout.LayoutParams(Util.dipToPixel2(context, 120), Util.dipToPixel2(context, 44)));
	}

	public interface ItemClickListener {
		void onImport();

		void onPhone();
	}
}
