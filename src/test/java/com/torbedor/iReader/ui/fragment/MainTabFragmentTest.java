/*
 * Launches the shelf, switches main tabs and reads back the web page each tab loads. The page is
 * taken through BookLibraryFragmentTest.shownPage, which waits until the shown web view holds an
 * address containing the expected part. The assertions then match fixed HTML fragments for the
 * catalog's books.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.online.StorePage;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {

    /** The store tab shows its first channel's page and its categories, and the discover tab the rank, all from the stand-in and listing the catalog's books. */
    @Test
    public void storeAndDiscoverTabsLoadTheirPagesFromTheStandIn() throws Exception {
        Activity shelf = StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        // The tab layout is the first match found by a search of the view tree; tab 1 is the store
        // and tab 2 is discover.
        NightAnimateMainTabFrameLayout tabs = StorePage.views(root, NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0);
        tabs.getTabView(1).performClick();
        StorePage store = BookLibraryFragmentTest.shownPage(root, "/zybk/channel/index?key=PR2688");
        assertTrue(store.html, store.html.contains("<h1>精选</h1>") && store.html.contains("<li>The Lighthouse at Gull Point · Mara Ellison · free"));

        shelf.findViewById(R.id.tv_category).performClick();
        StorePage categories = BookLibraryFragmentTest.shownPage(root, "ca=Channel.Index&key=category");
        assertTrue(categories.html, categories.html.contains("<h2>Mystery (1)</h2><ul><li>Seven Clocks of Vell Street"));
        // Back leaves the category page and returns to the tabs before discover is chosen.
        shelf.onBackPressed();

        tabs.getTabView(2).performClick();
        StorePage rank = BookLibraryFragmentTest.shownPage(root, "ca=Channel.Index&key=rank");
        assertTrue(rank.html, rank.html.contains("<h1>Rank</h1>") && rank.html.contains("<li>Seven Clocks of Vell Street · Tobias Reed · 200 coins"));
    }

}
