// Stand-in for the search plugin's page (pluginweb_search), another program's code that can't be had: it finds the shelf's books through the app's PluginRely and shows the store's search page under them.
package pluginweb_search;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.xincao.midu.R;

/**
 * The search page that the plugin's manifest names: under the title bar a keyword box, then the
 * shelf's books whose name or its pinyin holds the keyword (PluginRely.searchLocalBook), a tap
 * opening one, or the app's words that none does; under them the store's search page for the
 * keyword. The keyword that the page is opened with (keyWord) is searched at once.
 */
public class SearchFragment extends WebFragment {

    private LinearLayout mShelfBooks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = super.onCreateView(inflater, container, savedInstanceState);
        final EditText keyword = new EditText(getActivity());
        keyword.setHint(R.string.search_hint_text);
        keyword.setSingleLine();
        keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(keyword.getText().toString().trim());
                return true;
            }
        });
        mShelfBooks = new LinearLayout(getActivity());
        mShelfBooks.setOrientation(LinearLayout.VERTICAL);
        ViewGroup column = (ViewGroup) getProgressWebView().getParent();
        column.addView(keyword, 1);
        column.addView(mShelfBooks, 2);
        String word = getArguments() == null ? null : getArguments().getString("keyWord");
        if (!TextUtils.isEmpty(word)) {
            keyword.setText(word);
            showShelfBooks(word);
        }
        return page;
    }

    private void search(String word) {
        if (TextUtils.isEmpty(word)) {
            return;
        }
        showShelfBooks(word);
        loadURL(Uri.parse(getArguments().getString(WEB_URL)).buildUpon().clearQuery()
                .appendQueryParameter("keyWord", word).build().toString());
    }

    private void showShelfBooks(String word) {
        mShelfBooks.removeAllViews();
        LocalSearchBookInfo[] books = PluginRely.searchLocalBook(word);
        if (books == null) {
            addLine(String.format(getString(R.string.search_no_data), word));
            return;
        }
        for (final LocalSearchBookInfo book : books) {
            if (book != null) {
                addLine(book.mBookName).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PluginRely.openLocalBook(book, null);
                    }
                });
            }
        }
    }

    private TextView addLine(String text) {
        TextView line = new TextView(getActivity());
        line.setText(text);
        line.setPadding(30, 20, 30, 20);
        mShelfBooks.addView(line);
        return line;
    }
}
