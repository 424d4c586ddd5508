/*
 * Shared helpers for the book-list screens: server result codes, building the share-payload JSON,
 * shortening a timestamp to a date, opening book detail pages, a no-network check with a toast,
 * comparing user ids, and joining supplementary book names into one line of text. All helpers are
 * static and keep no state. The six detail openers choose a route by the current activity: an
 * ActivityBase goes through UrlRouter, and anything else goes through OnlineUrlLauncher.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.net.HttpConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListHelper {
    /**
     * 操作成功
     */
    public static final int E_BKL_ACTION_DONE = 31201;

    /**
     * 书单已经存在
     */
    public static final int E_BKL_EXIST = 31200;

    /**
     * 书单不属于当前用户
     */
    public static final int E_BKL_NOT_BELONG = 31202;

    /**
     * 用户不存在
     */
    public static final int E_USER_NOT_FOUND = 31203;

    /**
     * 用户被屏蔽
     */
    public static final int E_USER_SHIELDED = 31204;

    /**
     * 图书已经存在
     */
    public static final int E_BOOK_EXIST = 31206;

    /**
     * 图书不存在
     */
    public static final int E_BOOK_NOT_EXIST = 31207;

    /**
     * 书单名称描述：内容及屏蔽词
     *  不规范内容
     */
    public static final int E_CONTENT_INVALID = 31205;

    /**
     * 不合法的书单名称
     * 书单名称规则验证不通过
     */
    public static final int E_BKL_NAME_FAIL = 31213;
    
    /**
     * 不合法的书单描述  
     * 书单描述规则验证不通过
     */
    public static final int E_BKL_DESC_FAIL = 31214;

    /**
     * 不合法的书单名称描述
     */
    public static final int E_BKL_NAME_DESC_FAIL = 31215;

    /**
     * 不合法的图书介绍
     */
    public static final int E_BKL_BOOK_DESC_FAIL = 31216;
    
    /**
     * 书单内容和屏蔽词
     */
    public static final int E_BKL_CONTENT_RULE_FAIL = 31217;
    
    /**
     * 错误码，注意错误码占用了
     */
    public static final int E_BKL_BOOK_DESC_FAIL_OTHER1 = 31218;
    /**
     * Together with OTHER1 these occupy 31218 to 31220, so new codes must not reuse those values.
     */
    public static final int E_BKL_BOOK_DESC_FAIL_OTHER2 = 31219;
    public static final int E_BKL_BOOK_DESC_FAIL_OTHER3 = 31220;
    
    public BookListHelper() {
    }
    
    /**
     * 分享活动
     * 
     * @param title
     * @param summary
     * @param url
     * @param picUrl
     * @return
     */
    public static JSONObject createShareJson(String title, String summary, String url, String picUrl) {
        // Defaults the share type to "activity" and the position to "bookshop".
        return createShareJson(title, summary, url, picUrl, "activity", "bookshop");
    }

    public static JSONObject createShareJson(String title, String summary, String url, String picUrl, String type, String pos) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            // Resulting shape: {"title", "summary", "url", "picUrl", "shareType":"none",
            // "Speaker":"", "isEdit":false, "attract":{"type", "pos",
            // "attr":{"sub_type":"booklist"}}}.
            JSONObject attract = new JSONObject();

            JSONObject attr = new JSONObject();
            attract.put("type", type);
            attract.put("pos", pos);
            attract.put("attr", attr);
            // attr is already stored in attract when sub_type is put; the JSONObject holds the
            // reference, so the entry still appears in the output.
            attr.put("sub_type", "booklist");
            
            data.put("title", title);
            data.put("summary", summary);
            data.put("url", url);
            data.put("picUrl", picUrl);
            data.put("shareType", "none");
            data.put("Speaker", "");
            data.put("isEdit", false);
            data.put("attract", attract);

        } catch (JSONException e) {
            // On a JSONException the method still returns the object with whatever was put before
            // the failure; it is never null, because data is created before any put.
            e.printStackTrace();
        }
        return data;

    }

    /**
     * 
     * @param dateStr :yyyy-MM-dd hh:mm:ss
     * @return
     * 转化为年月日形式
     */
    public static String getYearMonthDay(String dateStr) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Parses the full timestamp, then formats only the date part; if parsing fails the
            // input string is returned unchanged, so callers get either the short date or the
            // original text.
            Date date = simpleDateFormat.parse(dateStr);
            dateStr = simpleDateFormat1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }
    
    /**
     * 跳转图书详情页
     * @param bookId
     */
    public static void goToBookDetailWeb1(String bookId) {
        // The id is concatenated unchanged; unlike the ISBN openers, no appendURLParam step is
        // applied.
        String url = URL.URL_BOOK_ONLINE_DETAIL1 + bookId;
        // Inside an ActivityBase the URL is routed in place via UrlRouter; with no current
        // activity, or one of another kind, it falls back to OnlineUrlLauncher with an empty
        // second argument.
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.startActivityOrFragment((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineUrlLauncher.startURL(url, "");
        }
    }
    
    /**
     * 跳转图书详情页
     * @param bookId
     */
    public static void goToBookDetailWeb2(String bookId) {
        // Same routing as goToBookDetailWeb1; only the base URL differs.
        String url = URL.URL_BOOK_ONLINE_DETAIL2 + bookId;
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.startActivityOrFragment((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineUrlLauncher.startURL(url, "");
        }
    }
    
    /**
     * 跳转图书详情页
     * @param bookId
     */
    public static void goToBookDetailWeb0(String bookId) {
        String url = URL.URL_BOOK_ONLINE_DETAIL0 + bookId;
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.startActivityOrFragment((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineUrlLauncher.startURL(url, "");
        }
    }
    
    //ISBN图书详情
    public static void goToISBNBookDetailWeb0(String bookId){
    	String url =  URL.URL_BOOKLIST_ISBN_BOOK0 + bookId;
    	// ISBN detail URLs get their parameters from URL.appendURLParam before routing, a step the
    	// plain detail openers skip.
    	url = URL.appendURLParam(url);
    	if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
    		UrlRouter.startActivityOrFragment((ActivityBase) APP.getCurrActivity(), url, null);
    	} else {
    		OnlineUrlLauncher.startURL(url, "");
    	}
    }
    
    public static void goToISBNBookDetailWeb1(String bookId){
    	String url =  URL.URL_BOOKLIST_ISBN_BOOK1 + bookId;
    	url = URL.appendURLParam(url);
    	if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
    		UrlRouter.startActivityOrFragment((ActivityBase) APP.getCurrActivity(), url, null);
    	} else {
    		OnlineUrlLauncher.startURL(url, "");
    	}
    }
    
    public static void goToISBNBookDetailWeb2(String bookId){
    	String url =  URL.URL_BOOKLIST_ISBN_BOOK2 + bookId;
    	url = URL.appendURLParam(url);
    	if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
    		UrlRouter.startActivityOrFragment((ActivityBase) APP.getCurrActivity(), url, null);
    	} else {
    		OnlineUrlLauncher.startURL(url, "");
    	}
    }

    /**
     * 检查无网
     * @return
     */
    public static boolean checkNetWork() {
        // The result is true when the network type is invalid, meaning offline, and the error
        // toast has then already been shown; false means a connection type was detected and
        // nothing is displayed.
        if (DeviceInfor.getNetType(APP.getAppContext()) == HttpConstants.NET_TYPE_INVALID) {
            APP.showToast(R.string.tip_net_error);
            return true;
        }
        return false;
    }
    
    /*
     * 比较合法用户是不是当前用户
     */
    public static boolean isAccountEqual(String commentUserId, String myAccount) {
        // A null or empty commentUserId never matches; a null myAccount also gives false, because
        // equals(null) is false.
        if (TextUtils.isEmpty(commentUserId)) {
            return false;
        }
        if (commentUserId.equals(myAccount)) {
            return true;
        }
        return false;
    }

    /**
     * 格式：换行后 book1 book2 book3
     */
    public static String getReplenishBooks(ArrayList<BeanReplenishBook> replenishBooks) {
        // Names "A" and "B" give "\nA B ", with a leading newline and a trailing space; a null or
        // empty list gives "".
        if (replenishBooks == null || replenishBooks.size() <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (BeanReplenishBook book : replenishBooks) {
            builder.append(book.mBookName + " ");
        }
        return "\n" + builder.toString();
    }
}
