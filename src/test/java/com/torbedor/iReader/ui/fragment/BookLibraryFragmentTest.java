package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.StorePage;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookLibraryFragmentTest {

    /** The store tab's search box offers a title from the search keys; a tap opens the search plugin's page, served by the stand-in, which finds that book. */
    @Test
    public void searchBoxOffersAKeyAndItsPageFindsThatBook() throws Exception {
        Activity shelf = StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        StorePage.views(root, NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(1).performClick();
        final TextView search = shelf.findViewById(R.id.et_search_input_view);
        StartApp.waitUntil(() -> APP.mSearchKeys != null && APP.mSearchKeys.contains(search.getHint().toString()));
        String key = search.getHint().toString();
        assertTrue(key, APP.mSearchKeys.contains(key));

        search.performClick();
        StorePage page = shownPage(root, "/plugin/pluginweb_search/");
        assertTrue(page.url, page.url.contains("keyWord=" + key.replace(" ", "%20")));
        assertTrue(page.html, page.html.contains("<li>" + key + " · "));
    }

    /** Waits for the screen's shown web view to load an address holding the part; returns that page. */
    public static StorePage shownPage(View root, String part) throws Exception {
        final AtomicReference<StorePage> page = new AtomicReference<>();
        StartApp.waitUntil(() -> {
            try {
                page.set(StorePage.shownIn(root));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return page.get() != null && page.get().url.contains(part);
        });
        assertTrue("a page at " + part, page.get() != null && page.get().url.contains(part));
        return page.get();
    }
}
