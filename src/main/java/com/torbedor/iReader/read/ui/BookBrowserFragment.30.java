package com.torbedor.iReader.read.ui;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    private BookBrowserHelper browserHelper;
    private GuideHelper guideHelper;
    private boolean enabled;
    private boolean active;
    private int state;
    private float ratio;
    public BookView mBookView;
    public LayoutCore mCore;
    private boolean ready;
    private boolean handled;
    // Set once the idea list has no more pages to load, or loading failed
    private boolean hasReported = false;
    boolean flag = false;

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * The reflected field is cached once found. While it is missing, every call repeats the
         * lookup.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class cClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = cClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * This is a no-op unless isButtonBrightnessSupported has already found the field.
         * Reflection errors are printed and swallowed.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            return;
        }
    }

    class CancelDownloadCallback implements APP.ProgressCancelListener {
        CancelDownloadCallback() {
        }

        @Override // com.torbedor.iReader.app.APP.ProgressCancelListener
        public void onCancel(Object bookPath) {
            ChapDownloadManager.getInstance().cancelTask((String) bookPath);
            BookBrowserFragment.this.mCore.onStopAutoScroll();
            BookBrowserFragment.this.mCore.notifyDownLoadChapFinish(false);
        }
    }

    class CancelExitListener implements APP.ProgressCancelListener {
        CancelExitListener() {
        }

        @Override // com.torbedor.iReader.app.APP.ProgressCancelListener
        public void onCancel(Object param) {
            // The failure code is reported before the host activity is finished.
            BookBrowserFragment.this.failWithCode(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    public class IdeaAdapter extends BaseAdapter {

        class IdeaClickListener implements View.OnClickListener {
            IdeaClickListener() {
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The view tag must hold an IdeaItem. For the user's own idea, the current
                // account's avatar and frame are used instead of the item's.
                IdeaItem ideaItem = (IdeaItem) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", ideaItem.getUserId());
                bundle.putString("userIcon",
                        ideaItem.isOrthersIdea() ? ideaItem.getUserIcon() : Account.getInstance().getUserAvatar());
                bundle.putString("avatarFrame", ideaItem.isOrthersIdea() ? ideaItem.getUserAvatarUrl()
                        : AvatarFrameManager.getInstance().getData().mAvatarFramPicUrl);
                UrlRouter.startActivityOrFragmentForResult(BookBrowserFragment.this.getActivity(),
                        UrlRouter.makePluginUrl("pluginwebdiff_freebookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
    }

    public interface IdeaListCallback {
        void loadMoreAgain();

        void updateListViewUI(ListView listView, ArrayList<IdeaItem> arrayList);
    }

    /**
     * Views and resources are held weakly, so a pending load does not keep them alive after the
     * screen closes.
     */
    private class IdeaLoadCallback implements IdeaManager.OnIdeasLoadedListener {
        private WeakReference<ListView> listViewRef;
        private WeakReference<Resources> resourcesRef;
        private WeakReference<View> footViewRef;
        private WeakReference<TextView> centerTipRef;
        private IdeaListCallback updateListener;
        private boolean fromParagraphClick;

        public void setUpdateListener(IdeaListCallback callback) {
            updateListener = callback;
        }

        public IdeaLoadCallback(ListView listView, TextView centerTip, Resources resources, View foot,
                boolean isParagraph) {
            this.listViewRef = new WeakReference<>(listView);
            this.centerTipRef = new WeakReference<>(centerTip);
            this.resourcesRef = new WeakReference<>(resources);
            this.footViewRef = new WeakReference<>(foot);
            this.fromParagraphClick = isParagraph;
        }

        @Override // com.torbedor.iReader.idea.IdeaManager.OnIdeasLoadedListener
        public void onIdeasLoaded(boolean isSuccess, ArrayList<IdeaItem> list, int pageIndex, int pageTotal,
                boolean pageEnd) {
            boolean isListEmpty;
            // Any view or resources reference cleared means the screen is gone, so the result is
            // dropped. The footer reference is not part of this check.
            if (this.listViewRef == null || this.listViewRef.get() == null || this.centerTipRef == null
                    || this.centerTipRef.get() == null || this.resourcesRef == null || this.resourcesRef.get() == null) {
                return;
            }
            if (isSuccess) {
                IdeaAdapter adapter = BookBrowserFragment.this.getAdapterFor(this.listViewRef.get(),
                        this.fromParagraphClick);
                if (adapter != null && list != null && list.size() > 0) {
                    // Emptiness is read before setList, so updateListViewUI runs only when page 1
                    // fills an empty adapter, not on later pages or reloads.
                    if (adapter.getCount() == 0) {
                        isListEmpty = true;
                    } else {
                        isListEmpty = false;
                    }
                    adapter.setList(list, pageIndex);
                    if (isListEmpty && pageIndex == 1) {
                        this.updateListener.updateListViewUI(this.listViewRef.get(), list);
                    }
                }
                // The loading footer is added once, after page 1, and only when more pages remain.
                if (!pageEnd && pageIndex == 1) {
                    BookBrowserFragment.this.showFootLoading(this.listViewRef.get(), this.footViewRef.get());
                }
                // Last page: further load-more is stopped by detaching the scroll listener. Lists
                // of 15 or more items keep the footer showing the end text. Shorter lists lose the
                // footer.
                if (pageEnd) {
                    BookBrowserFragment.this.hasReported = true;
                    this.listViewRef.get().setOnScrollListener(null);
                    if (adapter.getCount() >= 15) {
                        BookBrowserFragment.this.showFootError(this.listViewRef.get(), this.footViewRef.get(),
                                APP.getResources().getString(com.vellelor.xincao.midu.R.string.idea_loading_end));
                    } else if (this.listViewRef.get().getFooterViewsCount() > 0) {
                        // If removing the footer throws, it is hidden instead (8 is View.GONE) so
                        // it takes no space.
                        try {
                            this.listViewRef.get().removeFooterView(this.footViewRef.get());
                        } catch (Throwable e) {
                            if (this.footViewRef.get() != null) {
                                this.footViewRef.get().setVisibility(8);
                            }
                        }
                    }
                } else {
                    BookBrowserFragment.this.hasReported = false;
                }
                // The empty state appears only when page 1 returned nothing and the adapter holds
                // nothing. The list goes INVISIBLE (4) and the tip shows the all-deleted text.
                if ((list != null && list.size() != 0) || pageIndex > 1 || adapter.getCount() != 0) {
                    this.centerTipRef.get().setText("");
                } else {
                    this.listViewRef.get().setVisibility(4);
                    this.centerTipRef.get().setText(
                            this.resourcesRef.get().getString(com.vellelor.xincao.midu.R.string.idea_delete_all));
                }
                // After a success the tip is disabled, so it no longer reacts to taps.
                this.centerTipRef.get().setEnabled(false);
                return;
            }
            // On failure no more pages load. A retry footer is shown only if a footer is still
            // attached.
            BookBrowserFragment.this.hasReported = true;
            if (this.listViewRef.get().getFooterViewsCount() > 0) {
                BookBrowserFragment.this.showFootRetry(this.listViewRef.get(), this.footViewRef.get(),
                        this.updateListener);
            }
            // A failed first page shows the error tip, enabled, only when the list is empty.
            // Existing items keep the tip blank and disabled.
            if (pageIndex <= 1) {
                if (this.listViewRef.get().getAdapter().getCount() > 0) {
                    this.centerTipRef.get().setEnabled(false);
                    this.centerTipRef.get().setText("");
                    return;
                }
                this.centerTipRef.get().setEnabled(true);
                this.centerTipRef.get().setText(
                        this.resourcesRef.get().getString(com.vellelor.xincao.midu.R.string.idea_loading_error));
            }
        }
    }

    class KeyEventListener implements View.OnKeyListener {
        KeyEventListener() {
        }

        @Override // android.view.View.OnKeyListener
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, volume up/down (24/25) return false unhandled instead of
            // going to the core.
            if (BookBrowserFragment.this.mControl.hasShowWindow()) {
                switch (keyCode) {
                    case 24:
                    case 25:
                        return false;
                }
            }
            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.mCore.onKey(code, action);
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        GestureListener() {
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Either event may be null. Such gestures are reported as unhandled.
            if (e1 == null || e2 == null) {
                return false;
            }
            // The core gets the first chance. Only if it declines does the default handling run.
            boolean ret = BookBrowserFragment.this.mCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), distanceX, distanceY);
            if (ret) {
                return ret;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            boolean ret = BookBrowserFragment.this.mCore.onSingleTap((int) e.getX(), (int) e.getY());
            if (ret) {
                return ret;
            }
            return super.onSingleTapUp(e);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            boolean ret = BookBrowserFragment.this.mCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), velocityX, velocityY);
            if (ret) {
                return ret;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public void onLongPress(MotionEvent e) {
            if (e != null) {
                boolean ret = BookBrowserFragment.this.mCore.onLongPress((int) e.getX(), (int) e.getY());
                if (!ret) {
                    super.onLongPress(e);
                }
            }
        }
    }

    class TouchGestureDetector extends GestureDetector {
        public TouchGestureDetector(GestureDetector.OnGestureListener listener) {
            super(BookBrowserFragment.this.getActivity(), listener);
        }

        @Override // android.view.GestureDetector
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev == null) {
                return false;
            }
            // While the guide is showing, any touch only dismisses it and is consumed. The core
            // and the detector never see that event.
            if (BookBrowserFragment.this.guideHelper == null || !BookBrowserFragment.this.guideHelper.isShowing()) {
                boolean ret = false;
                int action = Util.getJNIMotionEventAction(ev);
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                int abX = (int) ev.getX();
                int abY = (int) ev.getY();
                // Below API 14 abX/abY equal x/y. From 14 on, the BookView translation is added,
                // so the core gets both view-local and translated coordinates.
                if (Build.VERSION.SDK_INT >= 14) {
                    abX = (int) (x + getTranslation(BookBrowserFragment.this.mBookView, true));
                    abY = (int) (y + getTranslation(BookBrowserFragment.this.mBookView, false));
                }
                // The core may consume the event before the gesture detector runs. The detector
                // then never sees it.
                if (BookBrowserFragment.this.mCore.onTouchEventBeforeGST(x, y, abX, abY, action)) {
                    return true;
                }
                // An exception in the detector counts as not handled, so the after-hook still
                // runs.
                try {
                    ret = super.onTouchEvent(ev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The after-hook runs only for events the detector did not consume.
                if (!ret) {
                    BookBrowserFragment.this.mCore.onTouchEventAfterGST(x, y, abX, abY, action);
                    return false;
                }
                return true;
            }
            BookBrowserFragment.this.guideHelper.dismiss();
            return true;
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";

        BundleKeys() {
        }
    }
}
