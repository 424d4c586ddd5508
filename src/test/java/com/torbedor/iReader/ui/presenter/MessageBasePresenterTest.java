package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReader.StartApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import stubs.server.BackendServer;
import stubs.server.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MessageBasePresenterTest {

    /** The message screen opens on the reminders: the user's groups, then the first page of replies, newest first; nobody else's. */
    @Test
    public void messageScreenShowsTheUsersGroupsThenAPageOfMessages() throws Exception {
        try {
            BackendServer.start(BackendServer.port());
        } catch (java.net.BindException e) {
            // already served in this run
        }
        Account.getInstance().updateAccount("msglistreader", "1");
        MessageEndpoints.send("msglistreader", "message", "community", "Older reply", "", 1000L);
        MessageEndpoints.send("msglistreader", "message", "like", "Ann", "Ann liked your idea", 2000L);
        MessageEndpoints.send("msglistreader", "message", "community", "Newer reply", "", 3000L);
        MessageEndpoints.send("someoneelse", "message", "community", "Not yours", "", 4000L);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.startActivityOrFragment(from, UrlRouter.makePageUrl("MessageFragment"), null);
        final ShadowActivity shadow = Shadows.shadowOf(from);
        StartApp.waitUntil(() -> shadow.peekNextStartedActivity() != null);
        final Activity screen = Robolectric.buildActivity(ActivityContainer.class, shadow.getNextStartedActivity()).setup().get();
        final List<String> shown = new ArrayList<String>();
        StartApp.waitUntil(() -> {
            shown.clear();
            return texts(screen.getWindow().getDecorView(), shown).contains("Older reply");
        });

        int group = Math.max(0, shown.indexOf("like"));
        assertEquals(shown.toString(), Arrays.asList("like", "Ann liked your idea", "Newer reply", "3000", "Older reply", "1000"),
                shown.subList(group, Math.min(shown.size(), group + 6)));
    }

    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
