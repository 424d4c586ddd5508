/*
 * Process-wide queue of pending fragment popups that shows at most one at a time, tracked as the
 * current popup. Popups enter through postShow and leave through postDismiss or when they fail the
 * show checks. A shown popup stays in the pending list until it is dismissed, and after a
 * dismissal showWindows or showNextWindow must be called to move on.
 */
package app.popup;

import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.globalDialog.GlobalDialog;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.bookshelf.FragmentPopup;

import java.util.ArrayList;
import java.util.List;

public class PopupQueue {

	private static PopupQueue instance = new PopupQueue();

	private FragmentPopup current;
	private List<FragmentPopup> windows = new ArrayList<FragmentPopup>();

	public PopupQueue() {
	}

	public static PopupQueue getInstance() {
		return instance;
	}

	/**
	 * 显示弹出窗
	 */
	public void showWindows() {
		if (current == null) {
			showNextWindow();
		} else if (!current.isShowing()) {
			showWindow(current);
		}
	}

	/**
	 * 显示弹高优先级的出窗
	 */
	public void showNextWindow() {
		if (windows.size() == 0) {
			return;
		}

		FragmentPopup windowCallBack = findHighestPriority();
		if (windowCallBack != null && canWindowShow(windowCallBack)) {
			windowCallBack.show();
			current = windowCallBack;
		} else if (windowCallBack != null) {
			windows.remove(windowCallBack);
		}
	}

	/**
	 * 队列中是否有待显示的弹窗
	 */
	public boolean hasWindowShow() {
		return windows.size() != 0;
	}

	/**
	 * 显示一个弹出窗
	 */
	public void showWindow(FragmentPopup window) {
		if (window == null) {
			current = null;
		} else {
			window.show();
			current = window;
		}
	}

	/**
	 * 准备显示一个弹出窗
	 */
	public void postShow(FragmentPopup window) {
		if (window != null) {
			// Duplicates are ignored, so posting the same popup twice queues it once.
			if (!windows.contains(window))
				windows.add(window);
			// Shows immediately only when nothing is current; otherwise the popup waits for
			// showWindows or showNextWindow.
			if (current == null && canWindowShow(window)) {
				showWindow(window);
			}
		}
	}

	/**
	 * 取消显示一个弹出窗
	 */
	public void postDismiss(FragmentPopup window) {
		if (window != null) {
			if (windows.contains(window)) {
				windows.remove(window);
			}
			window.dismiss();
			// Current is cleared only when it is the dismissed window, and the next popup is not
			// shown here.
			if (current == window) {
				current = null;
			}
		}
	}

	/**
	 * 判断是否能够弹出窗口
	 */
	private boolean canWindowShow(FragmentPopup window) {
		BaseFragment fragment = window.getFragment();

		if (fragment == null) {
			 // A popup whose fragment has been collected can never show, so it is purged from the
			 // queue here and false is returned.
			 if (windows.contains(window)) {
				 windows.remove(window);
			 }
		} else {
			// Every condition must hold: no global dialog open, bookshelf tab active, main tab
			// fragment on top of the cover stack, no guide popup counted, and the popup's own
			// canShow, checked last.
			return !GlobalFieldRely.isShowingGlobalDialog
					&& !GlobalDialog.isShowingDialog
					&& MainTabConfig.isInBookShelf()
					&& fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment
					&& GuidePopupManager.mShowCount == 0
					&& window.canShow();
		}

		return false;
	}

	/**
	 * 获取队列中优先级高的弹窗
	 */
	private FragmentPopup findHighestPriority() {
		FragmentPopup window = null;
		for (FragmentPopup callBack : windows) {
			if (window == null) {
				window = callBack;
			} else if (callBack.getPriority() < window.getPriority()) {
				window = callBack;
			}
		}
		return window;
	}

	public boolean isShowWindow() {
		return current != null;
	}

}
