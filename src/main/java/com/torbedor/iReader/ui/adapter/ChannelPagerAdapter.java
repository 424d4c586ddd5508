/*
 * Pages a ViewPager through channels, using fragments whose lifecycle is driven by hand instead of
 * by a FragmentManager. instantiateItem reuses the fragment cached in a channel's FragmentClient
 * or builds one: a plugin fragment for native channels, otherwise a WebFragment. It injects a host
 * and parent fragment by reflection, runs the creation callbacks and caches the client back on the
 * channel. Each page's key object is the fragment's root view, tagged with its Channel so
 * destroyItem can find the fragment again. setPrimaryItem moves pause/resume between pages. Before
 * KitKat, views are added and removed; on newer systems they are attached and detached without a
 * layout pass, and notifyDataSetChanged forces layouts to switch back to addView.
 */
package com.torbedor.iReader.ui.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;

import java.util.ArrayList;

public class ChannelPagerAdapter extends PagerAdapter {
	private ArrayList<Channel> channelList;
	private CoverFragmentManager fragmentManager;
	private BaseFragment primaryFragment;
	private BaseFragment parentFragment;
	private CustomNestedScrollView nestedScrollView;
	/**
	 * Sent as the pca query parameter on every web channel URL.
	 */
	private String channelVisitTag = "channel-visit";
	private OnInstantiateItemListener instantiateCallback;

	// below API 19 pages are always added/removed instead of attached/detached
	boolean legacyPager = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	/**
	 * Used only by restoreViewState, which takes the size of restored pages from this pager's
	 * measured width and height.
	 */
	private ViewPager viewPager;

	public ChannelPagerAdapter(CoverFragmentManager fm,
			ArrayList<Channel> channelItemList, CustomNestedScrollView nsv,
			BaseFragment parent) {
		super();
		parentFragment = parent;
		channelList = channelItemList;
		fragmentManager = fm;
		nestedScrollView = nsv;
	}

	/**
	 * The teardown runs over the channels ChannelManager holds under "channel_more", which need
	 * not be the list being replaced here.
	 */
	public void setChannelList(ArrayList<Channel> channelItemList) {
		clearChannelData();
		channelList = channelItemList;
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
	}

