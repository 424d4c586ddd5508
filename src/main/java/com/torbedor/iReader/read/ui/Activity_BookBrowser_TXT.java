package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * The reader's window. It shows a BookBrowserFragment made from the intent's extras (the book's
 * path under INTENT_EXTRA_FILE_PATH, and where to open it), hands it the keys, and keeps the
 * screen on while the user reads: each key or page turn keeps it on for the system's screen
 * timeout again (mScreenTimeOut), for good while mForceScreenOn is set. The app's messages go
 * to the page on top first. The reader setting's light-up time, when set, replaces the system's
 * timeout, and its screen direction decides the orientation.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {

    public static final String INTENT_EXTRA_FILE_PATH = "FilePath";
    public static final String INTENT_EXTRA_BOOK_ID = "BookID";
    public static final String INTENT_EXTRA_CHAP_INDEX = "ChapIndex";
    public static final String INTENT_EXTRA_GOTO_CHAPTER = "GotoChapter";
    public static final String INTENT_EXTRA_SHELF_HIDE = "ShelfHide";
    public static final String INTENT_EXTRA_ONLINE_READ = "OnlineRead";
    public static final String INTENT_EXTRA_FROM_WEB = "FromWeb";

    /** A chapter was asked for: the reader opens the book there instead of at its last place. */
    public static boolean mLoadChaping;

    private static final int DEFAULT_SCREEN_TIMEOUT = 5 * 60 * 1000;

    /** The system's screen-off timeout in ms, read when the reader comes to the front. */
    public int mScreenTimeOut = DEFAULT_SCREEN_TIMEOUT;

    public final Runnable mOffScreenRunnable = new Runnable() {
        @Override
        public void run() {
            offScreenOn();
        }
    };

    private BookBrowserFragment mFragment;
    private final SparseBooleanArray mActivityRequests = new SparseBooleanArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mLoadChaping = intent.hasExtra(INTENT_EXTRA_CHAP_INDEX);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        mFragment = new BookBrowserFragment();
        mFragment.setArguments(intent.getExtras() == null ? new Bundle() : intent.getExtras());
        getCoverFragmentManager().startFragment(mFragment, container);
    }

    /** Opens the book again from its file, e.g. after its file was fixed. */
    public void reOpenBook(int bookId, String filePath) {
        Intent intent = new Intent(this, Activity_BookBrowser_TXT.class);
        intent.putExtra(INTENT_EXTRA_FILE_PATH, filePath);
        intent.putExtra(INTENT_EXTRA_BOOK_ID, String.valueOf(bookId));
        mLoadChaping = false;
        finish();
        startActivity(intent);
    }

    /** The screen stays on while the book opens. */
    public void onBookOpenStart() {
        restScreenOn();
    }

    /** The book is open: the reading brightness applies. */
    public void onBookOpenSuccess() {
        setBrightnessToConfig();
        restScreenOn();
    }

    public void resetSystemBar() {
        if (mFragment != null) {
            mFragment.resetSystemBar();
        }
    }

    public boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode();
    }

    @Override
    public void setScreenOn() {
        mHandler.removeCallbacks(mOffScreenRunnable);
        super.setScreenOn();
    }

    /** The screen stays on for the reader settings' light-up time, else the system's timeout. */
    @Override
    public void restScreenOn() {
        setScreenOn();
        int lightUp = ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime * 60 * 1000;
        if (!mForceScreenOn) {
            mHandler.postDelayed(mOffScreenRunnable, lightUp > 0 ? lightUp : mScreenTimeOut > 0 ? mScreenTimeOut : DEFAULT_SCREEN_TIMEOUT);
        }
    }

    /** Direction 0 keeps the page upright and 1 on its side; any other value keeps what was asked. */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                break;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /** The page starts some screens on the activity itself (the font list): their results go to the page too. */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mActivityRequests.put(requestCode, true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mActivityRequests.get(requestCode) && mFragment != null) {
            mActivityRequests.delete(requestCode);
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void offScreenOn() {
        mHandler.removeCallbacks(mOffScreenRunnable);
        super.offScreenOn();
    }

    private BaseFragment getTopFragment() {
        return getCoverFragmentManager() == null ? null : getCoverFragmentManager().getTopFragment();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mControl != null && mControl.dispathKey(event)) {
            return true;
        }
        BaseFragment top = getTopFragment();
        if (top != null && top.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return (top != null && top.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return (top != null && top.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (mFragment != null) {
            mFragment.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mOffScreenRunnable);
        super.onDestroy();
    }
}
