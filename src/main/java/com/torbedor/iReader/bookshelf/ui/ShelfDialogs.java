package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 书架上的提示框
 */
public class ShelfDialogs {

    /**
     * Asks whether to delete the selected books. A button press reports whether "delete the book
     * files too" is checked, as a Boolean.
     */
    public static void alertShelfDeleteBook(Activity activity, IDefaultFooterListener listener) {
        CheckBoxContent content = new CheckBoxContent(activity, APP.getString(R.string.bookshelf_dialog_delete_book),
                APP.getString(R.string.bookshelf_dialog_delete_book_file));
        content.show(activity, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel),
                APP.getString(R.string.btn_ok), listener);
    }

    /**
     * Asks to import local books, with a check box for putting them into a shelf folder named
     * after their directory. A button press reports that check box as a Boolean.
     */
    public static void alertDeleteBook(Activity activity, String title, String message, IDefaultFooterListener listener) {
        CheckBoxContent content = new CheckBoxContent(activity, message,
                APP.getString(R.string.local_book_import_to_folder));
        content.show(activity, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), listener);
    }

    /** The note book was written by a newer version of the app and can't be opened here. */
    public static void onOpenNotebookVersionError(ActivityBase activity, String bookPath, String bookId, String bookName) {
        APP.showDialog_OK(bookName, APP.getString(R.string.notebook_version_error), null, bookPath);
    }

    /** A message with a check box under it, in an alert dialog. */
    static class CheckBoxContent extends LinearLayout {

        private final CheckBox checkBox;

        CheckBoxContent(Context context, String message, String checkText) {
            super(context);
            setOrientation(VERTICAL);
            int padding = Util.dipToPixel2(context, 20);
            setPadding(padding, padding, padding, 0);
            if (message != null) {
                TextView text = new TextView(context);
                text.setText(message);
                addView(text);
            }
            checkBox = new CheckBox(context);
            checkBox.setText(checkText);
            addView(checkBox);
        }

        void show(Activity activity, String title, String leftButton, String rightButton,
                  final IDefaultFooterListener listener) {
            AlertDialogController controller = new AlertDialogController();
            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventId, Object param) {
                    if (listener != null) {
                        listener.onEvent(eventId, eventId == EVENT_CANCEL ? null : checkBox.isChecked());
                    }
                }
            });
            controller.showDialog(activity, this, title, leftButton, rightButton, true);
        }
    }
}
