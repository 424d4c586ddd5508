/*
 * Adapter for one list with history rows first and suggestion rows after them. Each setSuggestInfo
 * overload replaces only its own half, but both overwrite the shared key. getItem maps a position
 * into whichever half it falls in. getView draws the row and stores its word in the row's tag, and
 * highlight marks the first case-insensitive match of the key in red.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import app.book.model.SearchSuggestion;

/**
 * 书单搜索框下的候选列表：先列出与输入匹配的搜索历史（String），再列出服务器给的候选词
 * （SearchSuggestion）。输入的文字在每行里标红；每行的 tag 是这一行要搜索的文字。
 */
public class PluginUrlParser extends BaseAdapter {

    private static final String HIGHLIGHT_COLOR = "#E8554D";

    private final Context context;
    private final ArrayList<String> history = new ArrayList<String>();
    private final ArrayList<SearchSuggestion> suggestions = new ArrayList<SearchSuggestion>();
    private String key = "";

    public PluginUrlParser(Context context) {
        this.context = context;
    }

    /** 与 key 匹配的搜索历史 */
    public void setSuggestInfo(String key, String[] historyWords) {
        // A null key is stored as "", which turns highlighting off; empty or null history entries
        // are dropped.
        this.key = key == null ? "" : key;
        history.clear();
        if (historyWords != null) {
            for (String word : historyWords) {
                if (!TextUtils.isEmpty(word)) {
                    history.add(word);
                }
            }
        }
        notifyDataSetChanged();
    }

    /** 服务器给出的 key 的候选词 */
    public void setSuggestInfo(String key, SearchSuggestion[] words) {
        this.key = key == null ? "" : key;
        suggestions.clear();
        if (words != null) {
            for (SearchSuggestion word : words) {
                // Null entries and suggestions with an empty mWord are skipped, so every stored
                // row has text to show.
                if (word != null && !TextUtils.isEmpty(word.mWord)) {
                    suggestions.add(word);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clearSuggestInfo() {
        history.clear();
        suggestions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return history.size() + suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: 2 history words and 3 suggestions put history at positions 0-1 and map
        // positions 2-4 to suggestions 0-2.
        return position < history.size() ? history.get(position) : suggestions.get(position - history.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.searching_view__content_item_view, null);
        }
        Object item = getItem(position);
        boolean isHistory = item instanceof String;
        String word = isHistory ? (String) item : ((SearchSuggestion) item).mWord;
        TextView title = (TextView) convertView.findViewById(R.id.searching_view__content_item_view__title);
        title.setText(highlight(word));
        // A reused row may still carry the history icon, so the icon is set on every bind, to null
        // for suggestions.
        title.setCompoundDrawablesWithIntrinsicBounds(isHistory ? context.getResources().getDrawable(
                R.drawable.searching_view__content_item_view__history_icon) : null, null, null, null);
        convertView.findViewById(R.id.searching_view__content_item_view__delete).setVisibility(View.GONE);
        convertView.setTag(word);
        return convertView;
    }

    private CharSequence highlight(String word) {
        // Example: key "ab" is found in "Cabin" at 1, so end is 3 and the row reads "C", red "ab",
        // "in". Each piece is HTML-escaped before fromHtml, so a < in the word shows literally;
        // only the first match is marked.
        int start = TextUtils.isEmpty(key) ? -1 : word.toLowerCase().indexOf(key.toLowerCase());
        if (start < 0) {
            return word;
        }
        int end = start + key.length();
        return Html.fromHtml(TextUtils.htmlEncode(word.substring(0, start)) + "<font color='" + HIGHLIGHT_COLOR + "'>"
                + TextUtils.htmlEncode(word.substring(start, end)) + "</font>" + TextUtils.htmlEncode(word.substring(end)));
    }
}
