/*
 * Builds a plain white dialog in code, without layout resources, with an optional title, an
 * optional message and a row of text buttons. The constructors create the root LinearLayout, while
 * setTitle, setMessage and setButtons only store values. Each show() clears the root and rebuilds
 * all child views from those values before sizing and placing the window. Button taps go to one
 * DialogInterface.OnClickListener, with the button's id as the which argument.
 */
package app.ad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ad.DeviceUtils;

/**
 *  自定义对话框  
 */
public class CustomDialog extends Dialog {
    /**
     * Kept from the constructor so that show() can rebuild the views with it.
     */
    protected Context context;
    /**
     * Window gravity; init sets CENTER, and show() uses it both to place the window and to pick
     * its default width.
     */
    protected int gravity;
    protected int windowAnimation;

    protected LinearLayout rootLayout;
    protected LinearLayout titleLayout;
    protected LinearLayout messageLayout;
    protected LinearLayout buttonLayout;
    protected TextView titleView;
    protected TextView messageView;

    /**
     * Set only by setTitle or setMessage with non-empty text; when false, buildViews hides that
     * section.
     */
    protected boolean hasTitle;
    protected boolean hasMessage;

    /**
     * 0 means unset: show() then uses WRAP_CONTENT height, and picks the width from the gravity.
     */
    private int width;
    private int height;

    protected String title;
    protected String message;

