package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shows and closes the windows ({@link AbsWindow}) of an activity, each under an id, over the
 * activity's content. The window under {@link #ID_MENU} is the menu (e.g. the reader's menu bar).
 * The back key, and the menu key, close the window shown last.
 */
public class WindowControl {

    public static final int ID_MENU = 900000000;

    private final Activity mActivity;
    private final LinkedHashMap<Integer, AbsWindow> mWindows = new LinkedHashMap<Integer, AbsWindow>();

    public WindowControl(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds the window under the id and lays it over the content; nothing happens while a window
     * is shown under that id.
     */
    public void show(int id, AbsWindow window) {
        show(id, window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** As {@link #show(int, AbsWindow)}, laid over the content with the given layout params. */
    public void show(int id, AbsWindow window, FrameLayout.LayoutParams params) {
        if (window == null || mWindows.containsKey(id) || mActivity.isFinishing()) {
            return;
        }
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        window.build(id);
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        content.addView(window, params);
        mWindows.put(id, window);
        window.mControl = this;
        if (window.mListenerWindowStatus != null) {
            window.mListenerWindowStatus.onOpened(id);
        }
        window.onEnterAnimation();
    }

    public void dissmiss(int id) {
        dismiss(id, true);
    }

    public void dismissWithoutAnimation(int id) {
        dismiss(id, false);
    }

    private void dismiss(final int id, boolean animate) {
        final AbsWindow window = mWindows.remove(id);
        if (window == null) {
            return;
        }
        window.close(animate, new Runnable() {
            @Override
            public void run() {
                if (window.getParent() instanceof ViewGroup) {
                    ((ViewGroup) window.getParent()).removeView(window);
                }
                if (window.mListenerWindowStatus != null) {
                    window.mListenerWindowStatus.onClosed(id);
                }
            }
        });
    }

    public boolean isShowing(int id) {
        return mWindows.containsKey(id);
    }

    public AbsWindow getWindow(int id) {
        return mWindows.get(id);
    }

    public boolean hasShowWindow() {
        return !mWindows.isEmpty();
    }

    public boolean hasShowMenu() {
        return mWindows.containsKey(ID_MENU);
    }

    public AbsWindow getMenuWindows() {
        return mWindows.get(ID_MENU);
    }

    /** The menu may open when no window is shown. */
    public boolean canOpenMenu() {
        return mWindows.isEmpty();
    }

    public boolean canShowMenu() {
        return canOpenMenu();
    }

    public boolean canCloseMenu() {
        return hasShowMenu();
    }

    private int getTopId() {
        int top = 0;
        for (Integer id : mWindows.keySet()) {
            top = id;
        }
        return top;
    }

    /**
     * Key events while windows are shown: the top window gets them first; back closes it, and menu
     * closes it when it is the menu. Returns true when the key was used.
     */
    public boolean dispathKey(KeyEvent event) {
        if (mWindows.isEmpty()) {
            return false;
        }
        int topId = getTopId();
        AbsWindow top = mWindows.get(topId);
        if (top.dispatchKeyEvent(event)) {
            return true;
        }
        int keyCode = event.getKeyCode();
        boolean back = keyCode == KeyEvent.KEYCODE_BACK;
        boolean menu = keyCode == KeyEvent.KEYCODE_MENU && topId == ID_MENU;
        if (!back && !menu) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dissmiss(topId);
        }
        return true;
    }

    /** After the multi-window mode changed: the windows lay themselves out again. */
    public void resetByMultiWindow(boolean immersive) {
        for (AbsWindow window : mWindows.values()) {
            window.isImmersive = immersive;
            window.requestLayout();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (AbsWindow window : mWindows.values()) {
            window.requestLayout();
        }
    }

    /** Takes all windows away at once, without animations or callbacks. */
    public void clear() {
        for (AbsWindow window : new ArrayList<AbsWindow>(mWindows.values())) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
        }
        mWindows.clear();
    }
}
