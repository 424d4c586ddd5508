/*
 * Shows a fetched gift image in a centered dialog that stays open on outside taps, and records
 * per-user state in SPHelper. The close button dismisses the dialog and sets the SP_KEY_CLOSE flag
 * for the current user name, which GiftParser.canShow later reads to hide the gift. A successful
 * show stores the current time under SP_KEY_REQUEST_TIME for that user. The action button runs
 * whatever listener the caller passes in, which GiftPopup uses to open the gift.
 */
package gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class GiftDialog extends Dialog {

    private Activity activity;
    private View contentView;
    private TextView actionButton;
    private ImageView imageView;
    private ImageView closeButton;
    private View.OnClickListener actionListener;
    private UserGift gift;
    private Bitmap bitmap;

    public GiftDialog(Activity context, UserGift gift, Bitmap bitmap, View.OnClickListener onReceiveListener) {
        // The dialog theme comes from the superclass constructor, so the window exists before
        // initViews reads its attributes.
        super(context, R.style.book_list__dialog_default);
        this.activity = context;
        this.gift = gift;
        this.bitmap = bitmap;
        actionListener = onReceiveListener;
        initViews();
        bindListeners();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.dialogWindowAnim;
        layoutParams.gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawableResource(R.color.transparent);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's own root params are dropped; the explicit
        // MATCH_PARENT width and WRAP_CONTENT height in setContentView stand in for them.
        contentView = layoutInflater.inflate(R.layout.dialog_user_gift, null);
        imageView = (ImageView) contentView.findViewById(R.id.user_gift_img);
        actionButton = (TextView) contentView.findViewById(R.id.user_gift_btn);
        closeButton = (ImageView) contentView.findViewById(R.id.user_gift_close);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run after the lookups above, since loadImage writes into imageView.
        loadImage();
    }

    private void loadImage() {
        // In night mode the bitmap is wrapped in a drawable so the night colour filter can tint it
        // without changing the shared bitmap itself.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            BitmapDrawable nightGift = new BitmapDrawable(bitmap);
            nightGift.setColorFilter(Util.getNightModeColorFilter());
            imageView.setImageDrawable(nightGift);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed first, then the close flag is stored as true for this user;
                // GiftParser.canShow returns false for them until GiftFetcher clears the flag on a
                // later isPop response.
                dismiss();
                String username = Account.getInstance().getUserName();
                SPHelper.getInstance().setBoolean(UserGift.SP_KEY_CLOSE + username, true);
                BEvent.event("close_pop_gift");
            }
        });
        // A null listener leaves the action button with no click handler.
        actionButton.setOnClickListener(actionListener);
    }

    @Override
    public void show() {
        // Any Throwable from showing is caught and ignored, and the request time and event are
        // recorded only when super.show returns normally.
        try {
            super.show();
            String username = Account.getInstance().getUserName();
            SPHelper.getInstance().setLong(UserGift.SP_KEY_REQUEST_TIME + username, System.currentTimeMillis());
            BEvent.event("auto_pop_gift");
        } catch (Throwable e) {
        }
    }

    @Override
    public void dismiss() {
        // Any Throwable from the window dismiss is caught and ignored, which lets the close
        // handler go on to store its flag.
        try {
            super.dismiss();
        } catch (Throwable e) {
        }
    }
}
