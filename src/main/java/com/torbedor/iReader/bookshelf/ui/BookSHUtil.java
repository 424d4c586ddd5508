package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 书架工具：排序方式、视图移除、推荐书标记
 */
public class BookSHUtil {

    /** SPHelperTemp key of the platform book-update check result. */
    public static final String UPDATE_RESULT_STR_WITH_PALTFORM = "update_result_str_with_platform";

    /**
     * The shelf is in time order (most recently read first) when the stored sort mode is
     * BookShelfConstants.SORT_BY_TIME, the default.
     */
    public static boolean isTimeSort() {
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode == BookShelfConstants.SORT_BY_TIME;
    }

    /** Takes the view out of its parent, if it has one. */
    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * A store book that came to the shelf as a recommendation has its recommend key in
     * BookSpHelper (written by FileDownloadManager); such books carry the recommend mark.
     */
    public static void setShelfRecommend(BookHolder holder) {
        if (holder == null) {
            return;
        }
        String key = FileDownloadManager.getRecommendSpKey(holder.mBookType, holder.mBookId);
        holder.mIsShelfRecommend = holder.mBookId != 0 && APP.getAppContext()
                .getSharedPreferences(BookSpHelper.SHAREPREFERENCES_NAME, APP.getPreferenceMode()).contains(key);
    }
}
