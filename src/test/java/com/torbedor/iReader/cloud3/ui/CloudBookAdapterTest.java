/*
 * Signs a user in, seeds the cloud endpoints with two books and two albums, then deletes one book
 * and one album from the cloud shelf and checks both lists, before and after the shelf is opened
 * again. The delete helper drives the whole edit flow on one row: it enters edit mode, selects the
 * row, taps delete and confirms. Confirming goes through confirm(), which looks for the confirm
 * label only in the latest dialog and only once that dialog is showing.
 */
package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBookAdapterTest {

    /** In edit mode a selected book, and on the audio tab a selected album, are deleted from the cloud: gone from the lists, also when the shelf opens again. */
    @Test
    public void deletedBookAndAlbumAreGoneFromTheCloudShelf() throws Exception {
        // signIn returns the shelf in front again, logged in as this phone's user; that user's
        // name keys all the cloud data seeded below.
        Activity shelf = CloudFragmentTest.signIn("13800000018");
        String usr = Account.getInstance().getUserName();
        // One timestamp serves every item: books take it in milliseconds and albums take it in
        // seconds, so a now of 5,000 ms gives the albums 5.
        long now = System.currentTimeMillis();
        // The rows show the title without the .txt extension, which is why every lookup below uses
        // the bare title.
        CloudEndpoints.putBook(usr, 30001, CloudFragmentTest.BOOK + ".txt", "Mara Ellison", 0, now);
        CloudEndpoints.putBook(usr, 30003, "Letters from the Orchard.txt", "Ada Brann", 0, now);
        CloudEndpoints.putAlbum(usr, 50001, "Harbour Tales", "Ines Roe", 27, now / 1000);
        CloudEndpoints.putAlbum(usr, 50002, "Night Ferry", "Ines Roe", 27, now / 1000);
        View cloud = CloudFragmentTest.openCloudShelf(shelf);
        delete(cloud, "Letters from the Orchard");
        // Deletion finishes asynchronously, so the test polls until the row's title is gone before
        // asserting.
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, "Letters from the Orchard") == null);
        StartApp.screenshot(shelf, "target/cloud-deleted.png");
        assertNull(LoginActivityTest.find(cloud, TextView.class, "Letters from the Orchard"));
        // The unselected book must stay, showing that only the selected row was deleted.
        assertNotNull(LoginActivityTest.find(cloud, TextView.class, CloudFragmentTest.BOOK));

        LoginActivityTest.find(cloud, TextView.class, "听书").performClick();
        // The album list loads only after the tab switch, so the test waits for an album before
        // trying to delete one.
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, "Harbour Tales") != null);
        delete(cloud, "Harbour Tales");
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, "Harbour Tales") == null);
        assertNull(LoginActivityTest.find(cloud, TextView.class, "Harbour Tales"));

        // Going back and reopening builds the cloud shelf anew, so the checks that follow show the
        // deletions hold beyond the first view.
        shelf.onBackPressed();
        View again = CloudFragmentTest.openCloudShelf(shelf);
        assertNull(LoginActivityTest.find(again, TextView.class, "Letters from the Orchard"));
        LoginActivityTest.find(again, TextView.class, "听书").performClick();
        // Waiting for the surviving album first ensures the album list has loaded; without it, the
        // absence check could pass on a list that is still empty.
        StartApp.waitUntil(() -> LoginActivityTest.find(again, TextView.class, "Night Ferry") != null);
        assertNotNull(LoginActivityTest.find(again, TextView.class, "Night Ferry"));
        assertNull(LoginActivityTest.find(again, TextView.class, "Harbour Tales"));
    }

    /** The confirm button of the dialog shown last, once it shows. */
    private static View confirm() {
        // Returning null while there is no dialog, or while it is not yet showing, lets waitUntil
        // keep polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : LoginActivityTest.find(dialog.getWindow().getDecorView(), TextView.class, "确定");
    }

    /** Edit, the row of this name, delete, and the confirmation. */
    private static void delete(View cloud, String name) throws Exception {
        // The title's grandparent is taken as the whole row. It is captured before edit mode
        // starts so that the same row is clicked later.
        View row = (View) LoginActivityTest.find(cloud, TextView.class, name).getParent().getParent();
        LoginActivityTest.find(cloud, TextView.class, "编辑").performClick();
        // The row's checkbox appearing shows that edit mode is on; the row click after it selects
        // the row for deletion.
        StartApp.waitUntil(() -> LoginActivityTest.find(row, CheckBox.class, null) != null);
        row.performClick();
        LoginActivityTest.find(cloud, TextView.class, "删除").performClick();
        StartApp.waitUntil(() -> confirm() != null);
        // The wait above guarantees the dialog is showing, so this second confirm() call finds the
        // button.
        confirm().performClick();
    }
}
