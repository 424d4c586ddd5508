package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfSearchTest {

    /** The toolbar's search opens the search plugin's page through the plugin router, as opened from the shelf. */
    @Test
    public void toolbarSearchOpensTheSearchPage() throws Exception {
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        ShelfScreen.tap(shelf.getWindow().getDecorView(), "搜索");
        ShelfScreen.run(1000);
        assertEquals(WebFragment.class, shelf.getCoverFragmentManager().getTopFragment().getClass());
        assertEquals("http://127.0.0.1:" + BackendServer.port() + "/plugin/pluginweb_search/?jumpSource=1",
                StorePage.shownIn(shelf.getWindow().getDecorView()).url);
    }
}
