/*
 * Builds a search panel whose input key, search button and record buttons all lead into search(),
 * which hides the keyboard, stores the trimmed words as the newest record, hands the words to the
 * Searcher and refreshes the list. The list adapter reads the searcher's items live, so the owner
 * calls onSearchStart, onSearchChange, onSearchOK and onSearchEnd as a search runs, to refresh the
 * rows and set the status button's text. The status button asks the searcher for more only while
 * it shows the text onSearchOK sets. The panel appears only after build, and stored records only
 * after loadSearchRecord.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.read.Search.Searcher;
import com.vellelor.xincao.midu.R;

/**
 * Searching the book: the words to find, the words searched last, and the places found, a page at
 * a time. The list's adapter is mSearchBaseAdapter, its items the searcher's.
 */
public class WindowReadSearch extends WindowBase {

    /**
     * SharedPreferences file holding the records under the key "records", newest first, one per
     * line.
     */
    private static final String PREFS = "read_search";
    /**
     * Cap on stored records: saveRecord keeps the new words plus at most four older ones.
     */
    private static final int RECORDS = 5;

    public boolean mIsScreenPortrait;
    public BaseAdapter mSearchBaseAdapter;

    private final Searcher mSearcher;
    private final LinearLayout mPanel;
    private final EditText mInput;
    private final LinearLayout mRecords;
    private final TextView mStatus;
    private final ListView mList;

    public WindowReadSearch(Context context, Searcher searcher) {
        super(context);
        mSearcher = searcher;
        mPanel = WindowViews.panel(context);
        LinearLayout inputRow = WindowViews.row(context, mPanel);
        mInput = new EditText(context);
        mInput.setHint(R.string.win_search_hint);
        mInput.setTextColor(WindowViews.TEXT);
        mInput.setHintTextColor(0xFF999999);
        mInput.setSingleLine(true);
        mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only the search key, starts a search; returning true consumes the
        // action.
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        // Width 0 with weight 4 lets the row share its width by weight between the field and the
        // button.
        inputRow.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
        WindowViews.button(context, WindowViews.str(context, R.string.win_search), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(mInput.getText().toString());
            }
        }, inputRow);
        mRecords = WindowViews.row(context, mPanel);
        mStatus = WindowViews.button(context, "", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text onSearchOK sets triggers more; switching to the searching text
                // first means a second tap does nothing until onSearchOK sets it again.
                if (getResources().getString(R.string.win_search_more).contentEquals(mStatus.getText())) {
                    mStatus.setText(R.string.win_searching);
                    mSearcher.searchMore();
                }
            }
        }, WindowViews.row(context, mPanel));
        mList = new ListView(context);
        mSearchBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Counted live from the searcher, so every change to its items must be followed by
                // notifyDataSetChanged.
                return mSearcher.getItems().size();
            }

            @Override
            public Object getItem(int position) {
                // Positions past the end give null instead of an index error.
                return position < getCount() ? mSearcher.getItems().get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only if it is a TextView; otherwise a new label is
                // made.
                TextView tv = convertView instanceof TextView ? (TextView) convertView
                        : WindowViews.label(getContext(), "", null);
                tv.setGravity(android.view.Gravity.START);
                tv.setMaxLines(2);
                tv.setText(getItem(position).toString());
                return tv;
            }
        };
        mList.setAdapter(mSearchBaseAdapter);
        mPanel.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void build(int id) {
        super.build(id);
        // The panel is attached here rather than in the constructor, so nothing shows until build
        // runs.
        addView(mPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Refills the field with the searcher's current words, so reopening the window shows the
        // last search.
        if (!TextUtils.isEmpty(mSearcher.getSearchKeywords())) {
            mInput.setText(mSearcher.getSearchKeywords());
        }
    }

    private void search(String words) {
        // Blank or whitespace-only words save no record and start no search.
        if (TextUtils.isEmpty(words.trim())) {
            return;
        }
        hideInput();
        // The record is trimmed but the searcher gets the words as typed: "  tea " is stored as
        // "tea" and searched as "  tea ".
        saveRecord(words.trim());
        mSearcher.search(words);
        // Refresh right away so the list matches whatever items the searcher holds once search
        // returns.
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void saveRecord(String words) {
        // Example: stored "b\na\nc\nd\ne", new "a": "a" starts the list, then b, c, d, e are
        // appended with the old "a" skipped, giving "a\nb\nc\nd\ne"; a repeat moves to the front
        // instead of appearing twice.
        StringBuilder records = new StringBuilder(words);
        int count = 1;
        for (String old : prefs().getString("records", "").split("\n")) {
            if (count < RECORDS && old.length() > 0 && !old.equals(words)) {
                records.append('\n').append(old);
                count++;
            }
        }
        prefs().edit().putString("records", records.toString()).apply();
    }

    /** Shows the words searched last; a tap searches them again. */
    public void loadSearchRecord() {
        mRecords.removeAllViews();
        // With nothing stored the split gives one empty string, which the length check skips.
        for (final String words : prefs().getString("records", "").split("\n")) {
            if (words.length() > 0) {
                WindowViews.button(getContext(), words, null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fills the field first so it shows the words being searched again.
                        mInput.setText(words);
                        search(words);
                    }
                }, mRecords);
            }
        }
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        }
    }

    /** Room at the bottom, e.g. for the navigation bar. */
    public void setContentPadding(int bottom) {
        // Only the bottom padding changes; the other three are kept.
        mPanel.setPadding(mPanel.getPaddingLeft(), mPanel.getPaddingTop(), mPanel.getPaddingRight(), bottom);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    public void onSearchStart() {
        // Refreshes the list so it matches the searcher's items as the search begins.
        mStatus.setText(R.string.win_searching);
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    public void onSearchChange() {
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    /** A page of places is full; more may follow. */
    public void onSearchOK() {
        // The only text that makes the status button fetch more.
        mStatus.setText(R.string.win_search_more);
    }

    public void onSearchEnd(boolean found) {
        // The count is the size of all items gathered so far, across every page.
        mStatus.setText(found ? getResources().getString(R.string.win_search_count, mSearcher.getItems().size())
                : getResources().getString(R.string.win_search_none));
    }
}
