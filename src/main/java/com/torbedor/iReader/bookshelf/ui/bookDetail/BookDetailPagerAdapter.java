/*
 * Builds the book detail pages in code for a ViewPager: each page is a vertical LinearLayout with
 * the cover, the name, and the author and read progress when present. The book list is kept by
 * reference and read through a modulo index so the pager appears endless in both directions. A tap
 * on any page calls the DismissListener if one is set.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 书籍详情翻页：每页一本选中的书（封面、书名、作者、阅读进度），可左右循环翻；点一页关闭详情
 */
public class BookDetailPagerAdapter extends PagerAdapter {

    public interface DismissListener {
        void onDismiss();
    }

    private Context context;
    private ArrayList<BookHolder> books;
    private DismissListener dismissListener;

    public BookDetailPagerAdapter(Context context, ArrayList<BookHolder> books) {
        this.context = context;
        this.books = books;
    }

    public void setIDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /** Pages repeat the books without end, so the pager can be swiped both ways. */
    @Override
    public int getCount() {
        // A null or empty list gives no pages, which also keeps instantiateItem from taking a
        // modulo by zero.
        return books == null || books.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example: with 3 books, position 7 shows books.get(1).
        BookHolder holder = books.get(position % books.size());
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Util.dipToPixel2(context, 16);
        page.setPadding(padding, padding, padding, padding);

        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A missing path or an undecodable file falls back to the default cover for the book type.
        Bitmap bitmap = TextUtils.isEmpty(holder.mCoverPath) ? null : BitmapFactory.decodeFile(holder.mCoverPath);
        cover.setImageBitmap(bitmap != null ? bitmap : BitmapUtil.loadCover(holder.mBookType));
        page.addView(cover, new LinearLayout.LayoutParams(Util.dipToPixel2(context, 90), Util.dipToPixel2(context, 120)));

        page.addView(line(holder.mBookName, 16, R.color.color_common_text_primary));
        if (!TextUtils.isEmpty(holder.mAuthor)) {
            page.addView(line(holder.mAuthor, 13, R.color.color_common_text_secondary));
        }
        if (!TextUtils.isEmpty(holder.mReadPercent)) {
            // mReadPercent holds a fraction, so "0.42" is passed as 42.0; a non-numeric value
            // throws NumberFormatException here.
            String percent = context.getString(R.string.win_progress_percent, Float.parseFloat(holder.mReadPercent) * 100);
            page.addView(line(context.getString(R.string.book_detail_read_percent, percent), 13, R.color.color_common_text_tertiary));
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        container.addView(page);
        return page;
    }

    /**
     * One centred text row with its size in dip, a colour resource and 6 dip of top spacing.
     */
    private TextView line(String text, int sizeDip, int colorId) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
        view.setTextColor(context.getResources().getColor(colorId));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, Util.dipToPixel2(context, 6), 0, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view itself, matching isViewFromObject.
        container.removeView((View) object);
    }
}
