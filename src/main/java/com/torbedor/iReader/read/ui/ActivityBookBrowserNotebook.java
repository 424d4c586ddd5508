/*
 * Full-screen activity that hosts a NotebookBrowserFragment for the file path passed in its
 * intent. onCreate sets up the window before the base class runs. setUpNotebook then layers a
 * fragment container and a loading view over the content area, and starts the fragment only when
 * the file exists. Messages 110001 and 110002, focus loss, closing navigation and bottom-view
 * queries are handed to that fragment when it is the top fragment.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.NavigationListener;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import java.util.ArrayList;

public class ActivityBookBrowserNotebook extends ActivityBase implements NavigationListener {

	private NotebookBrowserFragment notebookFragment;

	private ViewGroup contentView;
	private FrameLayout fragmentContainer;
	private View loadingLayout;
	private View loadingContainer;

	public static String INTENT_EXTRA_FILE_PATH = "FilePath";

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		// 110001 has no break, so it falls through into the 110002 branch. If the fragment is
		// null, ret stays true and the base handler is not consulted.
		switch (msg.what) {
		case 110001: {
		}
		case 110002: {
			if (notebookFragment != null)
				ret = notebookFragment.handleMessage(msg);
		}
			break;
		default:
			ret = false;
		}

		// Any other code, or one the fragment returns false for, falls back to the base activity's
		// handler.
		return ret || super.handleMessage(msg);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window background and flags are changed before super.onCreate, so the base class starts
		// with a transparent window. Full screen is forced only when the reading config hides the
		// system bar.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().getDecorView().setBackgroundDrawable(null);

		restScreenOn();
		if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setGuestureEnable(false);
		super.onCreate(savedInstanceState);

		setUpNotebook();
	}

	private void setUpNotebook() {

		contentView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		fragmentContainer = new WrapNoSaveStateFrameLayout(this);
		fragmentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		fragmentContainer.setBackgroundResource(R.color.cartoon_page_bg);

		loadingLayout = View.inflate(this, R.layout.read_pre_layout, null);
		loadingContainer = loadingLayout.findViewById(R.id.loading_container);

		// The order of these two calls puts the loading layout above the fragment container in the
		// content frame.
		contentView.addView(fragmentContainer);
		contentView.addView(loadingLayout);

		Intent intent = getIntent();
		String filePath = intent.getStringExtra(INTENT_EXTRA_FILE_PATH);

		// When the file is missing, the loading view stays visible and no fragment is created;
		// message 110002 is sent through APP instead.
		if (FILE.isExist(filePath)) {
			loadingContainer.setVisibility(View.GONE);
			notebookFragment = NotebookBrowserFragment.newInstance(filePath);
			getCoverFragmentManager().startFragment(notebookFragment, fragmentContainer);
		} else {
			APP.sendEmptyMessage(110002);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
		if (topFragment != null && topFragment instanceof NotebookBrowserFragment) {
			// Reading progress is saved each time the window loses focus, for example when a
			// dialog or another app covers it.
			if (!hasFocus) {
				((NotebookBrowserFragment) topFragment).saveBookReadPercent();
			}
		}
	}

	@Override
	public void closeNavigation() {
		if (null != getCoverFragmentManager()) {
			BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
			if (topFragment != null && topFragment instanceof NotebookBrowserFragment) {
				((NotebookBrowserFragment) topFragment).closeNavigationBarExt();
			}
		}

	}

	@Override
	public ArrayList<View> getBottomView() {
		// The base result is discarded: only the notebook fragment's views are returned, or null
		// when that fragment is not on top.
		super.getBottomView();
		if (null != getCoverFragmentManager()) {
			BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
			if (topFragment != null && topFragment instanceof NotebookBrowserFragment) {
				return ((NotebookBrowserFragment) topFragment).getBottomViews();
			}
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is set right after finishing, so it replaces the default transition.
		Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
	}

	@Override
	public boolean isReadingPage() {
		return true;
	}

	@Override
	protected boolean isSupportTranslucentBar() {
		return false;
	}

	@Override
	protected boolean isEnableGuesture() {
		return false;
	}

	public static void startNotebook(Activity activity, String filePath) {
		Intent intent = new Intent();
		intent.setClass(activity, ActivityBookBrowserNotebook.class);
		intent.putExtra(INTENT_EXTRA_FILE_PATH, filePath);
		activity.startActivityForResult(intent, 37120);
	}

}
