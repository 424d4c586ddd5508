/*
 * Bookshelf popup window that shows a fetched gift through GiftDialog. A caller supplies the data
 * with setData, and postShow then hands off to the FragmentWindow base only when the gift passes
 * hasValidGift. show lazily creates one dialog and reuses it until dismiss clears the dialog, gift
 * and bitmap. Tapping the action button opens the gift's jump URL right away for a logged-in user
 * with a token; otherwise it starts the login flow and passes openGift as its callback. Each
 * dismissal of the dialog reaches the base class through onDismiss.
 */
package gift;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import app.popup.FragmentWindow;

public class GiftPopup extends FragmentWindow<BookShelfFragment> implements DialogInterface.OnDismissListener {

    private UserGift userGift;
    private Bitmap bitmap;
    private GiftDialog dialog;
    /**
     * Set to true when a click starts the login flow; callers read it through isGiftReceiving.
     */
    private boolean receiving = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both an account and a token are required to skip login.
            if (Account.getInstance().hasAccount() && Account.getInstance().hasToken()) {
                openGift();
            } else {
                BaseFragment fragment = getFragment();
                // With no attached fragment there is no activity to host login, so the click does
                // nothing.
                if (fragment != null) {
                    receiving = true;
                    Activity activity = fragment.getActivity();
                    AccountLoginHelper.login(activity, new Runnable() {
                        @Override
                        public void run() {
                            openGift();
                        }
                    });
                }
            }
        }
    };

    public GiftPopup(BookShelfFragment fragment) {
        super(fragment);
    }

    public void setData(UserGift gift, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.userGift = gift;
    }

    @Override
    public boolean canShow() {
        // True only when data is set and no dialog is currently visible.
        return userGift != null && (dialog == null || !dialog.isShowing());
    }

    @Override
    public void show() {
        BaseFragment fragment = getFragment();
        if (fragment != null) {
            if (dialog == null) {
                Activity activity = fragment.getActivity();
                dialog = new GiftDialog(activity, userGift, bitmap, clickListener);
                // Registering this popup means every dismissal, by the close button, back key or
                // code, reaches onDismiss.
                dialog.setOnDismissListener(this);
            }
            if (dialog != null) {
                dialog.show();
            }
        }

    }

    @Override
    public void dismiss() {
        // The dialog is dismissed only if it is visible, but all state is cleared in either case,
        // so canShow stays false until setData is called again.
        if (isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        userGift = null;
        bitmap = null;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * 未显示且礼物可显示时调用父类的 postShow
     */
    @Override
    public void postShow() {
        // Beyond the visibility check, hasValidGift needs a non-empty image URL, no close flag for
        // the user and the image file on disk.
        if (!isShowing() && userGift != null && hasValidGift(userGift)) {
            super.postShow();
        }
    }

    @Override
    public void postDismiss() {
        super.postDismiss();
    }

    private static boolean hasValidGift(UserGift gift) {
        boolean result = false;
        if (gift != null && !TextUtils.isEmpty(gift.imgUrl)) {
            String username = Account.getInstance().getUserName();
            result = GiftParser.canShow(gift, username);
        }
        return result;
    }

    public void fetch(UserGiftListener listener) {
        GiftFetcher.fetch(listener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls the base postDismiss directly rather than this class's override.
        super.postDismiss();
    }

    public boolean canJump() {
        return userGift != null && !TextUtils.isEmpty(userGift.goUrl);
    }

    public String getJumpUrl() {
        // Requires userGift to be non-null; canJump checks this and a non-empty goUrl.
        return userGift.getJumpUrl();
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void openGift() {
        if (userGift != null && !StringUtil.isEmptyNull(userGift.goUrl)) {
            // The launch runs 500 ms later, and userGift is checked again inside because dismiss
            // may clear it during the delay.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (userGift != null) {
                        OnlineUrlLauncher.startURL(URL.appendURLParam(userGift.getJumpUrl()));
                        BEvent.event("get_gift");
                        // After the jump URL is launched, the popup is handed back to the base
                        // class for dismissal.
                        postDismiss();
                    }
                }
            }, 500);
        }
    }

    public boolean isGiftReceiving() {
        return receiving;
    }
}