	@Override
	public int getCount() {
		return channelList == null ? 0 : channelList.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		BaseFragment fragment = null;

		// The page fragment comes from the key object when it is a ProgressWebView with a web
		// view, otherwise from the channel cached at this position.
		if (object instanceof ProgressWebView
				&& ((ProgressWebView) object).getWebView() != null) {
			fragment = ((ProgressWebView) object).getWebView().getFragment();
		} else if (channelList != null && channelList.size() > 0
				&& channelList.get(position) != null
				&& channelList.get(position).mFragmentClient != null) {
			fragment = channelList.get(position).mFragmentClient.getFragment();
		}

		// Lifecycle calls run only while the container is shown; when it is hidden,
		// primaryFragment still moves to the new fragment without any callbacks.
		if (fragment != primaryFragment) {
			if (primaryFragment != null && container.isShown()) {
				primaryFragment.onPause();
				primaryFragment.onStop();
			}

			if (fragment != null && container.isShown()) {
				fragment.onStart();
				fragment.onResume();
			}

			primaryFragment = fragment;
			container.clearDisappearingChildren();
		}
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as the key, so identity is enough.
		return arg0 == arg1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		BaseFragment fragment = null;
		Bundle saveState = null;
		if (channelList != null && channelList.get(position) != null) {
			FragmentClient client = channelList.get(position).mFragmentClient;
			if (client != null) {
				fragment = client.getFragment();
				saveState = client.getSaveState();
			}
			// No cached fragment, so one is built and put through the framework's creation order:
			// onAttach, onCreate, onCreateView, onViewCreated, onActivityCreated.
			if (fragment == null) {
				String url = channelList.get(position).url;
				Bundle bundle = new Bundle();
				bundle.putBoolean("isShowTitle", false);
				bundle.putBoolean("loadDataOnVisible", true);
				// For example, the channel URL after URL.appendURLParam gets "&pca=channel-visit"
				// appended.
				bundle.putString("url",
						URL.appendURLParam(url) + "&pca=" + channelVisitTag);
				bundle.putString("channelName",
						channelList.get(position).name);

				if (channelList.get(position).isNative) {
					fragment = UrlRouter.getPluginFragment(url, bundle); // get native
				}

				// Native channels fall back to a WebFragment when UrlRouter returns null.
				if (fragment == null) {
					fragment = WebFragment.newInstance(bundle);
				}
				// drive the fragment lifecycle by hand, outside a FragmentManager
				fragment.setCoverFragmentManager(fragmentManager);
				// The callback gives the fragment a host bound to the manager's context, with
				// onGetHost returning null.
				FragmentHostCallback host = new FragmentHostCallback(
						fragmentManager.getContext(), new Handler(), 0) {
					@Override
					public Object onGetHost() {
						return null;
					}
				};
				// Util.setField writes these fields by name, since they are not set through a
				// FragmentManager here.
				Util.setField(fragment, "mHost", host);
				Util.setField(fragment, "mParentFragment", parentFragment);
				if (parentFragment != null
						&& parentFragment instanceof BookLibraryFragment) {
					// The fragment starts at the negated vertical offset of the enclosing
					// BookLibraryFragment.
					fragment.mFloatOffset = -((BookLibraryFragment) parentFragment)
							.getVerticalOffset();
				}
				fragment.onAttach((Activity) fragmentManager.getContext());
				// saveState comes from the channel's client when it exists but holds no fragment,
				// so a rebuilt page can restore its earlier state.
				fragment.onCreate(saveState);
				View v = fragment.onCreateView(
						LayoutInflater.from(fragmentManager.getContext()), null,
						null);
				// For a WebFragment the page is the ProgressWebView itself, taken out of whatever
				// parent onCreateView put it in.
				if (fragment instanceof WebFragment) {
					ProgressWebView pwv = ((WebFragment) fragment)
							.getProgressWebView();
					v = pwv;
					if (pwv.getParent() != null) {
						((ViewGroup) pwv.getParent()).removeView(pwv);
					}
				}

				v.setBackgroundDrawable(null);
				if (v.getParent() != null) {
					((ViewGroup) v.getParent()).removeView(v);
				}
				// The wrapped view is stored as mView, so fragment.getView() returns the wrapper
				// from here on.
				v = WrapNoSaveStateFrameLayout.wrap(v);
				Util.setField(fragment, "mView", v);
				fragment.onViewCreated(v, saveState);
				fragment.onActivityCreated(saveState);
				fragment.setParentCallbak(parentFragment);
				// Caching the client on the channel lets the next instantiateItem for this channel
				// skip the build.
				channelList.get(position).mFragmentClient = new FragmentClient(
						fragment);
			}

			View fragmentView = fragment.getView();

			// A cached view may still sit in an old parent, and adding it again would throw.
			if (fragmentView.getParent() != null) {
				((ViewGroup) fragmentView.getParent())
						.removeView(fragmentView);
			}

			// addView triggers a layout; the attachViewToParent path needs the container to be an
			// InterceptScrollViewPager, and it appends at index -1 with no requestLayout, so the
			// two invalidations are what redraw it.
			if (legacyPager || fragment.getView().isLayoutRequested()) {
				container.addView(fragment.getView());
			} else { // reattach the view without triggering a new layout pass
				((InterceptScrollViewPager) container).attachViewToParent(
						fragment.getView(), -1,
						fragment.getView().getLayoutParams());
				ViewCompat.postInvalidateOnAnimation(container);
				ViewCompat.postInvalidateOnAnimation(fragment.getView());
			}

			// destroyItem reads this tag to find the channel, and through it the fragment.
			fragment.getView()
					.setTag(R.id.booklibrary_viewpager_adapter_item,
							channelList.get(position));
			restoreViewState(fragment, saveState);
		}

		if (instantiateCallback != null) {
			instantiateCallback.onInstantiateItem(position);
		}

		// Null is returned only when the channel at this position is null.
		return fragment != null ? fragment.getView() : null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Out-of-range positions get an empty title.
		return channelList != null && position < channelList.size() ? channelList
				.get(position).name
				: "";
	}

