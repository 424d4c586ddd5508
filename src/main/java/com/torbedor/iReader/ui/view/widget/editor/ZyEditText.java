package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.editor.html.HtmlConverter;

/**
 * The editor's text field. Its text goes in and out in the editor's HTML form, where emoticons,
 * books and pictures are zy-tags (see {@link HtmlConverter}).
 */
public class ZyEditText extends EditText {

    public ZyEditText(Context context) {
        super(context);
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows text given in the editor's HTML form, the cursor at its end. */
    public void setTextFormated(String html) {
        setText(ZyEditorHelper.fromHtml(html));
        ZyEditorHelper.initEmotDrawableCallback(getText(), this);
        setSelection(getText().length());
    }

    /** The text in the editor's HTML form. */
    public String getTextFormated() {
        return HtmlConverter.toHtml(getText()).content;
    }
}
