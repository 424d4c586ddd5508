/*
 * Makes a single-line EditText for a dialog that accepts at most maxLength characters, padded and
 * filling the width of a LinearLayout parent.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.Util;

/**
 * 对话框里的单行输入框，最多 maxLength 个字
 */
public class EditDialogHelper {

	public static EditText getView(Activity activity, int maxLength) {
		EditText editText = new EditText(activity);
		editText.setSingleLine(true);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		int padding = Util.dipToPixel(activity, 16);
		// Vertical padding is half the side padding: 16dp at the sides, 8dp above and below.
		editText.setPadding(padding, padding / 2, padding, padding / 2);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return editText;
	}
}
