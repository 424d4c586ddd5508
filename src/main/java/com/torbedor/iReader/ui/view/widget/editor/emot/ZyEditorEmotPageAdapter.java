/*
 * Splits each emoticon pack into grid pages for a ViewPager and builds each page's views only when
 * the pager asks for them. The constructor and updateItemAsset run buildPages, which fills mPages
 * with one (pack index, first emoticon index) pair per page and mSubs with each pack's page count.
 * getCount, instantiateItem, getItemIndexOfSub and getPackIndex all read these two tables, so they
 * must be rebuilt whenever the packs change. A tapped cell walks up the view tree to the enclosing
 * ZyEditorView and hands it the pack and emoticon.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoticon panel's pages: each pack's emoticons in grids of its rows and columns (a row fewer
 * where the panel is short, in landscape), page after page. A tapped emoticon goes to the
 * {@link ZyEditorView} that holds the panel.
 */
public class ZyEditorEmotPageAdapter extends PagerAdapter {

    /**
     * Fallback grid size, used when a pack gives no positive row or column count.
     */
    private static final int DEFAULT_ROW = 3;
    private static final int DEFAULT_COL = 7;

    private final Context mContext;
    private final List<EmotPackInfo> mPacks;
    /**
     * True when either landscape flag is set; rows() then takes one row off every pack's grid.
     */
    private final boolean mShort;
    /** For each page: its pack's index and the index of its first emoticon. */
    private final List<int[]> mPages = new ArrayList<int[]>();
    /**
     * Page count per pack, indexed like mPacks; each buildPages call replaces it.
     */
    private int[] mSubs;

    public ZyEditorEmotPageAdapter(Context context, List<EmotPackInfo> packs, boolean fullScreenLandscape,
                                   boolean multiWindowLandscape) {
        mContext = context;
        // A null list counts as no packs, which leaves the adapter with zero pages.
        mPacks = packs == null ? new ArrayList<EmotPackInfo>() : packs;
        mShort = fullScreenLandscape || multiWindowLandscape;
        buildPages();
    }

    private int rows(EmotPackInfo pack) {
        int row = pack.row > 0 ? pack.row : DEFAULT_ROW;
        // A short panel loses one row but never drops below one: 3 rows become 2, and 1 stays 1.
        return mShort ? Math.max(1, row - 1) : row;
    }

    private int cols(EmotPackInfo pack) {
        return pack.col > 0 ? pack.col : DEFAULT_COL;
    }

    private void buildPages() {
        mPages.clear();
        mSubs = new int[mPacks.size()];
        for (int p = 0; p < mPacks.size(); p++) {
            EmotPackInfo pack = mPacks.get(p);
            // Emoticons per page; with the defaults that is 3 × 7 = 21.
            int perPage = rows(pack) * cols(pack);
            int n = pack.sticker_info == null ? 0 : pack.sticker_info.size();
            // Rounds up and keeps at least one page: 0 emoticons give 1 empty page, 21 give 1
            // page, and 22 give 2 pages, the second starting at index 21.
            int pages = Math.max(1, (n + perPage - 1) / perPage);
            for (int i = 0; i < pages; i++) {
                mPages.add(new int[]{p, i * perPage});
            }
            mSubs[p] = pages;
        }
    }

    /** The page count of each pack. */
    public int[] getDisplaySubs() {
        return mSubs;
    }

    /** The first page of the pack at packIndex. */
    public int getItemIndexOfSub(int packIndex) {
        // Sums the page counts of the packs before packIndex; with mSubs {2, 1, 3} and packIndex 2
        // the result is 3. An index past the last pack gives the total page count.
        int index = 0;
        for (int i = 0; i < packIndex && i < mSubs.length; i++) {
            index += mSubs[i];
        }
        return index;
    }

    /** The pack of the page at position. */
    public int getPackIndex(int position) {
        // A position out of range falls back to pack 0.
        return position >= 0 && position < mPages.size() ? mPages.get(position)[0] : 0;
    }

    /** Redraws the pages, as the packs' icons or their ownership changed. */
    public void updateItemAsset() {
        // The tables are rebuilt before notifying, so getCount already returns the new page count
        // when the pager asks again.
        buildPages();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // no page built from the old tables stays on screen.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object that instantiateItem returns is the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final EmotPackInfo pack = mPacks.get(mPages.get(position)[0]);
        int first = mPages.get(position)[1];
        int rows = rows(pack);
        int cols = cols(pack);
        LinearLayout page = new LinearLayout(mContext);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(6);
        for (int r = 0; r < rows; r++) {
            LinearLayout line = new LinearLayout(mContext);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < cols; c++) {
                // Row-major index into the pack: with 7 columns and a page starting at 21, row 1
                // column 2 is 21 + 7 + 2 = 30.
                int index = first + r * cols + c;
                View cell;
                // Slots past the pack's last emoticon get an empty View, so a partial last page
                // keeps the same cell sizes as a full page.
                if (pack.sticker_info != null && index < pack.sticker_info.size()) {
                    final EmotInfo emot = pack.sticker_info.get(index);
                    if (pack.type == ZyEditorHelper.PACK_TYPE_CHAR) {
                        TextView text = new TextView(mContext);
                        text.setText(emot.sticker_str);
                        text.setGravity(Gravity.CENTER);
                        cell = text;
                    } else {
                        ImageView image = new ImageView(mContext);
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ZyEditorHelper.setBitmap(image, true, emot.id, emot.sticker_url);
                        cell = image;
                    }
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The editor is looked up through the view's parents at tap time; if
                            // the page is not inside a ZyEditorView, the tap does nothing.
                            ZyEditorView editor = findEditor(v);
                            if (editor != null) {
                                editor.onEmotClick(pack, emot);
                            }
                        }
                    });
                } else {
                    cell = new View(mContext);
                }
                cell.setPadding(pad, pad, pad, pad);
                // Zero width with weight 1 gives each cell an equal share of the row, and the rows
                // share the page height the same way.
                line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            page.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private static ZyEditorView findEditor(View view) {
        ViewParent parent = view.getParent();
        // Climbs the parents until it reaches a ZyEditorView or runs out of parents, in which case
        // the result is null.
        while (parent != null && !(parent instanceof ZyEditorView)) {
            parent = parent.getParent();
        }
        return (ZyEditorView) parent;
    }
}
