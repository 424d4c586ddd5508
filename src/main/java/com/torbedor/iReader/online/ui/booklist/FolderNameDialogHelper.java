/*
 * Builds, in code, the body of a name dialog: a title, a single-line EditText, a hidden red prompt
 * line and a full-width confirm button. The caller places getContentView() in its own dialog and
 * registers a NameChangeListener. A confirm with a non-blank name hides the prompt and passes the
 * trimmed name to that listener, while a blank one only shows a toast. getFilterPromptTv exposes
 * the prompt line, which this class itself only ever hides.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 书单名称对话框的内容：输入框（默认是文件夹名）、敏感词提示和确定按钮，确定时把新名字交给 NameChangeListener
 */
public class FolderNameDialogHelper {

    public interface NameChangeListener {
        void onNameChange(String newName);
    }

    private final LinearLayout contentView;
    private final EditText nameEdit;
    private final TextView filterPromptTv;
    private final TextView submitView;
    private NameChangeListener nameChangeListener;

    /**
     * @param title 标题，为 null 时是“创建书单”
     * @param hint 输入框提示，可为 null
     * @param name 输入框里的名字
     */
    public FolderNameDialogHelper(Activity activity, String title, String hint, String name) {
        // 16 dp, used for the outer padding and, halved, for the button's vertical padding.
        int padding = Util.dipToPixel2(activity, 16);
        contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(activity.getResources().getColor(R.color.white));
        contentView.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(activity);
        titleView.setText(title == null ? APP.getString(R.string.book_list__general__create_to_book_list) : title);
        titleView.setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
        titleView.setTextSize(16);
        contentView.addView(titleView);

        nameEdit = new EditText(activity);
        nameEdit.setSingleLine();
        nameEdit.setHint(hint);
        nameEdit.setText(name);
        // Puts the cursor after the existing name; with a null name the field starts empty and the
        // selection is left alone.
        if (name != null) {
            nameEdit.setSelection(name.length());
        }
        contentView.addView(nameEdit);

        filterPromptTv = new TextView(activity);
        filterPromptTv.setTextColor(activity.getResources().getColor(R.color.theme_red_font_color));
        filterPromptTv.setVisibility(View.GONE);
        contentView.addView(filterPromptTv);

        submitView = new TextView(activity);
        submitView.setText(R.string.btn_ok);
        submitView.setGravity(Gravity.CENTER);
        submitView.setTextColor(activity.getResources().getColor(R.color.white));
        submitView.setBackgroundColor(activity.getResources().getColor(R.color.color_common_text_accent));
        submitView.setPadding(padding, padding / 2, padding, padding / 2);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so "  " counts as empty and " Fav " is submitted as "Fav".
                String newName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    APP.showToast(R.string.book_list_general__input_null);
                    return;
                }
                // Cleared on each valid confirm, so a message shown for an earlier name does not
                // stay on screen for the new one.
                filterPromptTv.setVisibility(View.GONE);
                // With no listener a valid confirm only hides the prompt; the dialog is never
                // dismissed here.
                if (nameChangeListener != null) {
                    nameChangeListener.onNameChange(newName);
                }
            }
        });
        contentView.addView(submitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public View getContentView() {
        return contentView;
    }

    public void setIChangeNameListener(NameChangeListener listener) {
        nameChangeListener = listener;
    }

    /** 确定按钮（收起键盘用） */
    public View getSubmitView() {
        return submitView;
    }

    /** 敏感词提示 */
    public TextView getFilterPromptTv() {
        return filterPromptTv;
    }
}
