/*
 * Lays out an input bar of text field, optional emoticon switch, character count and submit button
 * above an emoticon panel sized like the keyboard, and switches between keyboard and panel. One of
 * the three init methods must run first; each calls build(), which clears the bar and wires the
 * text field. initBEvent then passes the book data on to the panel. Showing and hiding through
 * setVisibility drive the keyboard and the UI listener. Unsent text lives in a static map shared
 * by every bar in the process: it is saved on pause or when the cache key changes, and dropped by
 * disapear.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.vellelor.xincao.midu.R;

import java.util.HashMap;

/**
 * The editor's input bar: the text field (its own, or one of the page that hosts the bar), a
 * switch between the keyboard and the emoticon panel, the count of what was typed and the submit
 * button. The text goes to the interact listener in the editor's HTML form; a text left unsent is
 * kept under its cache key until the bar is opened for that key again.
 */
public class ZyEditorView extends LinearLayout {

    /**
     * Keyed by cache key. Values are copies that keep their spans, so picture emoticons come back
     * with the text; an empty text removes its key instead of being stored.
     */
    private static final HashMap<String, CharSequence> sDrafts = new HashMap<String, CharSequence>();

    private ZyEditText mEditText;
    private TextView mCountView;
    private TextView mEmotButton;
    private TextView mSubmitButton;
    private LinearLayout mControlBar;
    private ZyEditorEmotView mEmotView;

    private ZyEditorHelper.IInteractListener mInteractListener;
    private ZyEditorHelper.IUIListener mUIListener;

    private int mEntrance;
    private int mMaxCount;
    private String mMaxCountPrompt;
    /**
     * Only reported by isModeFullScreen; nothing in this class acts on it.
     */
    private boolean mFullScreen;
    private boolean mInMultiWindow;
    /**
     * True while the emoticon panel stands in for the keyboard. A tap on the switch or on the
     * field then goes back to the keyboard.
     */
    private boolean mEmotShown;
    private String mCacheKey;
    private String mBookId;
    private String mBookName;

    public ZyEditorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ZyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** A bar with its own text field. */
    public void initControlBar(int entrance, int maxCount, ZyEditorHelper.IInteractListener listener) {
        // The bar's own field shows up to four lines. It has no parent yet, so build adds it to
        // the bar.
        ZyEditText editText = new ZyEditText(getContext());
        editText.setMaxLines(4);
        build(entrance, editText, maxCount, null, true, null, listener);
        mFullScreen = true;
    }

    /** A bar for a text field of the page; the count goes to countView. */
    public void initControlBar(int entrance, ZyEditText editText, int maxCount, TextView countView,
                               ZyEditorHelper.IInteractListener listener, boolean fullScreen) {
        // The page's field already has a parent, so build leaves it where it is and only wires it.
        // With a null countView the bar makes its own count.
        build(entrance, editText, maxCount, countView, true, null, listener);
        mFullScreen = fullScreen;
    }

    /** A bar over the page's content, its emoticon switch only where needEmot. */
    public void initControlBarNotFullScreen(int entrance, int maxCount, boolean needEmot, String submitText,
                                            String maxCountPrompt, ZyEditorHelper.IInteractListener listener) {
        ZyEditText editText = new ZyEditText(getContext());
        editText.setMaxLines(4);
        build(entrance, editText, maxCount, null, needEmot, submitText, listener);
        // Set after build; submit shows it in place of the default too-long message.
        mMaxCountPrompt = maxCountPrompt;
        mFullScreen = false;
    }

