package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonDanmuTest {

    /**
     * The bullet comments' button (after a login) opens the editor: an empty comment gets the
     * app's message, a comment is published on the page; turned off, the button counts the page's
     * comments, also when the comic is read again.
     */
    @Test
    public void aBulletCommentIsPublishedOnThePageAndAnEmptyOneRefused() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> controller = app.read();
        ActivityCartoon reader = controller.get();
        CartoonPageView page = ComicReader.shown(reader, 1, 1);
        View danmu = reader.findViewById(R.id.tv_cartoon_bottom_danmu_info);
        // The bullet comments' button asks to log in first, then opens the editor.
        ComicReader.touch(reader, danmu, 0.5f, 0.5f);
        controller.pause();
        LoginActivityTest.loginByCode(reader, LoginActivityTest.next(reader, LoginActivity.class), "13800000020");
        controller.resume();
        // A user's pace: the button takes no tap soon after another.
        Thread.sleep(900);
        ComicReader.touch(reader, danmu, 0.5f, 0.5f);
        ZyEditorView editor = reader.findViewById(R.id.cartoon_page_editor);
        StartApp.waitUntil(editor::isShown);
        ComicReader.tap(editor, APP.getString(R.string.editor_submit));
        assertEquals(APP.getString(R.string.editor_content_empty), ShadowToast.getTextOfLatestToast());
        editor.getViewEditText().setText("What a kite!");
        ComicReader.tap(editor, APP.getString(R.string.editor_submit));
        StartApp.waitUntil(() -> APP.getString(R.string.publish_danmu_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(APP.getString(R.string.publish_danmu_success), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        StartApp.screenshot(reader, "target/comic-danmu.png");
        // The bullet comment now moves on every frame, each of which Robolectric's native graphics draw slowly: the
        // frames stop while this reader stays open.
        ShadowChoreographer.setPaused(true);

        // Bullet comments turned off from the read menu: the button counts the page's.
        ComicReader.touch(reader, page, 0.5f, 0.5f);
        for (TextView item : StorePage.views(reader.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (item.isShown() && item != danmu && "弹幕".equals(String.valueOf(item.getText()))) {
                item.performClick();
            }
        }
        StartApp.waitUntil(() -> "弹幕 1".equals(String.valueOf(((TextView) danmu).getText())));
        assertEquals("弹幕 1", String.valueOf(((TextView) danmu).getText()));

        // Read again: the page's count comes from the comments that the server keeps.
        app.leave(controller);
        ShadowChoreographer.setPaused(false);
        ActivityCartoon again = app.read().get();
        ComicReader.shown(again, 1, 1);
        TextView button = again.findViewById(R.id.tv_cartoon_bottom_danmu_info);
        StartApp.waitUntil(() -> "弹幕 1".equals(String.valueOf(button.getText())));
        assertEquals("弹幕 1", String.valueOf(button.getText()));
    }
}
