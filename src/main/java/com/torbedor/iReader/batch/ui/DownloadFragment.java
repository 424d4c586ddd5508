/*
 * Runs a two-page download screen: page 0 lists finished downloads and page 1 lists running ones,
 * each held in a DownloadManagePanel with its list, manage bar, delete bar and empty view. The
 * constructor creates the presenter, which loads data and pushes it back through the show and
 * update methods here. assembleToolbar must run before onViewCreated, because onViewCreated binds
 * the tab strip it builds to the pager. A manage mode on the finished page animates check boxes
 * into each visible row and slides up a delete bar. Cancel, swiping pages or back leave that mode,
 * and the pager page and list scroll positions are saved and restored through the instance state
 * bundle.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.adapter.DownloadManagePanel;
import com.torbedor.iReader.batch.adapter.DownloadPagerAdapter;
import com.torbedor.iReader.batch.adapter.DownloadRecyclerAdapter;
import com.torbedor.iReader.batch.adapter.DownloadingAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadListPresenter;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import app.statistics.BatchDownloadTracker;
import downloadlistener.DownloadActionListener;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment<DownloadListPresenter> implements DownloadActionListener
{

	/**
	 * Log tag used when updatePauseOrStartButton catches an exception.
	 */
	public static final String TAG = DownloadFragment.class.getSimpleName();

	/**
	 * These values are both indexes into tabs and pager positions, so the order of the adds in
	 * onViewCreated must match them.
	 */
	private static final int TAB_DOWNLOADED = 0;
	private static final int TAB_DOWNLOADING = 1;
	/**
	 * 标题
	 */
	private SlidingTabStrip tabStrip;
	/**
	 * 内容
	 */
	private ZYViewPager viewPager;
	/**
	 * 所有tab的集合，位置[0]为已下载，位置[1]为下载中
	 */
	private List<DownloadManagePanel> tabs;

	/**
	 * Written only in onPageScrolled and read by onBackPress and updateDownloadingStatus. It is
	 * saved under the "viewpager" key, and it stays 0 until the pager reports a scroll.
	 */
	private int currentPage;
	/**
	 * One listener is shared by the manage views of both pages, so cancel and select all always
	 * act on the finished page, whichever page raised them.
	 */
	private final ManageView.ActionListener manageListener = new ManageView.ActionListener()
	{
		@Override
		public void onManageClicked()
		{
			enterManageMode();
			// Tracker calls throughout this class fire only when the presenter's request type is
			// 28.
			if(28 == mPresenter.getReqType()) {
				BatchDownloadTracker.clickManage();
			}
		}

		@Override
		public void onCancelClicked()
		{
			// The exit animation starts first, then the selection counter and the manage bar are
			// reset at once, without waiting for it.
			exitManageMode();
			//清空选中记录
			((DownloadRecyclerAdapter)tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).clearSelectCount();
			tabs.get(TAB_DOWNLOADED).getManageView().reset();
		}

		@Override
		public void onSelectAllClicked(boolean select)
		{
			/**
			 * 全选只作用于已下载页
			 */
			RecyclerView recyclerView = tabs.get(TAB_DOWNLOADED).getRecyclerView();
			// The cast depends on the finished page being built with a DownloadRecyclerAdapter in
			// onViewCreated.
			final DownloadRecyclerAdapter adapter = (DownloadRecyclerAdapter) recyclerView.getAdapter();
			//更新数据,此时数据并未同步显示
			adapter.selectAll(select);
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			// Only rows currently laid out get their check box changed directly, and positions
			// with no view come back null and are skipped.
			int first = layoutManager.findFirstVisibleItemPosition();
			int last = layoutManager.findLastVisibleItemPosition();
			for(int i = first; i <= last; i++)
			{
				//子View
				View child = layoutManager.findViewByPosition(i);
				if(child != null)
				{
					//更新相应的View
					ThreeStateCheckBox checkBox = (ThreeStateCheckBox) child.findViewById(R.id.cb_download);
					// Status 1 shows checked and 0 shows unchecked, following the select flag.
					checkBox.setCheckStatus(select ? 1 : 0);
				}
			}
			//延迟刷新列表
			getHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The full rebind runs 200 ms later, so the direct check box changes above
					// show first and off-screen rows catch up afterwards.
					adapter.notifyDataSetChanged();
				}
			}, 200);
		}

		@Override
		public void onPauseAllClicked()
		{
			// When Util.inQuickClick reports a rapid repeat tap, both the tracker call and the
			// presenter call are skipped.
			if(!Util.inQuickClick())
			{
				if(28 == mPresenter.getReqType()) {
					BatchDownloadTracker.clickPause();
				}
				mPresenter.onPauseAllClicked();
			}
		}

		@Override
		public void onStartAllClicked()
		{
			if(!Util.inQuickClick())
			{
				if (28 == mPresenter.getReqType()) {
					BatchDownloadTracker.clickStart();
				}
				mPresenter.onStartAllClicked();
			}
		}

		@Override
		public void onClearAllClicked()
		{
			if(28 == mPresenter.getReqType()) {
				BatchDownloadTracker.clickClear();
			}
			// Asks for confirmation before clearing. The answer comes back as an event type from
			// the dialog footer.
			APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.warn_download_clear_all)
					, R.array.alert_btn_clear, new IDefaultFooterListener()
					{
						@Override
						public void onEvent(int eventType, Object object)
						{
							// Event type 12 returns at once, and any type other than 11 also ends
							// without clearing.
							if(eventType == 12)
							{
								return;
							}
							boolean confirm = eventType == 11;
							if(confirm)
							{
								((DownloadingAdapter) tabs.get(1).getRecyclerView().getAdapter()).clearAllTask();
								// Rows are removed from the running list's adapter first, which is
								// index 1 as in TAB_DOWNLOADING, and then the presenter clears its
								// running tasks.
								mPresenter.clearAllRunningTask();
							}
						}
					}, null);
		}
	};

	//=================================供基类调用, BEGIN==========================================//

	public DownloadFragment()
	{
		// The presenter is made here and is handed this fragment, so mPresenter exists before any
		// lifecycle callback or listener uses it.
		DownloadListPresenter presenter = new DownloadListPresenter(this);
		this.setPresenter(presenter);
	}

	@Override
	public void assembleToolbar()
	{
		// The strip is created here and added to the toolbar's center, and onViewCreated later
		// binds it to the pager.
		tabStrip = new SlidingTabStrip(getActivity());
		tabStrip.setIndicatorColor(ContextCompat.getColor(getActivity(),R.color.sliding_tab_rip_indicator_color));
		tabStrip.setBottomBorderColor(ContextCompat.getColor(getActivity(),R.color.transparent));
		// 设置底部边线大小
		tabStrip.setBottomBorderHeight(getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_bottom_border_height));
		// 设置指示器Height
		tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_indicator_height));
		// 设置Tab Padding
		tabStrip.setTabPaddingLeftRight(getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_text_padding));
		tabStrip.enableExpand(true);
		tabStrip.onThemeChanged(true);
		mToolbar.addCenteredCustomView(tabStrip);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view itself.
		return inflater.inflate(R.layout.fragment_download, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		viewPager = (ZYViewPager) findViewById(R.id.view_pager);


		//初始化所有的tab
		tabs = new ArrayList<>();
		// Both adapters share the same presenter, so row actions on either page reach one object.
		DownloadRecyclerAdapter downloadedAdapter = new DownloadRecyclerAdapter(getActivity(), mPresenter);
		DownloadingAdapter downloadingAdapter = new DownloadingAdapter(mPresenter);
		// Inserting at the constant indexes keeps tabs in the order that the rest of the class
		// relies on.
		tabs.add(TAB_DOWNLOADED, new DownloadManagePanel(getActivity(), "已下载", downloadedAdapter));
		tabs.add(TAB_DOWNLOADING, new DownloadManagePanel(getActivity(), "下载中", downloadingAdapter));
		// The fragment receives the running adapter's row callbacks in onClickDownload and
		// onClearDownload.
		downloadingAdapter.setListener(this);
		DownloadPagerAdapter pagerAdapter = new DownloadPagerAdapter(tabs, TAB_DOWNLOADING);
		viewPager.setAdapter(pagerAdapter);
		// With the limit at tabs.size(), which is 2, neither page's views are destroyed on a
		// swipe, so both lists stay available to the restore and update code.
		viewPager.setOffscreenPageLimit(tabs.size());
		// Binding needs the pager adapter set first, because the strip builds its titles from it.
		tabStrip.setViewPager(viewPager);
		// tab标题字号设为16
		tabStrip.setTabTextSize(16);

		//初始化delete Count为0，隐藏删除栏
		tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(0);
		// Both delete bars start hidden and show only in manage mode. The finished page's counter
		// is zeroed just before.
		tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADING).getDeleteView().setVisibility(View.GONE);

		//初始化所有切换操作
		initListeners();
		// The screen opens on the running page.
		viewPager.setCurrentItem(TAB_DOWNLOADING);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tabs is null if the view was never created, and then nothing is saved, not even the
		// page.
		if (tabs != null) {
			// 保存recyclerview
			for (int i = 0; i < tabs.size(); i++) {
				DownloadManagePanel downloadManagePanel = tabs.get(i);
				RecyclerView recyclerView = downloadManagePanel.getRecyclerView();
				// Empty or missing lists write no keys, so the restore later reads the getInt
				// default of 0 for them.
				if (recyclerView != null && recyclerView.getChildCount() != 0) {
					// Gap between the list's bottom and its last child's bottom. With a list
					// bottom of 1000 and a child bottom of 1040, this stores -40 under
					// "RecyclerView0ScrollY" for page 0.
					int scrollY = recyclerView.getBottom() - recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom();
					outState.putInt("RecyclerView" + String.valueOf(i) + "ScrollY", scrollY);
					// The last visible position is stored with the offset so the restore can first
					// bring that row on screen and then shift by the offset.
					int scrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
					outState.putInt("RecyclerView" + String.valueOf(i) + "lastPosition", scrollPosition);
				}
			}
			// 手动保存viewpager的当前页
			outState.putInt("viewpager", currentPage);
		}
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (tabs != null && !tabs.isEmpty() && savedInstanceState != null) {
			// If the key is absent, the current page value is kept.
			currentPage = savedInstanceState.getInt("viewpager", currentPage);
			if (viewPager.getAdapter() != null) {
				// The page is set before the lists are scrolled, and the adapter refresh follows
				// so the pager redraws its pages.
				viewPager.setCurrentItem(currentPage);
				viewPager.getAdapter().notifyDataSetChanged();
			}
			// 延迟
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 恢复RecyclerView的位置
					if(tabs != null){
						for (int i = 0; i < tabs.size(); i++) {
							DownloadManagePanel downloadManagePanel = tabs.get(i);
							if (null != downloadManagePanel) {
								RecyclerView recyclerView = downloadManagePanel.getRecyclerView();
								if (null != recyclerView && recyclerView.getVisibility() == View.VISIBLE) {
									// A missing key reads 0, so a list saved while empty goes back
									// to the top.
									recyclerView.scrollToPosition(savedInstanceState.getInt("RecyclerView" + String.valueOf(i) + "lastPosition"));
								}
							}
						}
					}
				}
			}, 100);
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 恢复RecyclerView的滚动偏移
					if(tabs != null){
						for (int i = 0; i < tabs.size(); i++) {
							DownloadManagePanel downloadManagePanel = tabs.get(i);
							if (null != downloadManagePanel) {
								RecyclerView recyclerView = downloadManagePanel.getRecyclerView();
								if (null != recyclerView && recyclerView.getVisibility() == View.VISIBLE) {
									// Continuing the example above, a stored -40 scrolls the list
									// up by 40 pixels after the jump to the saved row.
									recyclerView.scrollBy(0,savedInstanceState.getInt("RecyclerView"+String.valueOf(i)+"ScrollY"));
								}
							}
						}
					}
				}
			}, 200);
		}
	}

	/**
	 * Shows or hides the base class progress dialog with the delete-in-progress message.
	 */
	public void showLoadingView(boolean show)
	{
		if(show)
		{
			showProgressDialog(getString(R.string.message_delete_process));
		} else
		{
			hideProgressDialog();
		}
	}

	//=================================供基类调用, END==========================================//

	//=================================辅助方法, BEGIN==========================================//

	private void initListeners()
	{
		// The strip forwards the pager's page events to this delegate.
		tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// onPageScrolled fires on every scroll frame, so currentPage and the tracker call
				// follow each frame. During a swipe, position is the page at the left edge, so
				// going from page 0 to page 1 keeps it 0 until the swipe settles.
				currentPage = position;
				// Request type 28 reports through showCartDownloading, and every other type
				// through showDownload, each with the page position.
				if(28 == mPresenter.getReqType()) {
					BatchDownloadTracker.showCartDownloading(position);
				}else {
					BatchDownloadTracker.showDownload(position);
				}
				// 退出管理模式
				if(tabs.get(TAB_DOWNLOADED).getManageView().isModeOn())
				{
					//关闭管理模式
					tabs.get(TAB_DOWNLOADED).getManageView().toggleMode();
					//更新ManageView状态
					tabs.get(TAB_DOWNLOADED).getManageView().reset();
					//RecyclerView进入非管理状态
					((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).multiModeOn(false);
					((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).clearSelectCount();

					//清空并隐藏计数器
					tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(0);
					tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
				}
			}

			// Nothing is done on selection, because currentPage is kept in onPageScrolled instead.
			@Override
			public void onPageSelected(int position)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
			}
		});
		tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener()
		{
			@Override
			public void onTabClick(int position)
			{
				// Tapping the tab of the page already shown does nothing.
				if(viewPager.getCurrentItem() != position)
				{
					//相距不超过两页时平滑切换
					boolean smoothScroll = Math.abs(viewPager.getCurrentItem() - position) <= 2;
					viewPager.setCurrentItem(position, smoothScroll);
				}
			}
		});


		// Both manage views share manageListener, so the running page's pause, start and clear
		// buttons go through the same object.
		tabs.get(TAB_DOWNLOADED).getManageView().setActionListener(manageListener);
		tabs.get(TAB_DOWNLOADING).getManageView().setActionListener(manageListener);
		tabs.get(TAB_DOWNLOADED).getDeleteView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The adapter's whole list is passed to the presenter, and which entries get
				// deleted is decided there.
				List<DownloadData> list = ((DownloadRecyclerAdapter)tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).getList();
				mPresenter.deleteBookList(list);
				if(28 == mPresenter.getReqType()) {
					BatchDownloadTracker.clickBatchDelete();
				}
			}
		});
	}

	private void enterManageMode()
	{
		// Does nothing when the finished list is missing. Otherwise it animates each visible row,
		// and then the delete bar.
		if(tabs.get(TAB_DOWNLOADED)!=null && tabs.get(TAB_DOWNLOADED).getRecyclerView() !=null) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) tabs.get(TAB_DOWNLOADED).getRecyclerView().getLayoutManager();
			int first = layoutManager.findFirstVisibleItemPosition();
			int last = layoutManager.findLastVisibleItemPosition();

			// Rows with no laid-out view are skipped. Rows scrolled in later get their look from
			// the adapter once multi mode is on.
			for (int i = first; i <= last; i++) {
				//子View
				View child = layoutManager.findViewByPosition(i);
				if (child != null) {
					final ThreeStateCheckBox checkBox = (ThreeStateCheckBox) child.findViewById(R.id.cb_download);
					LinearLayout content = (LinearLayout) child.findViewById(R.id.ll_download_content);

					//设为可见
					checkBox.setVisibility(View.VISIBLE);
					//但先透明
					checkBox.setAlpha(0f);
					//内容右移
					ObjectAnimator animator2 = ObjectAnimator.ofFloat(content, "translationX", 0, getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
					// The check box grows from nothing while the row content slides right by the
					// download_manage_view_height dimension.
					ObjectAnimator animator3 = ObjectAnimator.ofFloat(checkBox, View.SCALE_X, 0.0f, 1.0f);
					ObjectAnimator animator4 = ObjectAnimator.ofFloat(checkBox, View.SCALE_Y, 0.0f, 1.0f);
					ObjectAnimator animator5 = ObjectAnimator.ofFloat(checkBox, View.ALPHA, 0f, 1f);
					//延迟显示
					animator3.setStartDelay(100);
					animator4.setStartDelay(100);
					animator5.setStartDelay(100);
					//动画集合
					AnimatorSet set = new AnimatorSet();
					set.playTogether(animator2, animator3, animator4, animator5);
					// setDuration on the set applies to every child animator, but the start delays
					// set above still apply.
					set.setDuration(200);
					// A final copy of the loop index, so the listener can tell whether it belongs
					// to the first visible row.
					final int finalI1 = i;
					set.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							// Each row's animation sets the presenter's animating flag on start
							// and clears it on end or cancel.
							mPresenter.setTransAnimating(true);
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							//第一个子View开启管理模式
							if (finalI1 == first)
							{
								((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).multiModeOn(true);
							}
							// Only the first visible row's listener switches the adapter into
							// multi mode, so the rebind happens once and not once per row.
							mPresenter.setTransAnimating(false);
							checkBox.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
							//第一个子View开启管理模式
							if (finalI1 == first)
							{
								((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).multiModeOn(true);
							}
							mPresenter.setTransAnimating(false);
							checkBox.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{

						}
					});
					//启动动画
					set.start();
				}
			}

			//删除按钮动画
			final DeleteView deleteView = tabs.get(TAB_DOWNLOADED).getDeleteView();
			// The bar is made visible before it slides, moving up from one bar height below its
			// place to 0 over 200 ms.
			deleteView.setVisibility(View.VISIBLE);
			ObjectAnimator animator = ObjectAnimator.ofFloat(deleteView, "translationY", getResources().getDimensionPixelSize(R.dimen.download_delete_view_height), 0).setDuration(200);
			animator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					deleteView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					deleteView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			});
			animator.start();
		}
	}

	private void exitManageMode()
	{
		// Reverses enterManageMode: check boxes shrink and fade while the content slides back, all
		// over 200 ms with no delay.
		if(tabs.get(TAB_DOWNLOADED)!=null && tabs.get(TAB_DOWNLOADED).getRecyclerView() !=null) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) tabs.get(TAB_DOWNLOADED).getRecyclerView().getLayoutManager();
			int first = layoutManager.findFirstVisibleItemPosition();
			int last = layoutManager.findLastVisibleItemPosition();

			for (int i = first; i <= last; i++) {
				View child = layoutManager.findViewByPosition(i);
				if (child != null) {
					final ThreeStateCheckBox checkBox = (ThreeStateCheckBox) child.findViewById(R.id.cb_download);
					LinearLayout content = (LinearLayout) child.findViewById(R.id.ll_download_content);
					//逐渐缩小
					ObjectAnimator animatorCheckBoxWidth = ObjectAnimator.ofFloat(checkBox, View.SCALE_X, 1.0f, 0.0f);
					ObjectAnimator animatorCheckBoxHeight = ObjectAnimator.ofFloat(checkBox, View.SCALE_Y, 1.0f, 0.0f);
					ObjectAnimator animator4 = ObjectAnimator.ofFloat(checkBox, View.ALPHA, 1f, 0f);
					ObjectAnimator animator5 = ObjectAnimator.ofFloat(content, "translationX", getResources().getDimensionPixelSize(R.dimen.download_manage_view_height), 0);
					AnimatorSet set = new AnimatorSet();
					set.playTogether(animatorCheckBoxWidth, animatorCheckBoxHeight, animator4, animator5);
					set.setDuration(200);

					final int finalI = i;
					set.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							// Same flag handling as on entry, so the presenter sees the flag set
							// while the exit animations run.
							mPresenter.setTransAnimating(true);
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							//第一个子View关闭管理模式
							if (finalI == first)
							{
								((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).multiModeOn(false);
							}
							// As on entry, only the first visible row's listener takes the adapter
							// out of multi mode.
							mPresenter.setTransAnimating(false);
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
							//第一个子View关闭管理模式
							if (finalI == first)
							{
								((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).multiModeOn(false);
							}
							mPresenter.setTransAnimating(false);
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{

						}
					});
					//启动动画
					set.start();
				}
			}

			//删除按钮动画
			final DeleteView deleteView = tabs.get(TAB_DOWNLOADED).getDeleteView();
			// The bar slides down by its own height and is set GONE on end or cancel, so it stops
			// taking taps.
			ObjectAnimator animator = ObjectAnimator.ofFloat(deleteView, "translationY", 0, getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
			animator.setDuration(200).addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					deleteView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					deleteView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			});
			animator.start();
		}
	}

	//=================================辅助方法, END==========================================//

	//=================================更新UI数据, BEGIN==========================================//

	public void showDownloadedView(List<? extends DownloadData> downloaded, String storage)
	{
		// A non-empty list shows the list and the manage bar and hides the empty view. An empty
		// list hides the list, the manage bar and the delete bar.
		if(!downloaded.isEmpty())
		{
			//数据不为空，显示
			tabs.get(TAB_DOWNLOADED).getRecyclerView().setVisibility(View.VISIBLE);
			tabs.get(TAB_DOWNLOADED).getManageView().setVisibility(View.VISIBLE);
			tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.GONE);
			// While the delete bar is shown with select all on, the counter first takes the new
			// list size.
			if(tabs.get(TAB_DOWNLOADED).getDeleteView().getVisibility()==View.VISIBLE && tabs.get(TAB_DOWNLOADED).getManageView().isSelectAll())
			{
				tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(downloaded.size());
			}
			DownloadRecyclerAdapter recyclerAdapter = (DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter();
			// The select-all flag is passed with the data so new rows can start checked when
			// select all is active.
			recyclerAdapter.updateDataSet(downloaded,tabs.get(TAB_DOWNLOADED).getManageView().isSelectAll());
			recyclerAdapter.notifyDataSetChanged();
			// The counter then takes the adapter's delete count, and the adapter's selection
			// counter is cleared.
			tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(recyclerAdapter.getDelCount());
			recyclerAdapter.clearSelectCount();
			// The manage bar shows the book count, the storage text and the request type.
			tabs.get(TAB_DOWNLOADED).getManageView().setBookCountAndStorageSpace(downloaded.size(), storage,mPresenter.getReqType());
		} else
		{
			tabs.get(TAB_DOWNLOADED).getRecyclerView().setVisibility(View.GONE);
			tabs.get(TAB_DOWNLOADED).getManageView().setVisibility(View.GONE);
			tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.VISIBLE);
			tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.GONE);
			tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
		}
	}

	/**
	 * Same show and hide pattern as the finished page, without any delete counter handling.
	 */
	public void showDownloadingView(List<? extends DownloadData> downloading)
	{
		if(!downloading.isEmpty())
		{
			//数据不为空，显示
			tabs.get(TAB_DOWNLOADING).getRecyclerView().setVisibility(View.VISIBLE);
			tabs.get(TAB_DOWNLOADING).getManageView().setVisibility(View.VISIBLE);
			tabs.get(TAB_DOWNLOADING).getEmptyView().setVisibility(View.GONE);
			DownloadingAdapter recyclerAdapter = (DownloadingAdapter)tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter();
			// The listener is set again on each update, which keeps row callbacks pointing at this
			// fragment.
			recyclerAdapter.setListener(this);
			recyclerAdapter.updateDataSet(downloading);
		} else
		{
			tabs.get(TAB_DOWNLOADING).getRecyclerView().setVisibility(View.GONE);
			tabs.get(TAB_DOWNLOADING).getManageView().setVisibility(View.GONE);
			tabs.get(TAB_DOWNLOADING).getEmptyView().setVisibility(View.VISIBLE);
		}
	}

	public void updateDownloadingStatus(String bookId, int chapterId, int downloadStatus, int progress)
	{
		// Updates are dropped only when the running page is not current and the status is 1. With
		// currentPage 0 and status 1 the update is skipped, while status 2 goes through.
		if(currentPage == TAB_DOWNLOADING || 1 != downloadStatus)//当前在下载中页面，或状态不为1时更新
		{
			// A hidden list, such as one showing the empty view, gets no row updates.
			if(tabs.get(TAB_DOWNLOADING).getRecyclerView().getVisibility() == View.VISIBLE)
			{
				DownloadingAdapter recyclerAdapter = (DownloadingAdapter)tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter();
				recyclerAdapter.updateDataSet(bookId, chapterId, downloadStatus, progress);
			}
		}
	}

	public void updatePauseOrStartButton(boolean isPauseOrStart)
	{
		// Any exception is logged with TAG instead of being thrown; for example, a call before
		// onViewCreated, while tabs is still null, ends up here.
		try
		{
			//切换下载中页面的全部暂停/全部开始按钮
			tabs.get(TAB_DOWNLOADING).getManageView().togglePauseOrStartAllButton(isPauseOrStart);
		}catch (Exception e){
			LOG.E(TAG, "updatePauseOrStartButton "+e.getMessage());
		}
	}

	@Override
	public void onClickDownload(DownloadData book)
	{
		// Row clicks on the running page go straight to the presenter.
		mPresenter.onClickDownload(book);
	}

	@Override
	public void onClearDownload(DownloadData book)
	{
		((DownloadingAdapter)this.tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter()).clearTask(book);
		// The row leaves the adapter first, and then the presenter clears the task.
		mPresenter.onClearDownload(book);
	}

	//=================================更新空视图, BEGIN==========================================//

	public void showIngEmptyView()
	{
		// Hides the running page's list, manage bar and delete bar, zeroes its counter, and shows
		// the empty view.
		tabs.get(TAB_DOWNLOADING).getRecyclerView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADING).getManageView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADING).getDeleteView().setDeleteCount(0);
		tabs.get(TAB_DOWNLOADING).getDeleteView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADING).getEmptyView().setVisibility(View.VISIBLE);
		// Request type 28 picks the cartoon wording for the empty message, and every other type
		// picks the general one.
		tabs.get(TAB_DOWNLOADING).getEmptyView().setText((28 == mPresenter.getReqType())
				?getString(R.string.downloading_cartoon_empty):getString(R.string.downloading_empty));
	}

	public void showDownloadedEmptyView()
	{
		// The same reset as showIngEmptyView, applied to the finished page.
		tabs.get(TAB_DOWNLOADED).getRecyclerView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADED).getManageView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(0);
		tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
		tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.VISIBLE);
		tabs.get(TAB_DOWNLOADED).getEmptyView().setText((28 == mPresenter.getReqType())
				?getString(R.string.downloaded_cartoon_empty):getString(R.string.downloaded_empty));
	}

	//=================================更新UI数据, END==========================================//

	public DownloadManagePanel getDownloadingTab()
	{
		// Gives outside code the running page's panel.
		return tabs.get(TAB_DOWNLOADING);
	}

	public void updateDownloadedSelectAll(boolean isSelectAll)
	{
		// Sets the select-all state shown in the finished page's manage bar.
		tabs.get(TAB_DOWNLOADED).getManageView().selectAll(isSelectAll);
	}

	public void updateDownloadedDelCount(int count)
	{
		// Negative counts are ignored, and the delete bar keeps its last value.
		if(count>=0) {
			tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(count);
		}
	}

	@Override
	public boolean onBackPress()
	{
		// Back is consumed only on the finished page while manage mode is on. It leaves the mode
		// at once, without animation, and returns true so the base class does not handle the
		// press.
		if(currentPage == TAB_DOWNLOADED && tabs.get(TAB_DOWNLOADED).getManageView().isModeOn())
		{
			tabs.get(TAB_DOWNLOADED).getManageView().toggleMode();
			tabs.get(TAB_DOWNLOADED).getManageView().reset();
			((DownloadRecyclerAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).multiModeOn(false);
			tabs.get(TAB_DOWNLOADED).getDeleteView().setDeleteCount(0);
			tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);

			return true;
		}

		// In every other case the base class decides what back does.
		return super.onBackPress();
	}

}
