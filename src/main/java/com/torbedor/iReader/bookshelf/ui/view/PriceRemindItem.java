/*
 * Builds one price-reminder row in code: a book cover on the left, the name, current price and
 * reminder price stacked to its right, and a fixed-size "pay now" button pinned to the bottom
 * right. Each padding and margin is reduced by the size of the cover's drawn shadow, so the shadow
 * does not widen the visible gaps. The text and cover views are public so that callers can fill
 * them per item.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

public class PriceRemindItem extends RelativeLayout {

    /**
     * Public so the code that binds each row can set the text and cover directly; this class never
     * sets them itself.
     */
    public TextView mBookName;
    public TextView mCurPrice;
    public TextView mRemindPrice;
    public BookCoverView mBookCoverView;
    public TextView mPayNow;

    public PriceRemindItem(Context context) {
        this(context, null);
    }

    public PriceRemindItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceRemindItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        int paddingRight = Util.dipToPixel(getContext(), 20);
        int paddingBottom = Util.dipToPixel(getContext(), 16);

        int margin = Util.dipToPixel(getContext(), 12);
        int shadow = Util.dipToPixel(getContext(), 4);//书籍封面有阴影
        int bottomShadow = Util.dipToPixel(getContext(), 10);//书籍封面有阴影
        int rightShadow = Util.dipToPixel(getContext(), 6);//书籍封面有阴影
        // Top padding is 12 - 4 = 8dp and bottom padding is 16 - 10 = 6dp, taking off the cover
        // shadow's top and bottom extent.
        setPadding(Util.dipToPixel(getContext(), 13.3f), margin - shadow, paddingRight, paddingBottom - bottomShadow);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));

        //BookCoverView
        mBookCoverView = new BookCoverView(getContext());
        // The ID is needed because the text views below are placed with RIGHT_OF rules that point
        // to this cover.
        mBookCoverView.setId(R.id.id_book_cover);
        mBookCoverView.needRightShadow(true);
        // The width is fixed at 94.37dp; the height wraps the cover's content.
        LayoutParams rlBookCover = new LayoutParams(Util.dipToPixel(getContext(), 94.37f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mBookCoverView, rlBookCover);

        //书名
        mBookName = new TextView(getContext());
        mBookName.setId(R.id.id_book_name);
        mBookName.setTextColor(0xff222222);
        mBookName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mBookName.setLines(1);
        mBookName.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams rlBookName = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlBookName.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // Lowered by the 4dp top shadow, so the name lines up with the visible top of the cover.
        rlBookName.topMargin = shadow;
        // The left gap is 12 - 6 = 6dp, because the cover draws a 6dp right shadow that already
        // takes up part of the space.
        rlBookName.leftMargin = margin - rightShadow;
        addView(mBookName, rlBookName);

        //当前价格
        mCurPrice = new TextView(getContext());
        mCurPrice.setId(R.id.id_book_cur_price);
        mCurPrice.setTextColor(0xffe8554d);
        mCurPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mCurPrice.getPaint().setFakeBoldText(true);
        LayoutParams rlCurrentPrice = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlCurrentPrice.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // Placed below the name by its ID, so the name view must be added with `id_book_name`
        // before this rule takes effect in layout.
        rlCurrentPrice.addRule(RelativeLayout.BELOW, R.id.id_book_name);
        rlCurrentPrice.leftMargin = margin - rightShadow;
        rlCurrentPrice.topMargin = margin;
        addView(mCurPrice, rlCurrentPrice);

        //提醒价格
        mRemindPrice = new TextView(getContext());
        mRemindPrice.setId(R.id.id_book_remind_price);
        mRemindPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mRemindPrice.setTextColor(0xffeebb45);
        LayoutParams rlRemindPrice = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlRemindPrice.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // Stacks under the current price through `id_book_cur_price`, keeping the three text lines
        // in a fixed order.
        rlRemindPrice.addRule(RelativeLayout.BELOW, R.id.id_book_cur_price);
        rlRemindPrice.leftMargin = margin - rightShadow;
        rlRemindPrice.topMargin= margin;
        addView(mRemindPrice, rlRemindPrice);

        //立即购买
        mPayNow = new TextView(getContext());
        mPayNow.setGravity(Gravity.CENTER);
        mPayNow.setTextColor(0xffffffff);
        mPayNow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mPayNow.setText(R.string.price_remind_pay_now);
        mPayNow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_price_remind_pay_btn_selector));
        LayoutParams rlPayNow = new LayoutParams(Util.dipToPixel(getContext(), 80),
                Util.dipToPixel(getContext(), 28));
        rlPayNow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlPayNow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Raised by the 10dp bottom shadow that was removed from the bottom padding, so the button
        // sits clear of the row's lower edge.
        rlPayNow.bottomMargin = bottomShadow;
        addView(mPayNow, rlPayNow);
    }
}
