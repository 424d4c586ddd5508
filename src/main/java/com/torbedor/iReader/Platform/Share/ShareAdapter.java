package com.torbedor.iReader.Platform.Share;

import android.view.View;

import com.torbedor.iReader.ui.adapter.ViewPagesAdapter;

import java.util.List;

/**
 * The pages of the share card, one view each.
 */
public class ShareAdapter extends ViewPagesAdapter {

    public ShareAdapter(List<View> views) {
        super(views);
    }
}