    private void build(int entrance, ZyEditText editText, int maxCount, TextView countView, boolean needEmot,
                       String submitText, ZyEditorHelper.IInteractListener listener) {
        // Clears the views of an earlier init, so a later init rebuilds the bar rather than adding
        // a second row.
        removeAllViews();
        mEntrance = entrance;
        mMaxCount = maxCount;
        mInteractListener = listener;
        mEditText = editText;
        mCountView = countView;
        setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));

        int pad = Util.dipToPixel2(8);
        mControlBar = new LinearLayout(getContext());
        mControlBar.setOrientation(HORIZONTAL);
        mControlBar.setGravity(Gravity.CENTER_VERTICAL);
        mControlBar.setPadding(pad, pad, pad, pad);
        // Only a field without a parent goes into the bar, where weight 1 gives it the width the
        // buttons leave.
        if (editText.getParent() == null) {
            mControlBar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (needEmot) {
            mEmotButton = newButton(getContext().getString(R.string.editor_emot));
            mEmotButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEmotShown) {
                        showKeyboard();
                    } else {
                        showEmot();
                    }
                }
            });
            mControlBar.addView(mEmotButton);
        }
        if (mCountView == null) {
            mCountView = newButton("");
            mControlBar.addView(mCountView);
        }
        // A null or empty submitText falls back to the default label.
        mSubmitButton = newButton(TextUtils.isEmpty(submitText) ? getContext().getString(R.string.editor_submit) : submitText);
        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        mControlBar.addView(mSubmitButton);
        addView(mControlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The panel starts hidden under the bar, as tall as the keyboard it replaces.
        if (needEmot) {
            mEmotView = new ZyEditorEmotView(getContext());
            mEmotView.setEntrance(entrance);
            mEmotView.setVisibility(GONE);
            addView(mEmotView, new LayoutParams(LayoutParams.MATCH_PARENT, panelHeight()));
        }

        // Each edit updates the count.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount();
            }
        });
        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEmotShown) {
                    showKeyboard();
                }
            }
        });
        // Shows the starting count, for example 0/140, before any typing.
        updateCount();
    }

    private TextView newButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(15);
        int pad = Util.dipToPixel2(8);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }

    /**
     * Uses the keyboard height once the helper knows one, else 250dp.
     */
    private int panelHeight() {
        int h = ZyEditorHelper.getKeyboardHeight();
        return h > 0 ? h : Util.dipToPixel2(250);
    }

    private void updateCount() {
        if (mCountView == null || mEditText == null) {
            return;
        }
        // Counts the characters of the field, where a picture emoticon counts as the length of its
        // saved source text. With 120 characters and a maximum of 100 it shows 120/100 in red;
        // with no maximum (0 or less) it shows just 120 in grey.
        int len = mEditText.getText().length();
        mCountView.setText(mMaxCount > 0 ? len + "/" + mMaxCount : String.valueOf(len));
        mCountView.setTextColor(mMaxCount > 0 && len > mMaxCount ? 0xFFE8554D : 0xFF999999);
    }

    private void submit() {
        if (mEditText == null || mInteractListener == null) {
            return;
        }
        String content = mEditText.getTextFormated();
        // Text of only whitespace is rejected. The length limit below counts the field's
        // characters, not the HTML form.
        if (TextUtils.isEmpty(content.trim())) {
            APP.showToast(R.string.editor_content_empty);
            return;
        }
        if (mMaxCount > 0 && mEditText.getText().length() > mMaxCount) {
            APP.showToast(TextUtils.isEmpty(mMaxCountPrompt)
                    ? getContext().getString(R.string.editor_content_too_long, mMaxCount) : mMaxCountPrompt);
            return;
        }
        // The submit event is only logged once initBEvent has given a book id.
        if (mBookId != null) {
            BEvent.event("editor_submit", mBookId);
        }
        mInteractListener.submit(this, content);
    }

    /**
     * Must follow an init method, because build overwrites mEntrance and the panel only exists
     * after build when emoticons are enabled.
     */
    public void initBEvent(String bookId, String bookName, int entrance) {
        mBookId = bookId;
        mBookName = bookName;
        mEntrance = entrance;
        if (mEmotView != null) {
            mEmotView.initBEvent(bookId, bookName, entrance);
        }
    }

    /** Shows the hint, and the text left unsent under cacheKey when there is one. */
    public void updateEditTextHint(String cacheKey, String hint) {
        if (mEditText == null) {
            return;
        }
        // The current text is filed under the old key before the key changes. Moving from key A to
        // key B and back therefore brings A's unsent text back.
        saveDraft();
        mCacheKey = cacheKey;
        mEditText.setHint(hint);
        // A null key restores nothing and later saves nothing; the field is just emptied.
        CharSequence draft = cacheKey == null ? null : sDrafts.get(cacheKey);
        mEditText.setText(draft == null ? "" : draft);
        mEditText.setSelection(mEditText.getText().length());
    }

    private void saveDraft() {
        if (mCacheKey != null && mEditText != null) {
            if (mEditText.getText().length() > 0) {
                // Copied into a new spannable so later edits of the field leave the saved draft
                // unchanged.
                sDrafts.put(mCacheKey, new SpannableString(mEditText.getText()));
            } else {
                sDrafts.remove(mCacheKey);
            }
        }
    }

    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        mUIListener = listener;
    }

    public void setInteractListener(ZyEditorHelper.IInteractListener listener) {
        mInteractListener = listener;
    }

    public ZyEditText getViewEditText() {
        return mEditText;
    }

    public int getControlBarHeight() {
        return mControlBar == null ? 0 : mControlBar.getHeight();
    }

    @Override
    public void setVisibility(int visibility) {
        // Read before the change so that only real transitions act. Showing an already shown bar,
        // or hiding twice, does nothing beyond the base call.
        boolean wasVisible = getVisibility() == VISIBLE;
        super.setVisibility(visibility);
        if (mEditText == null) {
            return;
        }
        // On showing, the keyboard comes up and the UI listener gets the bar's top on screen and
        // the panel height.
        if (visibility == VISIBLE && !wasVisible) {
            showKeyboard();
            if (mUIListener != null) {
                int[] location = new int[2];
                getLocationOnScreen(location);
                mUIListener.show(location[1], panelHeight());
            }
        } else if (visibility != VISIBLE && wasVisible) {
            // On hiding, the keyboard and the panel both go, and the next show starts in keyboard
            // mode.
            hideKeyboard();
            if (mEmotView != null) {
                mEmotView.setVisibility(GONE);
            }
            mEmotShown = false;
            if (mUIListener != null) {
                mUIListener.hide();
            }
        }
    }

    private void showKeyboard() {
        mEmotShown = false;
        if (mEmotView != null) {
            mEmotView.setVisibility(GONE);
            mEmotView.showKeyboard();
        }
        if (mEmotButton != null) {
            mEmotButton.setText(R.string.editor_emot);
        }
        // Focus comes first, because showSoftInput acts on the focused field.
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void showEmot() {
        // The keyboard is hidden first. The panel height is read again because the keyboard height
        // may have become known after build.
        hideKeyboard();
        mEmotShown = true;
        if (mEmotButton != null) {
            mEmotButton.setText(R.string.editor_keyboard);
        }
        if (mEmotView != null) {
            mEmotView.getLayoutParams().height = panelHeight();
            mEmotView.setVisibility(VISIBLE);
            mEmotView.showEmot();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mEditText != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * A tapped emoticon: once the pack may be used (signed in, owned or free), it goes in at the
     * cursor, a picture span over its save format, or a character one's text.
     */
    public void onEmotClick(EmotPackInfo pack, EmotInfo emot) {
        if (mEditText == null || pack == null || emot == null
                || !ZyEditorHelper.checkItemClick(pack, emot, mBookId, mBookName, mEntrance)) {
            return;
        }
        CharSequence insert;
        // Character packs insert their text as it is. Other packs insert the saved source string
        // with a picture span over all of it; its form depends on whether the entrance is the
        // danmu one.
        if (pack.type == ZyEditorHelper.PACK_TYPE_CHAR) {
            insert = emot.sticker_str == null ? "" : emot.sticker_str;
        } else {
            ZyEditorHelper.EmotSaveFormat format = new ZyEditorHelper.EmotSaveFormat();
            format.name = emot.name;
            format.packId = pack.id;
            format.emotId = emot.id;
            format.width = pack.edit_width;
            format.height = pack.edit_height;
            String source = ZyEditorHelper.getStrSaveFormat(format, mEntrance == ZyEditorHelper.ENTRANCE_DANMU);
            SpannableString span = new SpannableString(source);
            // The picture is a square 1.4 times the text size, so 40px text gives 56px.
            int size = (int) (mEditText.getTextSize() * 1.4f);
            span.setSpan(new EmotImageSpan(source, emot.id, size, size), 0, source.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            insert = span;
        }
        Editable text = mEditText.getText();
        // getSelectionStart returns -1 when there is no selection, so it is clamped to 0. min and
        // max handle a selection made backwards, and the insert replaces any selected text.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), insert);
        // Run over the whole text after every insert, as setTextFormated also does after setting
        // text.
        ZyEditorHelper.initEmotDrawableCallback(text, mEditText);
    }

    /** Deletes what stands before the cursor, an emoticon whole. */
    public void delEmot() {
        if (mEditText != null) {
            // A down and an up DEL go through the field's own key handling, as a keyboard
            // backspace would.
            mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
    }

    /** After a sent text: empties the field, forgets its draft and hides the bar. */
    public void disapear() {
        // The draft is dropped first, then the text. INVISIBLE then runs the hide path of
        // setVisibility: keyboard, panel and UI listener.
        if (mCacheKey != null) {
            sDrafts.remove(mCacheKey);
        }
        if (mEditText != null) {
            mEditText.setText("");
        }
        setVisibility(INVISIBLE);
    }

    public void onResume() {
        // Focus is restored only when the bar is visible and in keyboard mode.
        if (getVisibility() == VISIBLE && mEditText != null && !mEmotShown) {
            mEditText.requestFocus();
        }
    }

    public void onPause() {
        // Saving here keeps the unsent text under its key if the page is left.
        saveDraft();
        hideKeyboard();
    }

    public void onMultiWindowModeChanged(boolean inMultiWindow) {
        // Only recorded for isInMultiWindowMode.
        mInMultiWindow = inMultiWindow;
    }

    public boolean isInMultiWindowMode() {
        return mInMultiWindow;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or window change can change the keyboard height, so the panel is resized.
        if (mEmotView != null && mEmotView.getLayoutParams() != null) {
            mEmotView.getLayoutParams().height = panelHeight();
            mEmotView.requestLayout();
        }
    }

    public boolean isModeFullScreen() {
        return mFullScreen;
    }

    /** Whether the text is an idea written in a book. */
    public boolean isIdeaInBook() {
        // Needs both the idea entrance and a non-empty book id.
        return mEntrance == ZyEditorHelper.ENTRANCE_IDEA && !TextUtils.isEmpty(mBookId);
    }
}
