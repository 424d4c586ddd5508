/*
 * Bitmap drawable that fills its bounds with the theme folder color and draws the folder name in
 * 12sp text, centered both ways. A name wider than the bounds minus MARGIN_LR is cut off character
 * by character, with no ellipsis added. Both paints are built in init, so a theme change needs
 * init() again to pick up the new color. The text is set by setFoldlerName, and draw shows only
 * the rectangle while the name is empty.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class FolderNameDrawable extends BitmapDrawable {

	public static final int HEIGHT = Util.dipToPixel2(APP.getAppContext(), 20);        // 标题的高度
	public static final int MARGIN_LR = Util.dipToPixel2(APP.getAppContext(), 6);// 左右边距

	private Paint paint;

	private TextPaint textPaint;

	private String folderName;
	private int textY;
	private int textX;

	public FolderNameDrawable() {

		init();
	}

	public void init() {
		paint = new Paint();

		paint.setColor(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_floder_color));

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), paint);

		if (!TextUtils.isEmpty(folderName)) {

			float[] widthArray = new float[folderName.length()];

			textPaint.getTextWidths(folderName, widthArray);

			float workWideth = 0;

			// MARGIN_LR is taken off the width once, not once per side.
			int viewWidth = getBounds().width() - MARGIN_LR;
			int i = 0;
			// i ends as the count of characters that fit. Example: each width 10 and viewWidth 34
			// breaks at i = 3 (total 40 > 34), so 3 characters are kept. If the whole name fits, i
			// equals its length.
			for (i = 0; i < widthArray.length; i++) {
				workWideth += widthArray[i];

				if (workWideth > viewWidth) {
					break;
				}
			}

			String vName = folderName.substring(0, i);

			Rect rect = new Rect();
			textPaint.getTextBounds(vName, 0, vName.length(), rect);

			// Centers on the measured width of the clipped text, e.g. width 100 and text 60 gives
			// x = 20.
			textX = (getBounds().width() - (rect.right - rect.left)) / 2;
			textY = (getBounds().height() - (int) (textPaint.descent() - textPaint.ascent())) / 2;

			// textY is the top of the text line, so subtracting the negative ascent moves it down
			// to the baseline.
			canvas.drawText(vName, textX, textY - textPaint.ascent(), textPaint);

		}
	}

	public void setFoldlerName(String folderName) {
		this.folderName = folderName;
	}
}
