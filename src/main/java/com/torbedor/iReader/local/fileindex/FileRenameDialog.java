/*
 * Shows an edit dialog prefilled with the current name and, on confirm, renames the book file
 * within the same directory and reports the new path. The constructor stores its inputs and shows
 * the dialog at once, so a caller only needs to construct it. The context must be both an
 * ActivityBase and an Activity.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;

import app.book.BookFileManager;

/**
 * File Rename 对话框
 *
 */
public class FileRenameDialog {
    private Context mContext;

    private String mFileDir; //父目录
    private String mFilePath;
    private String mShowName; //显示名称
    private RenameResultCallback mCallback;

    /**
     * 1.input mContext: 上下文
     * 2.input mFileDir: 父目录
     * 3.input mShowName: 当前文件名称
     * 4.input mFilePath: 文件路径
     */
    public FileRenameDialog(Context context, String filePath, String fileDir, String showName, RenameResultCallback callback) {
        mContext = context;
        mFilePath = filePath;
        mFileDir = fileDir;
        mShowName = showName;
        mCallback = callback;
        showRenameDialog();
    }

    private void showRenameDialog() {
        // Any null input returns silently, and no dialog is shown.
        if (mFilePath == null || mFileDir == null || mShowName == null) {
            return;
        }

        AlertDialogController dialogControl = ((ActivityBase) mContext).getAlertDialogController();
        final EditText editText = EditDialogHelper.getView((Activity) mContext, 50);

        IDefaultFooterListener newListener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int iEvent, Object event) {
                // The keyboard is hidden for every event, before cancel or confirm is handled.
                UiUtil.hideVirtualKeyboard(mContext, editText);
                if (iEvent == 1) { // 取消
                    return;
                }
                if (iEvent == 11) { // 确定
                    String newName = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(newName)) {
                        APP.showToast(APP.getString(R.string.tip_input_null));
                    } else if (!mShowName.equals(newName)) {
                        BookFileManager fileUtils = new BookFileManager();
                        String oldFileName = FILE.getName(mFilePath);
                        // mFileDir is joined directly, so it must end with a separator. For
                        // example, dir "/sdcard/books/", name "abc" and old file "x.txt" give
                        // "/sdcard/books/abc.txt".
                        String newFileName = mFileDir + newName + "." + FILE.getExt(oldFileName);
                        // An existing target is refused with the failure toast rather than
                        // overwritten.
                        if (!FILE.isExist(newFileName)) {
                            boolean isSuccess = fileUtils.tryReNameBook(mFilePath, newFileName);
                            if (isSuccess) {
                                if (mCallback != null) {
                                    // The callback fires only after tryReNameBook reports success.
                                    mCallback.updateItem(newFileName);
                                }
                            } else {
                                APP.showToast(R.string.tip_local_file_rename_fail);
                            }

                        } else {
                            // 已经存在同名文件
                            APP.showToast(APP.getString(R.string.tip_local_file_rename_fail));
                        }
                    }
                }
            }
        };
        editText.setText(mShowName);
        dialogControl.setListenerResult(newListener);
        dialogControl.showDialog(mContext, editText, APP.getString(R.string.rename));

        // Posted so the cursor and keyboard are set after the dialog shows. The cursor goes at the
        // end of the name, or at R.integer.edit_Length when the name is longer than that.
        APP.getCurrHandler().post(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(mShowName)) {
                    editText.setSelection(mShowName.length() <= APP.getResources().getInteger(R.integer.edit_Length) ? mShowName.length() : APP.getResources().getInteger(R.integer.edit_Length));
                } else {
                    editText.setSelection(0);
                }
                UiUtil.requestVirtualKeyboard(mContext, editText);
            }
        });
    }

    // 重命名回调
    public interface RenameResultCallback {
        public void updateItem(String dstPath);
    }
}
