/*
 * Drives the book-list channel end to end on a tall screen. A signed-in user creates five lists,
 * four of them holding one book each, and the user page's commands then open the channel and its
 * tag panel. Each later screen is taken with next from the screen it was opened from, and rows are
 * checked by their text. The list made without a book must be left out of the channel's sections,
 * and "Harbour tales" must be left out of the tag and search results.
 */
package com.torbedor.iReader.online.ui.booklist;

import static com.torbedor.iReader.online.ui.booklist.BookListScreens.createList;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.next;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.row;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tap;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.waitFor;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp")
public class ActivityBookListChannelTest {

    /**
     * The channel shows the lists that hold books, the liked ones and the newest, three each, and "more" all of
     * them; its tag panel lists the lists' categories, and a tag the lists that have it; the channel's search
     * finds a list by a word of its name and keeps the word in its history.
     */
    @Test
    public void channelMoreTagsAndSearchFindTheLists() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001805");
        createList("Harbour tales", "30001");
        createList("Clockwork", "30002");
        createList("Orchard letters", "30003");
        createList("Engines", "30004");
        // Made with no book id, so it holds no books and must show nowhere in the channel.
        createList("Nothing yet");
        Activity page = BookListScreens.userPage(shelf, "书友1805");

        BookListScreens.command(page, "Book lists", "BookListChannel");
        Activity channel = next(page, ActivityBookListChannel.class);
        View root = channel.getWindow().getDecorView();
        // Waits for the hot-lists heading, so the channel's lists are loaded before the screenshot
        // and the checks.
        waitFor(root, "热门书单");
        StartApp.screenshot(channel, "target/booklist-channel.png");
        assertNull(LoginActivityTest.find(root, TextView.class, "Nothing yet"));
        // "More" must list all four lists that hold books, past the three shown per section.
        tap(channel, "更多");
        Activity more = next(channel, ActivityBookListChannelMore.class);
        for (String name : new String[] {"Harbour tales", "Clockwork", "Orchard letters", "Engines"}) {
            row(more.getWindow().getDecorView(), name);
        }

        BookListScreens.command(page, "Book list tags", "BookListSearch");
        // The tags command opens the same channel activity class, here showing the tag panel.
        Activity tags = next(page, ActivityBookListChannel.class);
        tap(tags, "Mystery");
        StartApp.screenshot(tags, "target/booklist-tags.png");
        Activity tagged = next(tags, ActivityBookListChannelMore.class);
        row(tagged.getWindow().getDecorView(), "Clockwork");
        assertNull(LoginActivityTest.find(tagged.getWindow().getDecorView(), TextView.class, "Harbour tales"));

        // The search is opened from the first channel screen, which stays open under the others.
        tap(channel, channel.getString(R.string.book_list_channel_search_title));
        Activity search = next(channel, ActivityBookListChannelSearch.class);
        ((EditText) search.findViewById(R.id.book_list__search_book_result_view__input_view)).setText("orchard");
        tap(search, "搜索");
        // The lower-case word finds "Orchard letters", so the search ignores case.
        row(search.getWindow().getDecorView(), "Orchard letters");
        assertNull(LoginActivityTest.find(search.getWindow().getDecorView(), TextView.class, "Harbour tales"));
        StartApp.screenshot(search, "target/booklist-search.png");
        tap(channel, channel.getString(R.string.book_list_channel_search_title));
        // Reopened, the search shows the last word as a row of its history.
        row(next(channel, ActivityBookListChannelSearch.class).getWindow().getDecorView(), "orchard");
    }
}
