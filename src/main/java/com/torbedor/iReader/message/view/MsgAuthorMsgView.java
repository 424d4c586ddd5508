/*
 * Builds a message row in code: a circular avatar on the left, content text right of it and left
 * of a fixed-size image box pinned to the right edge, a time label under the content and a thin
 * divider under the time. RelativeLayout rules tie these children together through their ids.
 * showExtImage tags the image view with its URL so that a response for an older URL is ignored,
 * and sizes the view to the bitmap's shape. A touch listener records the last touch position,
 * which callers read through getDownX and getRawY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import app.push.ImageLoadHelper;

public class MsgAuthorMsgView extends RelativeLayout {

    public AvatarWithPointView mAvatar;
    public AnimImageView mIvExtImage;
    public TextView mTvContent;
    public TextView mTvTime;
    public View mLine;
    /**
     * Used both as the avatar's layout size and as the size requested from the image loader.
     */
    private static final int avatarSize = Util.dipToPixel2(32);
    private static final int textLineSpacing = (int) Util.dipToPixel4(7.67f);
    private static final int contentLeftMargin = Util.dipToPixel2(13);
    private static final int contentBottomMargin = Util.dipToPixel2(7);
    private static final int contentRightMargin = (int) Util.dipToPixel4(16.67f);
    private static final int extImagePaddingTop = Util.dipToPixel2(1);
    private static final int timeBottomMargin = Util.dipToPixel2(16);
    /**
     * Also reused as the row's left padding.
     */
    private static final int extImageRightMargin = Util.dipToPixel2(20);;
    private static final int extImageSmallSize = Util.dipToPixel2(40);
    private static final int extImageWidth = Util.dipToPixel2(47);
    /**
     * Adding 0.5 before the int cast turns truncation into rounding to the nearest pixel.
     */
    private static final int lineHeight = (int) (Util.dipToPixel4(0.33f) + 0.5f);
    private static final int extImageHeight = (int) Util.dipToPixel4(62.67f);
    /**
     * Last touch x in this view's coordinates; rawY is in screen coordinates. Both update on every
     * touch event, not only on press.
     */
    private int downX;
    private int rawY;

    public MsgAuthorMsgView(Context context) {
        this(context, null);
    }

    public MsgAuthorMsgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgAuthorMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                downX = (int) event.getX();
                rawY = (int) event.getRawY();
                // Returning false leaves the event unconsumed, so normal click and long-press
                // handling still runs.
                return false;
            }
        });
    }

    private void initViews(Context context) {
        mAvatar = new AvatarWithPointView(context);
        mAvatar.setLayoutParams(new LayoutParams(avatarSize, avatarSize));
        // The content, time and divider rules refer to these ids, so each referenced child needs
        // its id before layout.
        mAvatar.setId(R.id.id_avatar);

        LinearLayout llExtImage = new LinearLayout(context);
        llExtImage.setGravity(Gravity.CENTER_HORIZONTAL);
        // The box keeps the large image size even when the image inside shrinks to the small
        // square, so the content text width does not jump.
        llExtImage.setLayoutParams(new LayoutParams(extImageWidth, extImageHeight));
        ((LayoutParams) llExtImage.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((LayoutParams) llExtImage.getLayoutParams()).rightMargin = extImageRightMargin;
        mIvExtImage = new AnimImageView(context);
        llExtImage.addView(mIvExtImage);

        llExtImage.setPadding(0, extImagePaddingTop, 0, 0);
        llExtImage.setId(R.id.id_ext_image);

        mTvContent = new TextView(context);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTvContent.setTextColor(0xa5222222);
        mTvContent.setLineSpacing(textLineSpacing, 1f);
        mTvContent.setIncludeFontPadding(false);
        // Content is placed between the avatar and the image box.
        mTvContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)mTvContent.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((LayoutParams)mTvContent.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.id_ext_image);
        ((LayoutParams)mTvContent.getLayoutParams()).leftMargin = contentLeftMargin;
        ((LayoutParams)mTvContent.getLayoutParams()).bottomMargin = contentBottomMargin;
        ((LayoutParams)mTvContent.getLayoutParams()).rightMargin = contentRightMargin;
        mTvContent.setId(R.id.id_content);

        mTvTime = new TextView(context);
        mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTvTime.setTextColor(0x59222222);
        mTvTime.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)mTvTime.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((LayoutParams)mTvTime.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_content);
        ((LayoutParams)mTvTime.getLayoutParams()).leftMargin = contentLeftMargin;
        ((LayoutParams)mTvTime.getLayoutParams()).bottomMargin = timeBottomMargin;
        mTvTime.setId(R.id.id_time);

        mLine = new View(context);
        mLine.setBackgroundColor(0x1a222222);
        mLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));
        ((LayoutParams)mLine.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((LayoutParams)mLine.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_time);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // No right padding because the image box carries its own right margin.
        setPadding(extImageRightMargin, timeBottomMargin, 0, 0);
        addView(mAvatar);
        addView(mTvContent);
        addView(mTvTime);
        addView(llExtImage);
        addView(mLine);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public void showAvatar(String url) {
        ImageLoadHelper.showImage(mAvatar, url, avatarSize, avatarSize);
    }

    public void showExtImage(String url) {
        // Clears the old picture first so a reused row does not show the previous image while
        // loading or after an error.
        mIvExtImage.setImageBitmap(null, false);
        // Marks which URL the view currently wants, for the check in onResponse.
        mIvExtImage.setTag(url);
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isFromCache) {
                Object tag = mIvExtImage.getTag();
                // Drops a response whose URL no longer matches the tag, e.g. when the row was
                // rebound to another message before the load finished.
                if (tag == null || !(tag instanceof String) || !tag.equals(url)) {
                    return;
                }
                if (BitmapUtils.isRecycled(bitmap)) {
                    return;
                }
                // Height over width. A 200x100 bitmap gives 0.5, below 1, so it gets the 40dp
                // square; a 100x150 bitmap gives 1.5 and gets the 47dp by 62.67dp size.
                final float k = bitmap.getHeight() / (float) bitmap.getWidth();
                mIvExtImage.setHWRatio(k);
                if (k < 1f) {
                    mIvExtImage.getLayoutParams().width = extImageSmallSize;
                    mIvExtImage.getLayoutParams().height = extImageSmallSize;
                } else {
                    mIvExtImage.getLayoutParams().width = extImageWidth;
                    mIvExtImage.getLayoutParams().height = extImageHeight;
                }
                // The layout size changed, so a new layout pass is needed before the bitmap is
                // shown.
                mIvExtImage.requestLayout();
                // The second argument is true only for a result that did not come from the cache.
                mIvExtImage.setImageBitmap(bitmap, isFromCache == false);
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {
            }
        }, extImageWidth, extImageHeight);
    }

    public int getDownX() {
        return downX;
    }

    public int getRawY() {
        return rawY;
    }
}
