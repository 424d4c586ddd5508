/*
 * Static flags that other code sets while it shows overlays on the bookshelf, with one check that
 * combines them.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.globalDialog.GlobalDialog;
import com.torbedor.iReader.reject.VersionCode;
import app.popup.PopupQueue;

@VersionCode(750)
public class GlobalFieldRely {
    /**
     * 是否正在展示全局dialog
     */
    @VersionCode(750)
    public static boolean isShowingGlobalDialog = false;
    
    /**
     * 是否展示书架同步提示
     */
    @VersionCode(760)
    public static boolean isShowShelfSync = false;
    
    /**
     * 是否展示书架文件夹指引
     */
    @VersionCode(710000)
    public static boolean isShowingFolderGuide = false;

    public GlobalFieldRely() {
    }
    
    /**
     * 是否有全局dialog显示
     */
    @VersionCode(760)
    public static  boolean isShowingDialogOnBookshelf(){
       // True if any of the three local flags, the popup queue's window state or GlobalDialog's
       // flag is set. It is false only when all five say nothing is showing.
       return  isShowingGlobalDialog || PopupQueue.getInstance().isShowWindow() || GlobalDialog.isShowingDialog || isShowShelfSync || isShowingFolderGuide ;
    }
}
