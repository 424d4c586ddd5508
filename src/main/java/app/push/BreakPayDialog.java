package app.push;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * The notice of a lapsed payment that a push can carry. Until the user has opened such a notice
 * from the message list, a new one is kept (description, link and title) rather than shown as a
 * notification.
 */
public class BreakPayDialog {

    private static final String KEY_SHOW_NOTIFICATION = "break_pay_show_notification";
    private static final String KEY_DESC = "break_pay_desc";
    private static final String KEY_URL = "break_pay_url";
    private static final String KEY_TITLE = "break_pay_title";

    public static void allowShowNotification() {
        SPHelperTemp.getInstance().setBoolean(KEY_SHOW_NOTIFICATION, true);
    }

    public static boolean isShowNotification() {
        return SPHelperTemp.getInstance().getBoolean(KEY_SHOW_NOTIFICATION, false);
    }

    public static void saveDialogInfo(String desc, String url, String title) {
        SPHelperTemp.getInstance().setString(KEY_DESC, desc);
        SPHelperTemp.getInstance().setString(KEY_URL, url);
        SPHelperTemp.getInstance().setString(KEY_TITLE, title);
    }
}
