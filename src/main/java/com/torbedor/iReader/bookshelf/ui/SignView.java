/*
 * Draws a sign-in row entirely on a Canvas. The left side has a digest line and a book-name line,
 * and the right side has a rounded sign button with a tip line below it. setDigest and setSignData
 * fill the strings, and each ends in describe, which sets the content description and requests a
 * redraw. onSizeChanged positions the button rectangle, which both onDraw and onTouchEvent read,
 * so button drawing and touch classification depend on layout having run. A touch is sorted into
 * one of the three type constants on press, and that type is reported to the listener on release.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import java.util.List;

/** 
 * 书名或者摘要所属的view
 */
public class SignView extends View
{

    /**
     * The three values mTouchType can take and that onSignClick receives.
     */
    public static final int BOOK_DIGEST = 1;

    public static final int BOOK_NAME = 2;
        
    public static final int BOOK_SIGN = 3;

    /** Told which part was tapped: BOOK_DIGEST, BOOK_NAME or BOOK_SIGN. */
    public interface OnSignClickListener
    {
        void onSignClick(int type);
    }

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mButtonRect = new RectF();
    private String mDigest = "";
    private String mBookName = "";
    private String mButtonText = "";
    private String mTip = "";
    private boolean mSigned;
    /**
     * Set on ACTION_DOWN and read on the following ACTION_UP.
     */
    private int mTouchType;
    private OnSignClickListener mListener;

    public SignView(Context context)
    {
        super(context);
        mButtonText = context.getString(R.string.sign_unsigned);
    }

    public void setOnSignClickListener(OnSignClickListener listener)
    {
        mListener = listener;
    }

    /** A digest shows its text and book; a calendar card (mDataType 1) the title of its day. */
    public void setDigest(DigestData digest)
    {
        mDigest = "";
        mBookName = "";
        if (digest != null && digest.mDataType == 1 && digest.mCalendar != null)
        {
            try
            {
                // A calendar card shows only the "title" field of its JSON body; optString gives
                // "" when the field is missing. If parsing throws, the digest stays "", and the
                // book name stays "" in either case.
                mDigest = new JSONObject(digest.mCalendar.mBody).optString("title");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else if (digest != null)
        {
            mDigest = digest.mDigest == null ? "" : digest.mDigest;
            // A non-empty name is shown as "——《name》", and an empty or null name shows nothing.
            mBookName = TextUtils.isEmpty(digest.mName) ? "" : "——《" + digest.mName + "》";
        }
        describe();
    }

    /** The button says whether today is signed; the first tip (such as the days signed) stands under it. */
    public void setSignData(SignData data)
    {
        // Null data counts as unsigned.
        mSigned = data != null && data.is_signed;
        // When no buttonText is supplied, the button falls back to a string chosen by the signed
        // state.
        mButtonText = data == null || TextUtils.isEmpty(data.buttonText)
                ? getContext().getString(mSigned ? R.string.sign_tip : R.string.sign_unsigned) : data.buttonText;
        List<String> tips = data == null ? null : data.getTipShowList();
        // Only the first tip is shown; a null or empty list leaves "".
        mTip = tips == null || tips.isEmpty() ? "" : tips.get(0);
        describe();
    }

    /** Drawn text only: readers of the screen get it from here. */
    private void describe()
    {
        setContentDescription(mDigest + mBookName + " " + mButtonText + " " + mTip);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The button is 72dp wide and ends 20dp from the right edge, running from 22dp above the
        // vertical centre to 4dp below it. For example, in a 360dp-wide view it spans 268–340dp.
        mButtonRect.set(w - Util.dipToPixel2(20) - Util.dipToPixel2(72), h / 2f - Util.dipToPixel2(22),
                w - Util.dipToPixel2(20), h / 2f + Util.dipToPixel2(4));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        ThemeManager theme = ThemeManager.getInstance();
        int pad = Util.dipToPixel2(20);
        // Text lines stop half a padding (10dp) before the button.
        float textWidth = mButtonRect.left - pad - pad / 2;

        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(Util.dipToPixel2(14));
        mTextPaint.setColor(theme.getColor(R.color.color_common_text_primary));
        // The digest baseline sits 4dp above centre and the book name's baseline 14dp below it,
        // and both lines are ellipsized at the end.
        drawLine(canvas, mDigest, pad, getHeight() / 2f - Util.dipToPixel2(4), textWidth);
        mTextPaint.setTextSize(Util.dipToPixel2(12));
        mTextPaint.setColor(theme.getColor(R.color.color_common_text_tertiary));
        drawLine(canvas, mBookName, pad, getHeight() / 2f + Util.dipToPixel2(14), textWidth);

        // Unsigned: a solid accent button; signed: an outline in the disabled colour.
        mButtonPaint.setStyle(mSigned ? Paint.Style.STROKE : Paint.Style.FILL);
        mButtonPaint.setStrokeWidth(Util.dipToPixel2(1));
        mButtonPaint.setColor(theme.getColor(mSigned ? R.color.color_common_text_disable : R.color.color_common_text_accent));
        float radius = mButtonRect.height() / 2;
        canvas.drawRoundRect(mButtonRect, radius, radius, mButtonPaint);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(Util.dipToPixel2(13));
        mTextPaint.setColor(mSigned ? theme.getColor(R.color.color_common_text_secondary) : theme.getColor(R.color.white));
        // Centred in the button, with the baseline pushed 4dp below centre.
        canvas.drawText(mButtonText, mButtonRect.centerX(), mButtonRect.centerY() + Util.dipToPixel2(4), mTextPaint);
        mTextPaint.setTextSize(Util.dipToPixel2(11));
        mTextPaint.setColor(theme.getColor(R.color.color_common_text_tertiary));
        // The tip may run 20dp wider than the button before it is ellipsized, and it is centred
        // 15dp below the button.
        canvas.drawText(TextUtils.ellipsize(mTip, mTextPaint, mButtonRect.width() + pad, TextUtils.TruncateAt.END).toString(),
                mButtonRect.centerX(), mButtonRect.bottom + Util.dipToPixel2(15), mTextPaint);
    }

    private void drawLine(Canvas canvas, String text, float x, float y, float width)
    {
        canvas.drawText(TextUtils.ellipsize(text, mTextPaint, width, TextUtils.TruncateAt.END).toString(), x, y, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A press at or right of 10dp before the button counts as BOOK_SIGN. Otherwise the
            // upper half counts as BOOK_DIGEST and the lower half as BOOK_NAME. For example, in a
            // 100px-tall row a press at y = 30 left of the button gives BOOK_DIGEST.
            mTouchType = event.getX() >= mButtonRect.left - Util.dipToPixel2(10) ? BOOK_SIGN
                    : event.getY() < getHeight() / 2f ? BOOK_DIGEST : BOOK_NAME;
        } else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            performClick();
            if (mListener != null)
            {
                mListener.onSignClick(mTouchType);
            }
        }
        // Returning true for every event keeps the view receiving the ACTION_UP after its
        // ACTION_DOWN.
        return true;
    }

}
