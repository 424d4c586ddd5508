package com.torbedor.iReader.module.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.task.TaskMgrTest;
import com.vellelor.iReader.StartApp;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdProxyTest {

    /**
     * From the start: a book opens past the reader's ad slots, which the ad module fills with no ad; at the
     * rest time the module has no advert either, so no advert screen opens: the reader's own rest reminder
     * does, and reading goes on with the page still there.
     */
    @Test
    public void theReaderGoesOnPastItsAdSlots() throws Exception {
        Activity shelf = StartApp.launch();
        new ConfigChanger().restMindTimeTo(30);
        final String text = "A page between two adverts.\n";
        ActivityController<Activity_BookBrowser_TXT> reader = TaskMgrTest.openInReader(shelf, "adverts.txt", text);
        final BookBrowserFragment page = (BookBrowserFragment) reader.get().getCoverFragmentManager().getTopFragment();
        StartApp.waitUntil(() -> text.equals(page.mCore.getPageContent()));
        assertEquals(text, page.mCore.getPageContent());

        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        Intent rest = Shadows.shadowOf(reader.get()).getNextStartedActivity();
        assertEquals("no advert screen: the reader's own rest reminder", Activity_RestMinder.class.getName(), rest.getComponent().getClassName());
        assertNull(Shadows.shadowOf(reader.get()).getNextStartedActivity());
        assertFalse(reader.get().isFinishing());
        assertEquals(text, page.mCore.getPageContent());
    }
}
