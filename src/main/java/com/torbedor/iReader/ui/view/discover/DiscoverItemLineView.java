package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

/**
 * A row of the discover list: an icon left of the title, which may be loaded from a URL, and an
 * arrow drawable in place of the plain arrow.
 */
public class DiscoverItemLineView extends ItemLineView {

    private final ImageView mIconView;
    private final TextView mTitleView;
    private String mIconUrl;

    public DiscoverItemLineView(Context context) {
        this(context, null);
    }

    public DiscoverItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitleView = (TextView) getChildAt(0);
        mIconView = new ImageView(context);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.rightMargin = size / 2;
        addView(mIconView, 0, params);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setIconDrawable(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
    }

    /** Loads the icon from url into the image cache; the row may have been rebound meanwhile. */
    public void setLeftIcon(final String url) {
        mIconUrl = url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        VolleyLoader.getInstance().get(url, PATH.getImageSaveDir() + MD5.md5(url), new ImageListener() {
            @Override
            public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                Bitmap bitmap = imageContainer == null ? null : imageContainer.getBitmap();
                if (bitmap != null && url.equals(mIconUrl)) {
                    mIconView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }

    /** The last child of an ItemLineView without a switch is its arrow. */
    public void setArrowDrawable(Drawable drawable) {
        View last = getChildAt(getChildCount() - 1);
        if (last instanceof TextView && !(last instanceof CompoundButton) && last != mTitleView) {
            ((TextView) last).setText("");
            ((TextView) last).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    public void setNewRedPointVisibility(boolean visible) {
        setRedPoint(visible);
    }
}
