/*
 * Tests that an album bought on the cloud shelf can be added to the shelf and then opened. It
 * signs in through the Listening helper with an account that owns an album, then presses "加入书架" on
 * the album's cloud-shelf row. It waits until that row offers "打开" and checks the album's database
 * row. It then opens the album in the player, goes back and checks that the shelf shows its cover.
 */
package app.voice.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookInsertHelperTest {

    /** An album bought on the cloud shelf goes onto the shelf from its row, which then opens it in the player. */
    @Test
    public void boughtAlbumGoesOnTheShelfAndOpensFromTheCloudShelf() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000026");
        View cloud = Listening.cloudAlbums(shelf);
        LoginActivityTest.find(cloud, TextView.class, "加入书架").performClick();
        // The row's button switching to "打开" is the sign that the add has finished, so the
        // database is read only after it.
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, "打开") != null);
        // Looks the album up by the Listening.ALBUM type and id 26, and expects the name and
        // author the stub account sells.
        BookItem album = DBAdapter.getInstance().queryBookID(Listening.ALBUM, 26);
        assertNotNull("the album is on the shelf", album);
        assertEquals(Listening.ALBUM_NAME, album.mName);
        assertEquals("Mara Ellison", album.mAuthor);

        LoginActivityTest.find(cloud, TextView.class, "打开").performClick();
        // Opening starts the player as an intent, so the test waits for it and then builds it from
        // the next started activity.
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        Listening.listed((ClubPlayerActivity) LoginActivityTest.next(shelf, ClubPlayerActivity.class));

        // Leaves the player and returns to the shelf, where the album's cover must now be listed.
        shelf.onBackPressed();
        Listening.shelf(shelf);
        assertNotNull("the shelf shows the album", Listening.cover(shelf));
        StartApp.screenshot(shelf, "target/voice-shelf.png");
    }
}
