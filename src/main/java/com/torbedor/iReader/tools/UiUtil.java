/*
 * Helpers for the soft keyboard, pressed-state backgrounds and drawing one line of text inside a
 * rectangle. Each method is static and stands alone; drawTextLine works out its position from the
 * paint's width and font metrics, and puts back the paint's alignment afterwards.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UiUtil {

	/**
	 * Hides the keyboard of the window the view is in; does nothing when the view or the service
	 * is missing.
	 */
	public static void hideVirtualKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Focuses the field and shows the soft keyboard for it. */
	public static void requestVirtualKeyboard(Context context, EditText editText) {
		if (editText == null) {
			return;
		}
		// Focus comes first because the input method shows the keyboard for the focused view.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** A background that shows pressed while the view is pressed and normal otherwise. */
	public static Drawable getPressedStatesDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		// A StateListDrawable uses the first state that matches, and the empty set matches every
		// state, so it must come last or pressed never shows.
		drawable.addState(new int[]{}, normal);
		return drawable;
	}

	/**
	 * Draws one line of text placed in rect by gravity (horizontal and vertical parts), its baseline
	 * moved down by offsetY.
	 */
	public static void drawTextLine(Canvas canvas, String text, RectF rect, int gravity, Paint paint, int offsetY) {
		if (text == null) {
			return;
		}
		float width = paint.measureText(text);
		float x;
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				x = rect.left;
				break;
			case Gravity.RIGHT:
				x = rect.right - width;
				break;
			default:
				// Covers CENTER_HORIZONTAL and no horizontal gravity: a rect from 0 to 100 with
				// text 40 wide gives x = 30.
				x = rect.left + (rect.width() - width) / 2;
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		float y;
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				// Ascent is negative, so subtracting it puts the top of the glyphs at rect.top.
				y = rect.top - fm.ascent;
				break;
			case Gravity.BOTTOM:
				y = rect.bottom - fm.descent;
				break;
			default:
				// Centres the box from ascent to descent: top 0, height 40, ascent -12 and descent
				// 4 give 0 + (40 - 16) / 2 + 12 = 24.
				y = rect.top + (rect.height() - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		}
		Paint.Align align = paint.getTextAlign();
		// x is the text's left edge, so LEFT is needed; the caller's alignment is put back after
		// drawing.
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y + offsetY, paint);
		paint.setTextAlign(align);
	}
}
