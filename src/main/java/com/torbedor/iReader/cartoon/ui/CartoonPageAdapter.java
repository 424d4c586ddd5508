/*
 * Backs a vertical list of comic page views with a list of pages that can be framed by two
 * sentinel pages: a head whose mIndex is Integer.MIN_VALUE and a tail whose mIndex is
 * Integer.MAX_VALUE. Callers build the list through the CartoonPageList methods. addHeadAndTail
 * resets it to just the two sentinels, addPrePaint and addNextPaint insert chapter pages inside
 * them, and removeHead or removeTail drop a sentinel from its end. getView turns each entry into a
 * CartoonPageView: sentinels load the neighbouring chapter, whose id comes from getFirstChapterId
 * or getLastChapterId, and real pages are sized from their stored dimensions.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class CartoonPageAdapter extends BaseAdapter implements CartoonPageList {

    /**
     * When set before views are created, each newly inflated page view is registered as an
     * observer of it; views that already exist are not added later.
     */
    private Observable loadingAnimObservable;

    public void setLoadingAnimObservable(Observable loadingAnimObservable) {
        this.loadingAnimObservable = loadingAnimObservable;
    }

    private Context context;
    private CartoonBook cartoonReader;

    private CartoonPageView.ReloadListener reloadListener;

    /**
     * Never null in practice: it starts as an empty list, and setData ignores null.
     */
    private List<CartoonPaintHead.CartoonPage> pages;

    // Placeholder pages at the list ends that load the previous / next chapter
    private CartoonPaintHead.CartoonPage headPage;
    private CartoonPaintHead.CartoonPage tailPage;

    public CartoonPageAdapter(Context ctx, CartoonBook cartoonReader, CartoonPageView.ReloadListener reloadListener) {
        context = ctx;
        this.cartoonReader = cartoonReader;
        this.reloadListener = reloadListener;

        pages = new ArrayList<>();

        headPage = new CartoonPaintHead.CartoonPage(null);
        // The extreme int values mark the sentinels, so every other method tells them apart from
        // real pages by mIndex alone.
        headPage.mIndex = Integer.MIN_VALUE;

        tailPage = new CartoonPaintHead.CartoonPage(null);
        tailPage.mIndex = Integer.MAX_VALUE;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? pages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CartoonPageView view;

        // Only fresh views get the listener, gesture setting and observer registration, because
        // recycled views already carry them.
        if (convertView == null) {
            view = new CartoonPageView(context) ;
            view.setReloadListener(reloadListener);
            view.setGestureEnable(false);
            if(loadingAnimObservable!=null) {
                loadingAnimObservable.addObserver(view);
            }
        }
        else
            view = (CartoonPageView) convertView;

        CartoonPaintHead.CartoonPage cartoonPage = pages.get(position);

        // A recycled view keeps the params object it got on first bind, so every branch below must
        // overwrite width and height rather than rely on earlier values.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params ==null) {
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        }
        view.setTag(R.id.tag_key, cartoonPage);

        if (cartoonPage.mIndex == Integer.MIN_VALUE) {
            // For example, if the first real page belongs to chapter 5, the head view loads
            // chapter 4 and fills one screen.
            view.loadChapter(getFirstChapterId() - 1);

            params.width = DeviceInfor.DisplayWidth(context);
            params.height = DeviceInfor.DisplayHeight(context);
        }
        else if (cartoonPage.mIndex == Integer.MAX_VALUE) {
            view.loadChapter(getLastChapterId() + 1);

            params.width = DeviceInfor.DisplayWidth(context);
            params.height = DeviceInfor.DisplayHeight(context);
        }
        else {
            params.width = cartoonPage.mWidth;
            params.height = cartoonPage.mHeigh;

            boolean isFirstPage = false;
            // A page with mIndex 1 that is not at the top of the list starts a chapter after an
            // earlier one, so it gets 8dp of extra height and is flagged as a first page.
            if(cartoonPage.mIndex == 1 && position != 0){
                params.height += Util.dipToPixel2(context, 8);
                isFirstPage = true;
            }

            view.loadPage(cartoonPage,isFirstPage);
            // The second argument 11 is passed through unchanged.
            cartoonReader.toPostion(cartoonPage,11);
            // This cast assumes getCartoonImageView returns a ZoomImageView; any other type throws
            // ClassCastException here.
            ZoomImageView ivImage = (ZoomImageView)view.getCartoonImageView();
            ivImage.bindDanmuController(cartoonPage.getDanmuController());
        }
        return view;
    }

    @Override
    public int getSize() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public int getFirstChapterId() {
        int chapterId = -1;
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.CartoonPage page = pages.get(0);

            // Skips the head sentinel. For [head, page of chapter 3, ...] the result is 3; for
            // [head, tail] the tail is picked and the result stays -1.
            if (page.mIndex == Integer.MIN_VALUE && pages.size() > 1)
                page = pages.get(1);

            if (page.mIndex != Integer.MIN_VALUE && page.mIndex != Integer.MAX_VALUE && page.mChapter != null) {
                chapterId = page.mChapter.mChapID;
            }
        }

        return chapterId;
    }

    @Override
    public int getLastChapterId() {
        int chapterId = -1;
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.CartoonPage page = pages.get(pages.size()-1);

            // Mirrors getFirstChapterId from the other end, stepping over the tail sentinel.
            if (page.mIndex == Integer.MAX_VALUE && pages.size() > 1)
                page = pages.get(pages.size()-2);

            if (page.mIndex != Integer.MIN_VALUE && page.mIndex != Integer.MAX_VALUE && page.mChapter != null) {
                chapterId = page.mChapter.mChapID;
            }
        }

        return chapterId;
    }

    @Override
    public int indexOfPage(int paintId, int pageId) {
        int position = -1;
        if (pages != null && pages.size() > 0) {
            int j = pages.size();
            CartoonPaintHead.CartoonPage page;
            for (int i = 0; i < j; i++) {
                page = pages.get(i);
                if (page.mIndex == pageId && page.mChapter != null && page.mChapter.mChapID == paintId) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public CartoonPaintHead.CartoonPage get(int position) {
        int size = getSize();

        return position >= 0 && position < size ? pages.get(position) : null;
    }

    @Override
    public void setData(List<CartoonPaintHead.CartoonPage> pages) {
        // A null list is ignored so the previous pages stay in place; otherwise the caller's list
        // object itself becomes the backing list.
        if (pages != null)
            this.pages = pages;
    }

    @Override
    public List<CartoonPaintHead.CartoonPage> getData() {
        return pages;
    }

    @Override
    public void addHeadAndTail() {
        if (pages == null) {
            pages = new ArrayList<>();
        }

        // Clearing also discards any real pages, leaving exactly [head, tail]; the same two
        // sentinel instances are reused on every call.
        pages.clear();

        pages.add(headPage);
        pages.add(tailPage);
    }

    @Override
    public void removeHead() {
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.CartoonPage page = pages.get(0);
            if (page.mIndex == Integer.MIN_VALUE) {
                pages.remove(0);
            }
        }
    }

    @Override
    public void removeTail() {
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.CartoonPage page = pages.get(pages.size() - 1);
            if (page.mIndex == Integer.MAX_VALUE) {
                pages.remove(pages.size() - 1);
            }
        }
    }

    @Override
    public void addPrePaint(List<CartoonPaintHead.CartoonPage> chapterPage) {
        // Does nothing on an empty list, so setData or addHeadAndTail must have run first.
        if (chapterPage != null && pages != null && pages.size() > 0) {
            CartoonPaintHead.CartoonPage page = pages.get(0);
            if (page.mIndex == Integer.MIN_VALUE) {
                // Inserting at index 1 keeps the head sentinel first.
                pages.addAll(1, chapterPage);
            }
            else {
                pages.addAll(0, chapterPage);
            }
        }
    }

    @Override
    public void addNextPaint(List<CartoonPaintHead.CartoonPage> chapterPage) {
        if (chapterPage != null && pages != null && pages.size() > 0) {
            CartoonPaintHead.CartoonPage page = pages.get(pages.size() - 1);
            if (page.mIndex == Integer.MAX_VALUE) {
                // Inserting before the last slot keeps the tail sentinel last.
                pages.addAll(pages.size() - 1, chapterPage);
            }
            else {
                pages.addAll(chapterPage);
            }
        }
    }

    @Override
    public void clearData() {
        // Sentinels are removed too, so addHeadAndTail is needed again before addPrePaint or
        // addNextPaint have any effect.
        if (pages != null && pages.size() > 0) {
            pages.clear();
        }
    }
}
