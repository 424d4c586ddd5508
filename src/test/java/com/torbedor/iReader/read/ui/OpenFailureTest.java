/*
 * Opens an empty TXT file, then taps a .epub whose content is plain text and so is not a zip
 * archive, checking each time for the reader's open-failure toast and an OpenFailCode of 1 in the
 * result it hands back when left.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;

import com.vellelor.xincao.midu.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFailureTest {

    /** An empty TXT file and a file named .epub that is no EPUB each end in the reader's open-failure message, which goes back to the shelf. */
    @Test
    public void emptyTxtAndBrokenEpubEndInTheOpenFailureMessage() throws Exception {
        File empty = ShelfReader.file("empty.txt", "");
        File broken = ShelfReader.file("broken.epub", "no zip at all");
        // The empty file is opened first; the broken EPUB is passed along too and is tapped on the
        // shelf further down.
        ShelfReader r = ShelfReader.open(empty, broken);
        ShelfReader.idle();
        assertEquals(r.reader.getString(R.string.tip_openbook_fail), ShadowToast.getTextOfLatestToast());
        r.leave();
        // getIntExtra falls back to 0, so a result that sets no OpenFailCode fails this check
        // instead of passing by default.
        assertEquals(1, Shadows.shadowOf(r.reader).getResultIntent().getIntExtra("OpenFailCode", 0));

        // The toast shadow keeps the latest toast, so it is cleared here; otherwise the first
        // case's identical message would satisfy the second check.
        ShadowToast.reset();
        r = ShelfReader.tapOnShelf(r.shelf, broken);
        ShelfReader.idle();
        assertEquals(r.reader.getString(R.string.tip_openbook_fail), ShadowToast.getTextOfLatestToast());
        r.leave();
        assertEquals(1, Shadows.shadowOf(r.reader).getResultIntent().getIntExtra("OpenFailCode", 0));
    }
}
