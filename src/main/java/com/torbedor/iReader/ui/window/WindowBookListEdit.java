/*
 * Bottom window that edits either a booklist's name and description (type 1) or a book's
 * recommendation (type 2). The type, starting texts and listener must be set before build, which
 * reads them to fill the edits and choose the hint; a later change shows only after the next
 * build. Complete hides both prompts and hands the input to the listener as a Content, a
 * BookListContent with the name for type 1. Any type other than 1 behaves as type 2.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * 编辑书单的底部窗口。类型 1 改书单名称和描述，类型 2 改一本书的推荐语。
 * 完成时把输入交给 IBookListClickListener；服务器拒绝时由页面用 get…filterPromptTv 显示原因。
 */
public class WindowBookListEdit extends WindowBase {

    public static final int TYPE_BOOK_LIST = 1;
    public static final int TYPE_BOOK = 2;

    /**
     * Limits applied by InputFilter, which cuts typed or pasted text beyond them.
     */
    private static final int NAME_MAX = 15;
    private static final int DESCRIPTION_MAX = 1000;

    /** 类型 2 的输入：推荐语 */
    public static class Content {
        public String description;
    }

    /** 类型 1 的输入：书单名称与描述 */
    public static class BookListContent extends Content {
        public String name;
    }

    public interface IBookListClickListener {
        void onClickComplete(Content content);

        void onClickCancel();
    }

    /**
     * Starts as type 2, the book's recommendation.
     */
    private int currentType = TYPE_BOOK;
    private String bookListName = "";
    /**
     * The starting texts are never null: the setters turn null into "".
     */
    private String intruduce = "";
    private IBookListClickListener listener;
    /**
     * The prompts and edits are made anew on each build; the getters return null before the first
     * build.
     */
    private TextView titlefilterPromptTv;
    private TextView contentfilterPromptTv;
    private EditText nameEdit;
    private EditText contentEdit;

    public WindowBookListEdit(Context context) {
        super(context);
    }

    public void setCurrentType(int type) {
        currentType = type;
    }

    public int getCurrentType() {
        return currentType;
    }

    /**
     * Read by build, so it fills the edit only on the next build.
     */
    public void setBookListName(String name) {
        bookListName = name == null ? "" : name;
    }

    public void setIntruduce(String intruduce) {
        this.intruduce = intruduce == null ? "" : intruduce;
    }

    public void setIBookListClickListener(IBookListClickListener listener) {
        this.listener = listener;
    }

    public TextView getTitlefilterPromptTv() {
        return titlefilterPromptTv;
    }

    public TextView getContentfilterPromptTv() {
        return contentfilterPromptTv;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        int padding = Util.dipToPixel(context, 16);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(padding, padding, padding, padding);

        // Each prompt sits above the edit it reports on.
        titlefilterPromptTv = addPrompt(panel);
        nameEdit = addEdit(panel, bookListName, NAME_MAX, true);
        contentfilterPromptTv = addPrompt(panel);
        // The description edit is shown for both types; only its hint differs.
        contentEdit = addEdit(panel, intruduce, DESCRIPTION_MAX, false);
        // Any type other than 1 hides the name edit, and getContent then leaves it out.
        if (currentType != TYPE_BOOK_LIST) {
            nameEdit.setVisibility(GONE);
        }
        contentEdit.setHint(currentType == TYPE_BOOK_LIST ? R.string.booklist_detail_add_description
                : R.string.booklist_detail_write_description);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.RIGHT);
        TextView cancel = addButton(buttons, R.string.cancel);
        TextView complete = addButton(buttons, R.string.channel_editing_finish);
        panel.addView(buttons);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickCancel();
                }
            }
        });
        complete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Earlier rejections are hidden before reporting, so only the reply to this input
                // shows.
                titlefilterPromptTv.setVisibility(GONE);
                contentfilterPromptTv.setVisibility(GONE);
                if (listener != null) {
                    listener.onClickComplete(getContent());
                }
            }
        });
        addButtom(panel);
    }

    /**
     * Type 1 gives a BookListContent, so the listener downcasts to read the name; for example name
     * "Sci-fi" and description "Best of" yield a BookListContent with both fields set.
     */
    private Content getContent() {
        Content content;
        if (currentType == TYPE_BOOK_LIST) {
            BookListContent bookList = new BookListContent();
            bookList.name = nameEdit.getText().toString();
            content = bookList;
        } else {
            content = new Content();
        }
        content.description = contentEdit.getText().toString();
        return content;
    }

    private TextView addPrompt(LinearLayout panel) {
        TextView prompt = new TextView(getContext());
        prompt.setTextColor(Color.RED);
        prompt.setVisibility(GONE);
        panel.addView(prompt);
        return prompt;
    }

    private EditText addEdit(LinearLayout panel, String text, int maxLength, boolean singleLine) {
        EditText edit = new EditText(getContext());
        // The filter also applies to setText below, so a starting name of 20 characters is cut to
        // its first 15.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        edit.setSingleLine(singleLine);
        if (!singleLine) {
            // The description takes at least three lines and starts at the top.
            edit.setMinLines(3);
            edit.setGravity(Gravity.TOP);
        }
        edit.setText(text);
        panel.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    /**
     * A plain TextView serves as the button, with 12 dp padding as its touch area.
     */
    private TextView addButton(LinearLayout buttons, int textId) {
        TextView button = new TextView(getContext());
        button.setText(textId);
        int padding = Util.dipToPixel(getContext(), 12);
        button.setPadding(padding, padding, padding, padding);
        buttons.addView(button);
        return button;
    }
}
