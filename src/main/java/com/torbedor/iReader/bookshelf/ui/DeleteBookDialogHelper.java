/*
 * Shows a confirm dialog titled with ask_tital, holding the message, a check box labelled
 * checkText and the two given buttons. Through ShelfDialogs.CheckBoxContent, the listener gets the
 * check box state as a Boolean, or null on cancel.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 书籍文件已不在时的删除提示：message 下有一个勾选项，按钮把勾选状态（Boolean）交给 listener
 */
public class DeleteBookDialogHelper {

    public static void alertDeleteBook(Activity activity, String message, String checkText, String leftButton,
                                       String rightButton, IDefaultFooterListener listener) {
        new ShelfDialogs.CheckBoxContent(activity, message, checkText)
                .show(activity, APP.getString(R.string.ask_tital), leftButton, rightButton, listener);
    }
}
