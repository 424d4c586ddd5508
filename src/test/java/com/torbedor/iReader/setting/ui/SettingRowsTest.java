/*
 * Drives the settings screen through SettingRun as a user would, then reloads ConfigMgr and checks
 * the stored read config and the auto-buy state. The test taps the traditional row and picks
 * entries from three choice dialogs through choose. It saves a screenshot, then opens the auto-buy
 * page and clicks its switch. choose finds a row among the children of the scroll view's first
 * child by its title, clicks it, then clicks one position in the list of the dialog shown last.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingRowsTest {

    /**
     * Traditional characters, the rest reminder, the light-up time and the progress style, set on
     * the settings screen, are kept when the settings are read anew; a book switched off on the
     * auto-buy page is no longer bought automatically.
     */
    @Test
    public void rowsKeepWhatIsChosen() throws Exception {
        BookItem book = new BookItem("/sdcard/book.txt");
        book.mBookID = 4711;
        book.mName = "Auto";
        book.mAutoOrder = 1;
        // The book is stored with auto order on before the settings open, so the auto-buy page has
        // a switch for it.
        DBAdapter.getInstance().insertBook(book);

        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.setting_traditional);
        choose(settings, R.string.setting_rest_mind, 2);
        choose(settings, R.string.setting_light_up, 3);
        choose(settings, R.string.setting_progress_style, 1);
        SettingRun.shot(settings, "settings_rows");
        SettingRun.tap(settings, R.string.win_auto_buy);
        Activity autoBuy = SettingRun.next();
        // Clicking the book's switch turns its auto order off, which the last assert reads back
        // through FeeManager.
        SettingRun.find(autoBuy.getWindow().getDecorView(), SwitchCompat.class, null).performClick();

        ConfigMgr.getInstance().load();
        Config_Read read = ConfigMgr.getInstance().getReadConfig();
        assertTrue(read.mLanguage);
        // Position 2 in the rest list and position 3 in the light-up list are both stored as 30.
        assertEquals(30, read.mRestMindTime);
        assertEquals(30, read.mCustomLightUpTime);
        assertEquals(1, read.mCustomReadProgStyle);
        assertFalse(FeeManager.isAutoOrder(4711));
    }

    /** Taps the row with this title and picks the choice at this place in its list. */
    private static void choose(Activity settings, int row, int position) {
        // The rows are the children of the scroll view's only direct child, which is why
        // getChildAt(0) is taken.
        ViewGroup list = (ViewGroup) SettingRun.find(settings.getWindow().getDecorView(), ScrollView.class, null).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Matching by prefix also accepts rows whose text goes on past the title. The loop
            // does not stop, so every matching row is clicked.
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(settings.getString(row))) {
                child.performClick();
            }
        }
        // The row's click opens a dialog, and its ListView holds the choices.
        ListView choices = SettingRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        // getChildAt(position) needs that item to be laid out already. The click goes through the
        // list's item listener just as a tap would.
        choices.performItemClick(choices.getChildAt(position), position, choices.getAdapter().getItemId(position));
        // Running the main looper lets the choice be handled before the next row is touched.
        SettingRun.idle();
    }
}