	public ArrayList<Channel> getChannelList() {
		return channelList;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Views not in the container have nothing to remove.
		if (container.indexOfChild((View) object) == -1) {
			return;
		}

		View view = (View) object;
		View fragmentView = (View) object;

		if (fragmentView.getParent() != null) {

			Object channelTag = view
					.getTag(R.id.booklibrary_viewpager_adapter_item);

			Channel channel = (Channel) channelTag;
			if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null) {
				// The view is removed when the pager is legacy or the fragment can be recycled.
				// Full teardown runs when the API is below 17 or the fragment can be recycled. In
				// both cases the client drops the fragment, so the next instantiateItem rebuilds
				// it.
				if (legacyPager || channel.mFragmentClient.getFragment().canRecyle()) {
					container.removeView(fragmentView);
					if (android.os.Build.VERSION.SDK_INT < 17 || channel.mFragmentClient.getFragment().canRecyle()) {
						BaseFragment fragment = channel.mFragmentClient.getFragment();
						if (fragment instanceof WebFragment && ((WebFragment) fragment).getWebView() != null) {
							((WebFragment) fragment).getWebView().clearScrollContainersListener();
						}
						// The state is handed to the client before teardown; instantiateItem later
						// reads getSaveState from the same client.
						channel.mFragmentClient.setInitialSavedState(fragment);
						fragment.onDetach();
						fragment.onPause();
						fragment.onStop();
						fragment.onDestroyView();
						fragment.onDestroy();
					}
					channel.mFragmentClient.setfragment(null);
				} else {
					// keep the view alive, only detach it from the pager
					container.clearChildFocus(view);
					((InterceptScrollViewPager) container)
							.detachViewFromParent(view);
					ViewCompat.postInvalidateOnAnimation(container);
					ViewCompat.postInvalidateOnAnimation(view);
				}
			}

		} else {
			container.clearChildFocus(view);
			((InterceptScrollViewPager) container).detachViewFromParent(view);
			ViewCompat.postInvalidateOnAnimation(container);
			ViewCompat.postInvalidateOnAnimation(view);
		}
		// Clearing the tag unlinks the view from its channel once the page is gone.
		view.setTag(R.id.booklibrary_viewpager_adapter_item, null);

	}

	@Override
	public void notifyDataSetChanged() {
		// forceLayout makes isLayoutRequested true, so each cached page goes through addView on
		// its next instantiateItem.
		if (!legacyPager) {
			if(channelList != null) {
				final int childCount = channelList.size();
				for (int i = 0; i < childCount; i++) {
					Channel channel = channelList.get(i);
					if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().getView() != null)
						channelList.get(i).mFragmentClient.getFragment().getView().forceLayout();
				}
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Same forced layout as in notifyDataSetChanged, applied before the observer is
		// registered.
		if (!legacyPager) {
			if(channelList != null) {
				final int childCount = channelList.size();
				for (int i = 0; i < childCount; i++) {
					Channel channel = channelList.get(i);
					if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().getView() != null)
						channelList.get(i).mFragmentClient.getFragment().getView().forceLayout();
				}
			}
		}
		super.registerDataSetObserver(observer);
	}

	@Override
	public int getItemPosition(Object object) {
		// A view still cached on some channel keeps its place (POSITION_UNCHANGED from the base
		// class). Any other view returns POSITION_NONE, so the pager destroys it and instantiates
		// that page again.
		for (int i = 0; i < channelList.size(); i++) {
			if (channelList.get(i).mFragmentClient != null) {
				if (channelList.get(i).mFragmentClient.getFragment() != null && channelList.get(i).mFragmentClient.getFragment().getView() == object) {
					return super.getItemPosition(object);
				}
			}
		}

		return POSITION_NONE;
	}

	/**
	 * Only the first channel holding from is updated. to gets the same setup as a new page but
	 * with no saved state, and its view is not wrapped; from itself gets no lifecycle calls here.
	 */
	public void replaceFragment(BaseFragment from, BaseFragment to) {
		for (int i = 0; i < channelList.size(); i++) {
			Channel channel = channelList.get(i);
			if (channel.mFragmentClient != null
					&& channel.mFragmentClient.getFragment() == from) {
				channel.mFragmentClient.setfragment(to);
				to.setCoverFragmentManager(fragmentManager);
				FragmentHostCallback host = new FragmentHostCallback(
						fragmentManager.getContext(), new Handler(), 0) {
					@Override
					public Object onGetHost() {
						return null;
					}
				};

				Util.setField(to, "mHost", host);
				Util.setField(to, "mParentFragment", parentFragment);

				if (parentFragment != null
						&& parentFragment instanceof BookLibraryFragment) {
					to.mFloatOffset = -((BookLibraryFragment) parentFragment)
							.getVerticalOffset();
				}

				to.onAttach((Activity) fragmentManager.getContext());
				to.onCreate(null);
				// from's current parent, if it is a ViewGroup, serves as the inflation parent.
				View v = to.onCreateView(
						LayoutInflater.from(fragmentManager.getContext()),
						null == from.getView()
								|| !(from.getView().getParent() instanceof ViewGroup) ? null
								: (ViewGroup) from.getView().getParent(),
						null);
				if (v instanceof OnlineCoverView) {
					ProgressWebView pwv = ((OnlineCoverView) v)
							.getProgressWebView();
					v = pwv;
					if (pwv.getParent() != null) {
						((ViewGroup) pwv.getParent()).removeView(pwv);
					}
				}

				Util.setField(to, "mView", v);

				to.onViewCreated(v, null);
				to.onActivityCreated(null);
				if (parentFragment != null
						&& parentFragment instanceof BookLibraryFragment) {
					to.mFloatOffset = -((BookLibraryFragment) parentFragment)
							.getVerticalOffset();
				}
				// The old view is no longer cached, so getItemPosition returns POSITION_NONE for
				// it and the pager instantiates the page again from to.
				notifyDataSetChanged();

				break;
			}
		}

	}

	/**
	 * Set by setPrimaryItem; null until a page with a fragment becomes primary.
	 */
	public BaseFragment getCurrentFragment() {
		return primaryFragment;
	}

	public void clearChannelData() {
		// This local list shadows the field; only ChannelManager's "channel_more" channels are
		// torn down.
		ArrayList<Channel> channelList = ChannelManager
				.getInstance().getFinalData().get("channel_more");
		Channel channel;
		FragmentClient temp;
		if (null != channelList) {
			final int channelListSize = channelList.size();
			for (int i = 0; i < channelListSize; i++) {
				channel = channelList.get(i);
				temp = channel.mFragmentClient;
				if (temp != null) {
					BaseFragment fragment = temp.getFragment();
					if (fragment != null) {
						if (fragment instanceof WebFragment && ((WebFragment) fragment).getWebView() != null) {
							((WebFragment) fragment).getWebView().clearScrollContainersListener();
						}
						fragment.onDetach();
						fragment.onPause();
						fragment.onStop();
						fragment.onDestroyView();
						fragment.onDestroy();
						// The client is cleared only when it held a fragment.
						channel.mFragmentClient = null;
					}
				}
			}
		}
	}

	/**
	 * With a saved state, the view is measured EXACTLY to the pager's measured size and laid out
	 * at (0,0), so the restore runs on views that already have a size. Any Throwable is swallowed,
	 * so a failed restore leaves the page as it was created.
	 */
	private void restoreViewState(BaseFragment fragment, Bundle saveState) {
		if (saveState != null) {
			try {
				final int width = viewPager.getMeasuredWidth();
				final int height = viewPager.getMeasuredHeight();
				final int widthSpecMode = View.MeasureSpec.EXACTLY;
				final int widthSpecSize = width;
				final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
						widthSpecSize, widthSpecMode);
				final int heightSpecMode = View.MeasureSpec.EXACTLY;
				final int heightSpecSize = height;
				final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
						heightSpecSize, heightSpecMode);

				ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
				fragment.getView().setLayoutParams(layoutParams);
				fragment.getView().measure(widthMeasureSpec, heightMeasureSpec);
				fragment.getView().layout(0, 0,
						fragment.getView().getMeasuredWidth(),
						fragment.getView().getMeasuredHeight());
				fragment.onViewStateRestored(saveState);
			} catch (Throwable e) {
			}

		}
	}

	/***
	 * 当子view初始化时回调
	 */
	public interface OnInstantiateItemListener {
		/**
		 * Called at the end of every instantiateItem, even when no page was built.
		 */
		public void onInstantiateItem(int position);
	}

	/**
	 * Only one listener is held; a new one replaces the old.
	 */
	public void setOnInstantiateItemCallBack(OnInstantiateItemListener callback) {
		instantiateCallback = callback;
	}

}
