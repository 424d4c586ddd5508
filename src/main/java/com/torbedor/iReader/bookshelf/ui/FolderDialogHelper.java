/*
 * Shows a dialog with a single-line folder-name field and cancel and OK buttons. Each button event
 * is passed to the listener, with the trimmed name on OK.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.widget.EditText;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 新建文件夹：输入文件夹名的对话框，确定时把名字（String）交给 listener
 */
public class FolderDialogHelper {

    public static void alertCreatFoler(Activity activity, String title, final IDefaultFooterListener listener) {
        final EditText nameEdit = new EditText(activity);
        nameEdit.setSingleLine();
        nameEdit.setHint(R.string.bookshelf_folder_name_hint);
        // 20dp padding on every side, converted to pixels for this screen.
        int padding = Util.dipToPixel2(activity, 20);
        nameEdit.setPadding(padding, padding, padding, padding);
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventId, Object param) {
                // Trimming makes a name of only spaces count as empty; for example, "  A " arrives
                // as "A".
                String name = nameEdit.getText().toString().trim();
                // An empty name creates nothing.
                if (listener != null && (eventId != EVENT_OK || name.length() > 0)) {
                    // OK with an empty name never reaches the listener. Events other than OK pass
                    // null.
                    listener.onEvent(eventId, eventId == EVENT_OK ? name : null);
                }
            }
        });
        controller.showDialog(activity, nameEdit, title, APP.getString(R.string.btn_cancel),
                APP.getString(R.string.btn_ok), true);
    }
}
