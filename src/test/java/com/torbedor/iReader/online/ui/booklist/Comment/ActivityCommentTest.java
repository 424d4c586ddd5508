/*
 * Drives a list's comments and a comment's reply thread from start to end, with users signed in by
 * phone code. Comments and replies are seeded through BookListDetailRequest, and post is used when
 * the new id is needed. The screens are then reached by openComments, which walks from the shelf
 * through the user's page, My book lists, the list's detail and its comment count. newInstall runs
 * before each test and clears the account and settings singletons, so one test's sign-in does not
 * carry into the next. The tests cover where replies go, deleting replies and comments, paging,
 * likes, and a second user's comments.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import static com.torbedor.iReader.online.ui.booklist.BookListScreens.next;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.row;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tap;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tapRow;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountPWDChangerTest;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListScreens;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.torbedor.iReader.online.ui.booklist.detail.ViewLoadMore;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen keeps more rows laid out at once. This matters because row() only finds rows
 * that are current children of a shown AdapterView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp")
public class ActivityCommentTest {

    /** Each test is a new install: the account and the settings that another test of the class left in memory go. */
    @Before
    public void newInstall() throws Exception {
        for (Class<?> kept : new Class<?>[] {Account.class, SPHelper.class}) {
            // Each class's static field named instance is set to null, which drops the object it
            // holds. getDeclaredField throws if either class has no field of exactly that name.
            Field instance = kept.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * In a comment's thread, after answering a reply (a tap on its avatar), the next reply goes to the comment
     * again: opened anew, the thread shows it as a reply of its own, not under the answered one.
     */
    @Test
    public void aReplyAfterAnsweringAReplyGoesToTheComment() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001808");
        String snow = BookListScreens.createList("Snow books", "30005");
        AtomicBoolean sent = new AtomicBoolean();
        // The comment is seeded through the request. Its callback sets the flag only on event 5,
        // and the wait holds until then, so the count reads 评论 1 when the list opens.
        new BookListDetailRequest().requestSubmitComment(snow, "Cold and clear", null, null, (event, data) -> sent.set(event == 5));
        StartApp.waitUntil(sent::get);
        Activity comments = openComments(shelf, "书友1808", "Snow books", "评论 1");
        tap(comments, "Cold and clear");
        Activity thread = next(comments, ActivityCommentDetail.class);
        View replies = thread.getWindow().getDecorView();
        waitFor(replies, "Cold and clear");
        // The input box is found by its hint, the booklist_detail_input_comment string. The same
        // field is reused for every answer below.
        EditText input = LoginActivityTest.find(replies, EditText.class, APP.getString(R.string.booklist_detail_input_comment));
        input.setText("First answer");
        // 提交 is the submit button's label. tap idles the looper for 500 ms after the click.
        tap(thread, "提交");
        // Clicking the avatar (comment_iv) of the user's own reply makes the next submit an answer
        // to that reply, so To the first is sent to it.
        row(replies, "书友1808 : First answer").findViewById(R.id.comment_iv).performClick();
        input.setText("To the first");
        tap(thread, "提交");
        waitFor(replies, "书友1808 : To the first");
        // No new target is picked here, so Second answer must go to the comment itself. The
        // reopened thread checks this.
        input.setText("Second answer");
        tap(thread, "提交");
        waitFor(replies, "书友1808 : Second answer");
        // The thread is closed so that the checks below read a freshly opened one, loaded again
        // from the comment.
        thread.finish();

        tap(comments, "Cold and clear");
        View again = next(comments, ActivityCommentDetail.class).getWindow().getDecorView();
        waitFor(again, "书友1808 : To the first");
        // The test takes the view id comment_content_tv as the mark of a reply shown on its own
        // rather than nested under the answered reply.
        assertEquals(R.id.comment_content_tv, waitFor(again, "书友1808 : Second answer").getId());
    }

    /**
     * In a comment's thread the user deletes a reply of theirs above another whose answers show in part; the other
     * stays, and its "load more" brings the rest of its answers.
     */
    @Test
    public void deletingAReplyKeepsTheAnswersOfTheOnesBelow() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001810");
        String dusk = BookListScreens.createList("Dusk books", "30005");
        // The seeded tree has three levels. Dusk talk is the top comment, Mine to delete and Stays
        // are replies to it, and four answers, Under 1 to 4, go to Stays. post returns each new id
        // so later posts can name their parent.
        String talk = post(dusk, "Dusk talk", null);
        post(dusk, "Mine to delete", talk);
        String stays = post(dusk, "Stays", talk);
        for (int i = 1; i <= 4; i++) {
            post(dusk, "Under " + i, stays);
        }
        Activity comments = openComments(shelf, "书友1810", "Dusk books", "评论 1");
        tap(comments, "Dusk talk");
        Activity thread = next(comments, ActivityCommentDetail.class);
        View replies = thread.getWindow().getDecorView();
        // Under 3 is the last of Stays' answers expected at first. Under 4 shows only after load
        // more.
        waitFor(replies, "书友1810 : Under 3");
        // The long press opens a dialog. Its local_item_delete row is tapped through its
        // AdapterView, as a real item click would be.
        waitFor(replies, "书友1810 : Mine to delete").performLongClick();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), APP.getString(R.string.local_item_delete));
        // Waiting for the row to vanish confirms the delete before load more is tapped.
        StartApp.waitUntil(() -> LoginActivityTest.find(replies, TextView.class, "书友1810 : Mine to delete") == null);
        tap(thread, APP.getString(R.string.booklist_detail_load_more));
        // Under 4 is looked for inside Stays' own row. This proves Stays stayed after the delete
        // and that load more still brought its last answer.
        waitFor(row(replies, "书友1810 : Stays"), "书友1810 : Under 4");
    }

    /** From the shelf to the comments of the user's list: their page, My book lists, the list, its comment count. */
    private static Activity openComments(Activity shelf, String user, String list, String count) throws Exception {
        // Each step waits for the activity the previous step started and builds it, so the order
        // is fixed: the user's page, the MyBookList command sent through the page's bridge, My
        // book lists, the list's row, its ActivityOnline detail, then the count label that opens
        // ActivityComment.
        Activity page = BookListScreens.userPage(shelf, user);
        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity mine = next(page, ActivityMyBookList.class);
        row(mine.getWindow().getDecorView(), list).performClick();
        Activity detail = next(mine, ActivityOnline.class);
        // count must match the label exactly, for example 评论 11 after eleven comments, so callers
        // pass the number of comments they seeded.
        tap(detail, count);
        return next(detail, ActivityComment.class);
    }

    /** A comment (or, with a parent, a reply) that the signed-in user sends through the app's request; its id. */
    private static String post(String list, String content, String parent) throws Exception {
        AtomicReference<String> sent = new AtomicReference<>();
        // The callback's data is stored as text whatever the event is, so the wait ends on the
        // first callback.
        new BookListDetailRequest().requestSubmitComment(list, content, null, parent, (event, data) -> sent.set(String.valueOf(data)));
        StartApp.waitUntil(() -> sent.get() != null);
        // The answer is parsed as JSON with the new id at body.id. An answer without body.id
        // throws JSONException and fails the test.
        return new JSONObject(sent.get()).getJSONObject("body").getString("id");
    }

    /**
     * Of eleven comments the list shows ten; after the user deletes one of them, the list stopped at its end finds
     * no more, and the nine left stay shown.
     */
    @Test
    public void theShownCommentsStayWhenTheNextPageIsEmpty() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001809");
        String fog = BookListScreens.createList("Fog books", "30005");
        for (int i = 1; i <= 11; i++) {
            AtomicBoolean sent = new AtomicBoolean();
            // Each send waits for its own event 5 before the next begins, so no two of the eleven
            // sends overlap.
            new BookListDetailRequest().requestSubmitComment(fog, "Fog " + i, null, null, (event, data) -> sent.set(event == 5));
            StartApp.waitUntil(sent::get);
        }
        Activity comments = openComments(shelf, "书友1809", "Fog books", "评论 11");
        View list = comments.getWindow().getDecorView();
        // The long press goes to the row's head area, comment_detail_head_top_ll, not to the row
        // itself.
        row(list, "Fog 11").findViewById(R.id.comment_detail_head_top_ll).performLongClick();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), APP.getString(R.string.local_item_delete));
        StartApp.waitUntil(() -> LoginActivityTest.find(list, TextView.class, "Fog 11") == null);

        ViewLoadMore more = comments.findViewById(R.id.listView_lv);
        // Selecting the last position and idling lays out the end of the list.
        more.setSelection(more.getCount() - 1); // scrolled to the end, where the list stops
        ShadowLooper.idleMainLooper();
        // The idle scroll state is then passed by hand, as it would be at the end of a scroll. The
        // footer count checks that a load started.
        more.onScrollStateChanged(more, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("the loading footer shows", 1, more.getFooterViewsCount());
        // Eleven comments were sent and one was deleted, which leaves ten stored and nine shown,
        // and the next page comes back empty. The footer going away marks the finished load. After
        // it, Fog 2 must still show and the empty-list text comment_default_tv must stay GONE.
        StartApp.waitUntil(() -> more.getFooterViewsCount() == 0); // no more: the footer goes
        waitFor(list, "Fog 2");
        assertEquals(View.GONE, comments.findViewById(R.id.comment_default_tv).getVisibility());
    }

    /**
     * Another user finds the owner's list in the channel, likes it and comments on it (a blank comment can't be
     * sent), likes the comment, writes another and deletes it; the owner opens the comment from the list's
     * comments and replies, and the reply shows under it.
     */
    @Test
    public void anotherUserCommentsAndLikesAndTheOwnerReplies() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001806");
        BookListScreens.createList("Rain books", "30005");
        // The owner makes the list, then logs out and signs in with a second phone. The like and
        // the comments below therefore come from another user, who finds the list through the
        // channel rather than in My book lists.
        AccountPWDChangerTest.logout(shelf);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800001807");

        Activity page = BookListScreens.userPage(shelf, "书友1807");
        // BookListChannel is the command's naming value, and it opens ActivityBookListChannel.
        BookListScreens.command(page, "Book lists", "BookListChannel");
        Activity channel = next(page, ActivityBookListChannel.class);
        tap(channel, "Rain books");
        Activity detail = next(channel, ActivityOnline.class);
        View root = detail.getWindow().getDecorView();
        tap(detail, "赞 0");
        // The like label's count moving from 0 to 1 is the sign the like was stored.
        waitFor(root, "赞 1");
        EditText comment = LoginActivityTest.find(root, EditText.class, APP.getString(R.string.booklist_detail_input_comment));
        comment.setText("   ");
        // A comment of whitespace only leaves submit_bt disabled, so the blank case needs no tap.
        assertFalse("a blank comment can't be sent", detail.findViewById(R.id.submit_bt).isEnabled());
        comment.setText("A fine rainy list");
        tap(detail, "提交");
        // The count label changing to 评论 1 shows the comment was stored.
        waitFor(root, "评论 1");
        StartApp.screenshot(detail, "target/booklist-commented.png");

        tap(detail, "评论 1");
        Activity comments = next(detail, ActivityComment.class);
        View list = comments.getWindow().getDecorView();
        // The click on the row's like count, comment_like_num_tv, must turn that count to 1 and
        // show the like-success toast.
        row(list, "A fine rainy list").findViewById(R.id.comment_like_num_tv).performClick();
        waitFor(row(list, "A fine rainy list"), "1");
        assertEquals(APP.getString(R.string.booklist_detail_do_like_sucess), ShadowToast.getTextOfLatestToast());
        LoginActivityTest.find(list, EditText.class, APP.getString(R.string.booklist_detail_input_comment)).setText("Second thought");
        tap(comments, "提交");
        // Only the user's own second comment is deleted, by the same long press and delete row
        // used elsewhere. The liked comment stays.
        row(list, "Second thought").findViewById(R.id.comment_detail_head_top_ll).performLongClick();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), APP.getString(R.string.local_item_delete));
        StartApp.waitUntil(() -> LoginActivityTest.find(list, TextView.class, "Second thought") == null);
        assertNull(LoginActivityTest.find(list, TextView.class, "Second thought"));
        StartApp.screenshot(comments, "target/booklist-comments.png");

        AccountPWDChangerTest.logout(shelf);
        // The test signs back in as the owner, so the reply below is written by the list's owner.
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800001806");
        page = BookListScreens.userPage(shelf, "书友1806");
        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity mine = next(page, ActivityMyBookList.class);
        row(mine.getWindow().getDecorView(), "Rain books").performClick();
        Activity own = next(mine, ActivityOnline.class);
        tap(own, "评论 1");
        Activity ownComments = next(own, ActivityComment.class);
        tap(ownComments, "A fine rainy list");
        Activity thread = next(ownComments, ActivityCommentDetail.class);
        View replies = thread.getWindow().getDecorView();
        waitFor(replies, "A fine rainy list");
        LoginActivityTest.find(replies, EditText.class, APP.getString(R.string.booklist_detail_input_comment)).setText("Glad you like it");
        tap(thread, "提交");
        // The reply shows as nickname : text. row waits for it and fails if it never appears.
        row(replies, "书友1806 : Glad you like it");
        StartApp.screenshot(thread, "target/booklist-reply.png");
    }
}
