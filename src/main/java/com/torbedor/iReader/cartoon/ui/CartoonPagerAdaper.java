/*
 * Backs a ViewPager of cartoon pages held in one list that may begin with a head placeholder and
 * end with a tail placeholder. Callers build the list with addHeadAndTail, insert chapters between
 * the placeholders with addPrePaint and addNextPaint, and drop a placeholder with removeHead or
 * removeTail. instantiateItem reuses views that destroyItem pushed onto a recycle stack. A
 * placeholder view loads the neighbouring chapter, while a real page is loaded, reported to the
 * CartoonBook and bound to its danmu controller. setPrimaryItem tracks the view on screen and
 * moves the visible flag to it.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPage;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonPageView.ReloadListener;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class CartoonPagerAdaper extends PagerAdapter implements CartoonPageList {

	private Context context;
	private List<CartoonPage> pages;

	private ReloadListener reloadListener;

	private CartoonBook cartoonReader;

	/**
	 * Views removed by destroyItem are pushed here and polled by instantiateItem, so a reused view
	 * keeps the reload listener and observer it got when first built.
	 */
	private LinkedList<View> recycledViews = new LinkedList<View>();

	/**
	 * Shared placeholder pages built with null, told apart from real pages by their mIndex.
	 */
	private CartoonPage headPage;
	private CartoonPage tailPage;

	private CartoonPageView currentPageView;

	private Observable loadingObservable;

	public CartoonPagerAdaper(Context context, CartoonBook cartoonReader, ReloadListener reloadListener) {
		super();
		this.context = context;
		this.reloadListener = reloadListener;
		this.cartoonReader = cartoonReader;
		pages = new ArrayList<CartoonPage>();

		headPage = new CartoonPage(null);
		headPage.mIndex = HEAD_LOADING_ID;

		tailPage = new CartoonPage(null);
		tailPage.mIndex = TAIL_LOADING_ID;
	}

	public void setLoadingAnimObservable(Observable observable) {
		this.loadingObservable = observable;
	}

	public void setCartoonReader(CartoonBook cartoonReader) {
		this.cartoonReader = cartoonReader;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		// Guards against a position past the end of the list; a page is released only while that
		// index still exists.
		if (getCount() > position) {
			if (pages.get(position) != null) {
				pages.get(position).release();
			}
		}
		if (view instanceof CartoonPageView)
			((CartoonPageView) view).releaseDanmu();
		container.removeView(view);
		// The view goes onto the recycle stack only after leaving the container.
		recycledViews.push(view);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		CartoonPageView pageView = null;
		if (object instanceof CartoonPageView) {
			pageView = (CartoonPageView) object;
		}
		// Runs only when the primary view changes: the old view is marked off screen and the new
		// one on screen, each only while the container is shown. currentPageView is updated either
		// way.
		if (pageView != currentPageView) {
			if (currentPageView != null && container.isShown()) {
				currentPageView.updateVisibleOnScreen(false);
			}

			if (pageView != null && container.isShown()) {
				pageView.updateVisibleOnScreen(true);
			}

			currentPageView = pageView;
		}
	}

	public CartoonPageView getCurrentPageView() {
		return currentPageView;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// poll takes the most recently pushed view; only a newly built view gets the reload
		// listener and joins the loading observable.
		CartoonPageView view = (CartoonPageView) recycledViews.poll();
		if (view == null) {
			view = new CartoonPageView(context);
			view.setReloadListener(reloadListener);
			if (loadingObservable != null) {
				loadingObservable.addObserver(view);
			}
		}
		CartoonPage cartoonPage = pages.get(position);
		view.setTag(R.id.tag_key, cartoonPage);
		// The head placeholder loads the chapter before the first real one, e.g. first chapter 7
		// loads 6; with only the two placeholders, getFirstChapterId gives -1, so it loads -2,
		// while the tail loads 0.
		if (cartoonPage.mIndex == HEAD_LOADING_ID) {
			view.loadChapter(getFirstChapterId() - 1);
			container.addView(view);
		} else if (cartoonPage.mIndex == TAIL_LOADING_ID) {
			view.loadChapter(getLastChapterId() + 1);
			container.addView(view);
		} else {
			view.loadPage(cartoonPage, false);
			container.addView(view);
			// A real page is added to the container, the reader is moved to it with the value 11,
			// and the view starts marked off screen; only setPrimaryItem marks a view visible.
			cartoonReader.toPostion(cartoonPage, 11);
			view.updateVisibleOnScreen(false);
			fetchPageDanmuInfo(cartoonPage, view);
		}

		return view;
	}

	public void fetchPageDanmuInfo(CartoonPage page, CartoonPageView view) {
		if (page == null || view == null)
			return;
		// The image view is cast to ZoomImageView to attach the page's danmu controller before the
		// fetch, which follows the read config's danmu switch.
		ZoomImageView ivImage = (ZoomImageView) view.getCartoonImageView();
		ivImage.bindDanmuController(page.getDanmuController());
		// 加弹幕
		page.fetchPageDanmuInfo(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
	}

	/**
	 * Acts only when the view's tagged page is a loading page per CartoonUtil.isLoadingPage. It
	 * then loads the real page at position if that page has a chapter, skipping the last index. It
	 * returns true whenever the replaced tag was the tail placeholder, even if no page was loaded.
	 */
	public boolean refreshPage(int position, Object viewObj) {
		boolean isLocComplete = false;
		if (viewObj != null) {
			CartoonPageView cartoonView = (CartoonPageView) viewObj;
			CartoonPage page = (CartoonPage) cartoonView.getTag(R.id.tag_key);
			if (CartoonUtil.isLoadingPage(page)) {
				int count = getCount();
				if (position >= 0 && position < count - 1) {
					CartoonPage targetPage = pages.get(position);
					if (targetPage != null && targetPage.mChapter != null) {
						cartoonView.loadPage(targetPage, false);
						cartoonView.setTag(R.id.tag_key, targetPage);
						cartoonReader.toPostion(targetPage, 11);
					}
				}
				if (page != null && page.mIndex == TAIL_LOADING_ID) {
					isLocComplete = true;
				}
			}
		}
		return isLocComplete;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	public int getItemPosition(int position, Object object) {

		if (position >= 0 && position < getCount()) {
			return PagerAdapter.POSITION_UNCHANGED;
		} else {
			return PagerAdapter.POSITION_NONE;
		}
	}

	@Override
	public void addHeadAndTail() {
		// Resets the list to just the two placeholders, dropping any real pages.
		if (pages == null) pages = new ArrayList<CartoonPage>();

		pages.clear();
		pages.add(headPage);
		pages.add(tailPage);
	}

	@Override
	public void removeHead() {
		if (pages != null && pages.size() > 0) {
			CartoonPage page = pages.get(0);
			if (page.mIndex == HEAD_LOADING_ID) {
				pages.remove(0);
			}
		}
	}

	@Override
	public void removeTail() {
		if (pages != null && pages.size() > 0) {
			CartoonPage page = pages.get(pages.size() - 1);
			if (page.mIndex == TAIL_LOADING_ID) {
				pages.remove(pages.size() - 1);
			}
		}
	}

	@Override
	public void addPrePaint(List<CartoonPage> page) {
		if (page != null && pages != null && pages.size() > 0) {
			CartoonPage firPage = pages.get(0);
			// New pages go after the head placeholder when it is present, keeping it first; on an
			// empty list nothing is added.
			if (firPage.mIndex == HEAD_LOADING_ID) {
				pages.addAll(1, page);
			} else {
				pages.addAll(0, page);
			}
		}
	}

	@Override
	public void addNextPaint(List<CartoonPage> page) {
		if (page != null && pages != null && pages.size() > 0) {
			CartoonPage lastPage = pages.get(pages.size() - 1);
			// New pages go before the tail placeholder when it is present, keeping it last; on an
			// empty list nothing is added.
			if (lastPage.mIndex == TAIL_LOADING_ID) {
				pages.addAll(pages.size() - 1, page);
			} else {
				pages.addAll(page);
			}
		}
	}

	@Override
	public void clearData() {
		if (pages != null && pages.size() > 0) {
			pages.clear();
		}
	}

	@Override
	public int getSize() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public int getFirstChapterId() {
		int chapId = -1;
		if (pages != null && pages.size() > 0) {
			CartoonPage firPage = pages.get(0);
			// Skips the head placeholder; if the next page is the tail, or the chosen page has no
			// chapter, the result stays -1.
			if (firPage.mIndex == HEAD_LOADING_ID && pages.size() > 1) {
				firPage = pages.get(1);
			}

			if (firPage.mIndex != HEAD_LOADING_ID && firPage.mIndex != TAIL_LOADING_ID && firPage.mChapter != null) {
				chapId = firPage.mChapter.mChapID;
			}
		}
		return chapId;
	}

	@Override
	public int getLastChapterId() {
		int chapId = -1;
		if (pages != null && pages.size() > 0) {
			CartoonPage firPage = pages.get(pages.size() - 1);
			if (firPage.mIndex == TAIL_LOADING_ID && pages.size() > 1) {
				firPage = pages.get(pages.size() - 2);
			}

			if (firPage.mIndex != HEAD_LOADING_ID && firPage.mIndex != TAIL_LOADING_ID && firPage.mChapter != null) {
				chapId = firPage.mChapter.mChapID;
			}
		}
		return chapId;
	}

	@Override
	public int indexOfPage(int chapId, int pageIndex) {
		int targetId = -1;
		if (pages != null && pages.size() > 0) {
			// Linear scan that needs both the page's mIndex and its chapter id to match; returns
			// the first match or -1.
			for (int i = 0, size = pages.size(); i < size; i++) {
				CartoonPage cartoonPage = pages.get(i);
				if (cartoonPage.mIndex == pageIndex) {
					if (cartoonPage.mChapter != null && cartoonPage.mChapter.mChapID == chapId) {
						targetId = i;
						break;
					}
				}
			}
		}
		return targetId;
	}

	@Override
	public CartoonPage get(int position) {
		int size = getSize();
		// Out-of-range positions return null instead of throwing.
		return position >= 0 && position < size ? pages.get(position) : null;
	}

	@Override
	public void setData(List<CartoonPage> data) {
		// A null list is ignored; otherwise the caller's list is kept by reference, so later
		// placeholder and chapter edits change it too.
		if (data != null) {
			this.pages = data;
		}
	}

	@Override
	public List<CartoonPage> getData() {
		return pages;
	}
}
