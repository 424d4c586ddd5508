package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;

/**
 * The store page's frame: its header (R.id.appbar, search row over the channel row) slides up by
 * the offset as the page's content scrolls, so at the full offset only the channel row is left.
 */
public class LibraryFrameLayout extends FrameLayout {

    private int mOffset;

    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOffset(int offset) {
        mOffset = offset;
        View header = findViewById(R.id.appbar);
        if (header != null) {
            header.setTranslationY(-offset);
        }
    }

    /** Whether the header is fully open */
    public boolean tabIsSpread() {
        return mOffset == 0;
    }
}