    /**
     * Parallel arrays: buttonIds[i] is the id reported when the button named buttonNames[i] is
     * tapped.
     */
    protected int[] buttonIds;
    protected String[] buttonNames;
    private DialogInterface.OnClickListener clickListener;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Only views tagged with an Integer (the button id) are forwarded, and only when a
            // listener is set; the dialog itself is passed as the DialogInterface.
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer && clickListener != null) {
                clickListener.onClick(CustomDialog.this, (Integer) tag);
            }
        }
    };

    public CustomDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * @param themeResId 自定义style
     */
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    /**
     * 初始化
     */
    protected void init(Context context) {
        this.gravity = Gravity.CENTER;
        this.context = context;
        // setCanceledOnTouchOutside is wrapped so that any exception from it does not stop setup.
        try {
            setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
        // The no-title feature must be requested before content is added, so this call comes
        // before addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new LinearLayout(context);
        // The root is fixed at 280dp wide and wraps its height.
        LinearLayout.LayoutParams lpRoot = new LinearLayout.LayoutParams(DeviceUtils.dipToPixel(context, 280), LayoutParams.WRAP_CONTENT);
        addContentView(rootLayout, lpRoot);
    }

    @SuppressLint("RtlHardcoded")
    protected void buildViews(Context context) {
        titleLayout = new LinearLayout(context);
        buttonLayout = new LinearLayout(context);
        messageLayout = new LinearLayout(context);
        titleView = new TextView(context);
        messageView = new TextView(context);
        LinearLayout.LayoutParams lpFW = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpButtom = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpCenter.gravity = Gravity.CENTER;
        lpButtom.gravity = Gravity.CENTER;

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpTitle = lpFW;
        // On KitKat and later each view gets its own copy of lpFW; below that, lpTitle, lpMessage
        // and lpButton all refer to the one lpFW object.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            lpTitle = new LinearLayout.LayoutParams(lpFW);
        }
        lpTitle.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lpTitle.leftMargin = DeviceUtils.dipToPixel(context, 10);
        titleView.setLayoutParams(lpTitle);
        titleView.setPadding(0, DeviceUtils.dipToPixel(context, 8), 0, DeviceUtils.dipToPixel(context, 8));
        titleView.setSingleLine();
        titleView.setTextColor(0xffe8554d);
        titleView.setTextSize(16);
        titleView.setText(TextUtils.isEmpty(title) ? "" : title);

        LinearLayout.LayoutParams lpMessage = lpFW;
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            lpMessage = new LinearLayout.LayoutParams(lpFW);
        }
        lpMessage.gravity = Gravity.CENTER;
        lpMessage.leftMargin = lpMessage.rightMargin = DeviceUtils.dipToPixel(context, 20);
        messageView.setLayoutParams(lpMessage);
        messageView.setPadding(0, DeviceUtils.dipToPixel(context, 10), 0, DeviceUtils.dipToPixel(context, 10));
        messageView.setTextColor(0xff333333);
        messageView.setTextSize(16);
        messageView.setText(TextUtils.isEmpty(message) ? "" : message);

        LinearLayout.LayoutParams lpButton = lpFW;
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            lpButton = new LinearLayout.LayoutParams(lpFW);
        }
        lpButton.gravity = Gravity.CENTER;
        lpButton.weight = 1;
        lpButton.leftMargin = lpButton.rightMargin = DeviceUtils.dipToPixel(context, 10);
        // The loop stops at the shorter array; an empty name skips that button but keeps the
        // pairing, e.g. ids {1, 2} with names {"OK", ""} yields one button "OK" tagged 1.
        if (buttonIds != null && buttonNames != null) {
            for (int i = 0; i < buttonIds.length && i < buttonNames.length; i++) {
                if (!TextUtils.isEmpty(buttonNames[i])) {
                    TextView button = new TextView(context);
                    button.setLayoutParams(lpButton);
                    button.setText(buttonNames[i]);
                    button.setGravity(Gravity.CENTER);
                    button.setPadding(0, DeviceUtils.dipToPixel(context, 10), 0, DeviceUtils.dipToPixel(context, 10));
                    button.setTag(buttonIds[i]);
                    button.setTextColor(0xff333333);
                    if (buttonClickListener != null) {
                        button.setOnClickListener(buttonClickListener);
                    }
                    buttonLayout.addView(button);
                }
            }
        }
        // Sections are added in a fixed order: title, message, then buttons; every button shares
        // lpButton with weight 1.
        titleLayout.addView(titleView);
        messageLayout.addView(messageView);
        rootLayout.addView(titleLayout);
        rootLayout.addView(messageLayout);
        rootLayout.addView(buttonLayout);
        rootLayout.setBackgroundColor(0xffffffff);

        // Sections are hidden rather than left out, so calling setTitle or setMessage after show()
        // can make them visible again.
        if (!hasTitle) {
            titleLayout.setVisibility(View.GONE);
        }
        if (!hasMessage) {
            messageLayout.setVisibility(View.GONE);
        }
    }

    public void setButtons(int[] ids, String[] buttonNames) {
        buttonIds = ids;
        this.buttonNames = buttonNames;
    }

    @Override
    public void show() {
        // Clearing first keeps repeated show() calls from stacking duplicate children.
        rootLayout.removeAllViews();
        buildViews(context);
        // Window size, gravity and animation are set only when the dialog is not already showing.
        if (!isShowing()) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            if (width != 0) {
                localLayoutParams.width = this.width;
            } else {
                // With no width set, a centered dialog wraps its content, while any other gravity
                // stretches it across, e.g. Gravity.BOTTOM gives MATCH_PARENT.
                localLayoutParams.width = gravity == Gravity.CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
            }
            if (height != 0) {
                localLayoutParams.height = this.height;
            } else {
                localLayoutParams.height = LayoutParams.WRAP_CONTENT;
            }
            localLayoutParams.gravity = gravity;
            getWindow().setAttributes(localLayoutParams);
            try {
                if (windowAnimation != 0) {
                    getWindow().setWindowAnimations(windowAnimation);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        super.show();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // An empty or null title is ignored here: it neither clears the stored title nor hides the
        // section.
        if (!TextUtils.isEmpty(title)) {
            this.title = title.toString();
            hasTitle = true;
            // The views exist only after the first show(), so before that only the stored fields
            // change.
            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    public void setMessage(String message) {
        // Same rules as setTitle: empty text is ignored, and the views are updated only if they
        // are already built.
        if (!TextUtils.isEmpty(message)) {
            this.message = message;
            hasMessage = true;
            if (messageLayout != null) {
                messageLayout.setVisibility(View.VISIBLE);
            }
            if (messageView != null) {
                messageView.setText(message);
            }
        }
    }

    public void setOnDialogClickListener(DialogInterface.OnClickListener l) {
        clickListener = l;
    }
}
