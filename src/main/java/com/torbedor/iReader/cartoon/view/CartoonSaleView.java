/*
 * Builds a paywall page entirely in code: a one-line chapter title, a hint line and a row holding
 * a buy-this-chapter button and a batch-buy button with a corner tag. setOnSaleClickListener
 * stores the callback and fills the views from the fee record, and taps on either button go to
 * that callback. Layout follows screen orientation: onConfigurationChanged swaps the stored screen
 * width and height and either stacks the buttons or lines them up, but only while the view is
 * visible.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonOrderInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * @des 付费章节页面
 */
public class CartoonSaleView extends LinearLayout {

    private SaleListener listener;
    private int screenWidth;
    private int screenHeight;
    private TextView titleText;
    private TextView hintText;
    private TextView saleOneButton;
    private ViewGroup.LayoutParams layoutParams;
    private LinearLayout buttonLayout;
    private RelativeLayout saleSomeLayout;
    private TextView saleSomeText;
    private SaleTagTextView saleSomeTag;
    private boolean portrait = true;

    public CartoonSaleView(Context context) {
        this(context, null);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartoonSaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        // Screen size is read once here; later orientation changes reuse these two numbers and
        // swap them for landscape.
        screenWidth = DeviceInfor.DisplayWidth();
        screenHeight = DeviceInfor.DisplayHeight();
        // This params object is kept in a field and resized in place by onConfigurationChanged.
        layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        setOrientation(VERTICAL);
        // Color 0 is fully transparent, so whatever lies behind the view shows through.
        setBackgroundColor(0);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(layoutParams);

        titleText = new TextView(getContext());
        titleText.setTextColor(getResources().getColor(R.color.fcfcfc));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setLines(1);
        // A fixed 260dp width with one line and an end ellipsis keeps long chapter names on a
        // single line.
        LayoutParams mTitleParams = new LayoutParams(Util.dipToPixel(getResources(), 260), ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(mTitleParams);

        // 按钮描述
        hintText = new TextView(getContext());
        hintText.setTextColor(getResources().getColor(R.color.color_A6FCFCFC));
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LayoutParams mHintParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mHintParams.topMargin = Util.dipToPixel(getResources(), 16);
        hintText.setGravity(Gravity.CENTER_HORIZONTAL);
        hintText.setLayoutParams(mHintParams);

        // 按钮--购买当前话
        saleOneButton = new TextView(getContext());
        saleOneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_cartoon_sale_one_bg));
        saleOneButton.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams mSaleOnePageParams = new LayoutParams(Util.dipToPixel(getResources(), 224), Util.dipToPixel(getResources(), 34));
        saleOneButton.setLayoutParams(mSaleOnePageParams);
        saleOneButton.setTextColor(getResources().getColor(R.color.fcfcfc));
        saleOneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        saleOneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSaleOne();
                }
            }
        });

        // 按钮--批量购买，角标
        saleSomeLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.cartoon_sale_some_btn_layout, null);
        LayoutParams mSaleSomePageParams = new LayoutParams(Util.dipToPixel(getResources(), 224), Util.dipToPixel(getResources(), 34));
        saleSomeLayout.setLayoutParams(mSaleSomePageParams);
        saleSomeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_cartoon_sale_some_unselect));
        saleSomeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSaleSome();
                }

            }
        });
        saleSomeText = (TextView) saleSomeLayout.findViewById(R.id.id_cartoon_sale_some);
        // The tag inside the batch button shows the discount text set in bindData.
        saleSomeTag = (SaleTagTextView) saleSomeLayout.findViewById(R.id.id_cartoon_sale_some_tag);

        buttonLayout = new LinearLayout(getContext());
        LayoutParams mSaleButtonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSaleButtonParams.gravity = Gravity.CENTER;
        buttonLayout.setLayoutParams(mSaleButtonParams);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.addView(saleOneButton);
        buttonLayout.addView(saleSomeLayout);

        addView(titleText);
        addView(hintText);
        addView(buttonLayout);

        // Called last because it needs buttonLayout and the four child params built above; it
        // applies the portrait layout.
        onConfigurationChanged(true);
    }

    /**
     * 设置数据
     *
     * @param fee
     */
    public void bindData(CartoonOrderInfo fee) {
        hintText.setText(getResources().getString(R.string.cartoon_fee_page));
        // The price is multiplied by 100 and truncated to an int for the format string; an mPrice
        // of 1.5 shows as 150.
        saleOneButton.setText(getResources().getString(R.string.cartoon_fee_current_price, (int) (fee.mPrice * 100.0)));
        saleSomeText.setText(getResources().getString(R.string.book_pre_read_batch_buy));

        // A null or empty chapter name shows as empty text.
        titleText.setText(TextUtils.isEmpty(fee.mChapterName) ? "" : fee.mChapterName);

        // 设置右上脚标
        if (TextUtils.isEmpty(fee.mDiscountInfo)) {
            // INVISIBLE rather than GONE keeps the tag's space in the button layout.
            saleSomeTag.setVisibility(View.INVISIBLE);
        } else {
            saleSomeTag.setVisibility(View.VISIBLE);
            saleSomeTag.setText(fee.mDiscountInfo);
        }
        // Runs after the texts above so it can overwrite the first button's text in the
        // single-button cases.
        updateFeeButtons(fee);
    }

    /**
     * 更新payview
     *
     * @param fee:章节的付费信息
     */
    private void updateFeeButtons(CartoonOrderInfo fee) {
        // Three cases: logged in with fee unit 10 shows one button with the total price; logged in
        // otherwise shows the batch button only when mIsBatch is set; not logged in shows one
        // button with the download text.
        if (PluginRely.isLoginSuccess()) {
            // 计费单位为10的时候只显示一个按钮
            if (fee.mFeeUnit == 10) {
                saleSomeLayout.setVisibility(View.GONE);
                saleOneButton.setText(getResources().getString(R.string.cartoon_fee_total_price, (int) (fee.mPrice * 100.0)));
            } else {
                saleSomeLayout.setVisibility(fee.mIsBatch ? VISIBLE : GONE);
            }
        } else {
            saleSomeLayout.setVisibility(View.GONE);
            saleOneButton.setText(getResources().getString(R.string.cartoon_download_current_paint));
        }
    }

    /**
     * 屏幕旋转的时候，按横竖屏重新调整布局
     *
     * @param portrait
     */
    public void onConfigurationChanged(boolean portrait) {
        // Returns while the child views are not yet built.
        if (buttonLayout == null) {
            return;
        }
        // A hidden view ignores the change entirely, keeping its old layout and portrait value.
        if (getVisibility() == VISIBLE) {
            this.portrait = portrait;
            // These casts hold because every child was given LinearLayout params in initView.
            LayoutParams mTitleParams = (LayoutParams) titleText.getLayoutParams();
            LayoutParams mHintParams = (LayoutParams) hintText.getLayoutParams();
            LayoutParams mSaleOnePageParams = (LayoutParams) saleOneButton.getLayoutParams();
            LayoutParams mSaleSomePageLayoutParams = (LayoutParams) saleSomeLayout.getLayoutParams();

            if (portrait) {
                // Portrait: full screen size, content centered, buttons stacked with an 18dp gap
                // above the batch button and 110dp below the hint.
                layoutParams.width = screenWidth;
                layoutParams.height = screenHeight;

                mTitleParams.topMargin = 0;
                mHintParams.bottomMargin = Util.dipToPixel(getResources(), 110);
                CartoonSaleView.this.setGravity(Gravity.CENTER);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                mSaleOnePageParams.rightMargin = 0;
                mSaleSomePageLayoutParams.topMargin = Util.dipToPixel(getResources(), 18);

            } else {
                // Landscape: the stored width and height are swapped, the title moves 90dp down,
                // and the buttons sit side by side 33dp apart.
                layoutParams.width = screenHeight;
                layoutParams.height = screenWidth;

                mTitleParams.topMargin = Util.dipToPixel(getResources(), 90);
                mHintParams.bottomMargin = Util.dipToPixel(getResources(), 90);
                CartoonSaleView.this.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                mSaleOnePageParams.rightMargin = Util.dipToPixel(getResources(), 33);
                mSaleSomePageLayoutParams.topMargin = 0;
            }
            // Setting the params back and then calling requestLayout makes the new margins take
            // effect.
            titleText.setLayoutParams(mTitleParams);
            hintText.setLayoutParams(mHintParams);
            saleOneButton.setLayoutParams(mSaleOnePageParams);
            saleSomeLayout.setLayoutParams(mSaleSomePageLayoutParams);
            requestLayout();
            invalidate();
        }
    }

    /**
     * @param listener: 按钮点击事件
     * @param fee:      Fee对象
     */
    public void setOnSaleClickListener(SaleListener listener, CartoonOrderInfo fee) {
        // Replaces any earlier callback, and the texts are refilled from fee on each call.
        this.listener = listener;
        bindData(fee);
    }

    /**
     * Callbacks for the two purchase buttons, invoked from their click handlers.
     */
    public interface SaleListener {

        void onSaleOne();		// 购买当前话

        void onSaleSome();	// 批量购买
    }
}
