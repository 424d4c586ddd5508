package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.FeeEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonBoughtTest {

    /**
     * A priced chapter that the signed-in user bought (the test's own call: no pay channel pays),
     * chosen in the contents, opens in the reader: its fee answers it bought, then it downloads.
     */
    @Test
    public void aBoughtChapterOpensInTheReader() throws Exception {
        ComicReader app = new ComicReader();
        LoginActivityTest.loginByCode(app.shelf, LoginActivityTest.openLogin(app.shelf, LoginActivityTest.openMineTab(app.shelf)), "13800000032");
        FeeEndpoints.markPaid(Account.getInstance().getUserName(), ComicReader.COMIC, 3);
        ActivityController<ActivityCartoon> reader = app.read();
        ComicReader.choose(reader, ComicReader.shown(reader.get(), 1, 1), "Over the Ridge");
        ComicReader.shown(reader.get(), 3, 1);
        StartApp.screenshot(reader.get(), "target/comic-bought.png");
    }
}
