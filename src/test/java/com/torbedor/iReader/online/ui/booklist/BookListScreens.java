package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;

import app.booklist.service.BookListManager;
import app.booklist.service.ValueResult;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** What the book list tests share: a user signed in from the start, the user's page and its commands, taps. */
public final class BookListScreens {

    private BookListScreens() {
    }

    /** The app from its start, signed in by code from the mine tab as the phone's user; returns the shelf. */
    public static Activity signIn(String phone) throws Exception {
        Activity shelf = StartApp.launch();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), phone);
        return shelf;
    }

    /** A tap on the mine tab's name (the user's nickname) opens the user's page in a window of its own. */
    public static Activity userPage(Activity shelf, String nick) throws Exception {
        View head = LoginActivityTest.find(shelf.getWindow().getDecorView(), MineHeadView.class, null);
        waitFor(head, nick).performClick();
        Intent window = Shadows.shadowOf(shelf).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ActivityContainer.class, window).setup().get();
        BookLibraryFragmentTest.shownPage(page.getWindow().getDecorView(), "PersonalFragment");
        return page;
    }

    /** A list of the signed-in user holding these books, made through the app's own book list manager; returns its id. */
    public static String createList(String name, String... bookIds) throws Exception {
        AtomicReference<Object> created = new AtomicReference<>();
        BookListManager.getInstance().createBookList(1, name, "", bookIds, new BookListManager.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(ValueResult<Integer> result) {
                created.set(result.mValue);
            }

            @Override
            public void onCreateError(int code, String msg) {
                created.set(msg);
            }
        });
        StartApp.waitUntil(() -> created.get() != null);
        assertTrue(String.valueOf(created.get()), created.get() instanceof Integer);
        return String.valueOf(created.get());
    }

    /** Sends the command of the shown page's button with this label through the page's bridge, as its script would. */
    public static void command(Activity activity, String label, String naming) throws Exception {
        View root = activity.getWindow().getDecorView();
        StorePage page = StorePage.shownIn(root);
        for (CustomWebView web : StorePage.views(root, CustomWebView.class, new ArrayList<CustomWebView>())) {
            if (web.isShown() && page.url.equals(Shadows.shadowOf(web).getLastLoadedUrl())) {
                ((JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                        .do_command(page.command(label, naming));
            }
        }
    }

    /** Waits for the screen that the last action started, which must be of this type, and opens it. */
    public static Activity next(Activity from, Class<? extends Activity> type) throws Exception {
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return LoginActivityTest.next(from, type);
    }

    /** The shown view with this text (or hint) under root, waited for. */
    public static TextView waitFor(View root, String text) throws Exception {
        StartApp.waitUntil(() -> LoginActivityTest.find(root, TextView.class, text) != null);
        TextView view = LoginActivityTest.find(root, TextView.class, text);
        assertTrue("a view shows " + text, view != null);
        return view;
    }

    /** Taps the shown view with this text in the activity's window: the touch goes to it, or to the first clickable view around it. */
    public static void tap(Activity activity, String text) throws Exception {
        View view = waitFor(activity.getWindow().getDecorView(), text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The row of a shown list that holds a view with this text, waited for. */
    public static View row(View root, String text) throws Exception {
        AtomicReference<View> found = new AtomicReference<>();
        StartApp.waitUntil(() -> {
            for (AdapterView<?> list : StorePage.views(root, AdapterView.class, new ArrayList<AdapterView>())) {
                for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                    if (LoginActivityTest.find(list.getChildAt(i), TextView.class, text) != null) {
                        found.set(list.getChildAt(i));
                        return true;
                    }
                }
            }
            return false;
        });
        assertTrue("a row shows " + text, found.get() != null);
        return found.get();
    }

    /** Taps the row of a shown list that holds this text, as its list hands the tap on. */
    public static void tapRow(View root, String text) throws Exception {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
