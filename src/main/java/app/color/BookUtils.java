/*
 * Maps numeric book type codes to short format labels, reads the current reading config to report
 * vertical text layout and screen direction, and classifies book IDs as local or cloud.
 */
package app.color;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class BookUtils {
    /**
     * Several codes share one label: 14–16 give "word", 17–18 "excel", 20–21 "ppt", and both 9 and
     * 10 give "ebk3". Any code not listed, such as 3, falls to "other", so the result is never
     * empty.
     */
    public static String getBookTypeString(int bookType) {
        String str = "";
        switch (bookType) {
            case 2:
                str = "umd";
                break;
            case 5:
                str = "epub";
                break;
            case 24:
                str = "zyepub";
                break;
            case 14:
            case 15:
            case 16:
                str = "word";
                break;
            case 17:
            case 18:
                str = "excel";
                break;
            case 20:
            case 21:
                str = "ppt";
                break;
            case 25:
                str = "mobi";
                break;
            case 9:
                str = "ebk3";
                break;
            case 10:
                str = "ebk3";
                break;
            case 1:
                str = "txt";
                break;
            case 8:
                str = "ebk2";
                break;
            default: // 遇到未定义的类型显示为其他
                str = "other";
        }
        return str;
    }

    /***
     * 是否为竖排
     */
    public static boolean isVerticalComposing() {
        return ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    /**
     * 是否为竖屏
     *
     * @return true 竖屏 false 横屏
     */
    public static boolean isScreenPotrait() {
        // Only a direction value of exactly 1 counts as portrait. Any other value, not just one
        // landscape code, returns false.
        return ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
    }

    /**
     * 是否为本地书籍
     *
     * @return id为空，或者等于0为本地书籍；其他为云书籍
     */
    public static boolean isLocalBook(String bookID) {
        // Null, "" and "0" count as local. A padded ID such as " 0" or "00" is treated as a cloud
        // book.
        if (TextUtils.isEmpty(bookID) || bookID.equals("0")) {
            return true;
        }
        return false;
    }
}
