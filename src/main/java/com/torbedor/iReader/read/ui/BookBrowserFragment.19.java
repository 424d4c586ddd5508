package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.WindowSite;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public BookView mBookView;
    private BookDataHolder linkHandler;
    private PageSwitcher pageSwitcher;

    /**
     * Reflective access to the hidden WindowManager.LayoutParams#buttonBrightness field.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        ButtonBrightnessHelper() {
        }

        /**
         * Looks up the hidden field once and caches it. Returns false, after printing the stack
         * trace, when the field or class is absent. It must succeed before setButtonBrightness has
         * any effect.
         */
        static boolean isButtonBrightnessSupported() {
            try {
                if (buttonBrightnessField == null) {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                }
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
                return false;
            }
        }

        /**
         * Does nothing until isButtonBrightnessSupported has cached the field. Reflection failures
         * are printed and swallowed, so the caller gets no signal.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    class BundleKeys {
        static final String beforeCloseKey = "before_close";
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String locationKey = "location";

        BundleKeys() {
        }
    }

    public AbstractBook mBook;
    private boolean autoScrollPaused;
    private boolean brightnessChanged = false;
    boolean stateFlag = false;

    private final void showLinkTag(String link, final Rect inActionRect) {
        final int marginUD = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int marginLR = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Tag width cap is the display width minus four vertical margins. For example, 1080 - (30
        // << 2) = 960.
        final int tagmaxwidth = DeviceInfor.DisplayWidth(getActivity()) - (marginUD << 2);
        final TaggingViewExtended taggingView = new TaggingViewExtended(getActivity(), link, tagmaxwidth, marginUD, marginLR);
        taggingView.setOnClickLinkListener(new TaggingViewExtended.OnLinkClickListener() {
            @Override
            public void OnClickLink(String url) {
                // Closes the popup shown under the same id 900000002 before following the link.
                BookBrowserFragment.this.mControl.dissmiss(900000002);
                BookBrowserFragment.this.linkHandler.gotoLink(BookBrowserFragment.this.getActivity(), BookBrowserFragment.this.mBook, url);
            }
        });
        // Once the content has been measured, place it in a popup above (or below) the tapped area.
        taggingView.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoadFinish(int width, int height) {
                ((ViewGroup) taggingView.getParent()).removeView(taggingView);
                taggingView.setVisibility(0);
                // The popup may never be wider than the cap used when the view was first attached.
                if (width > tagmaxwidth) {
                    width = tagmaxwidth;
                }
                float centerRateY = 1.0f;
                int screenW = BookBrowserFragment.this.mBookView.getMeasuredWidth();
                int screenH = BookBrowserFragment.this.mBookView.getMeasuredHeight();
                TaggingLayout layout = new TaggingLayout(BookBrowserFragment.this.getActivity());
                int w = width + (marginUD * 2);
                int h = (marginLR * 2) + height + layout.getTriangleHeight();
                int win_h = h;
                int win_w = w;
                // Centres the window horizontally over the tapped area, 5 px above its top edge.
                int win_x = inActionRect.left + ((inActionRect.right - inActionRect.left) / 2) - (w / 2);
                int win_y = inActionRect.top - h - 5;
                int triangleWidth = layout.getTriangleWidth();
                // Clamps to the screen: a negative x snaps to one margin, and a right overflow is
                // pulled back with one margin of gap.
                if (win_x < 0) {
                    win_x = marginUD;
                } else if (win_x + w > screenW) {
                    win_x = (screenW - w) - marginUD;
                }
                // Triangle offset from the window's left edge, so its tip points at the area's
                // centre even after clamping.
                int triangleSlide = inActionRect.left + ((inActionRect.right - inActionRect.left) / 2) - ((triangleWidth / 2) + win_x);
                layout.setTriangle(triangleSlide, true);
                if (win_y < 0) {
                    int wintop = inActionRect.top - 5;
                    int winbottom = screenH - inActionRect.bottom - 5;
                    if (wintop < winbottom) {
                        win_y = inActionRect.bottom;
                        centerRateY = 0.0f;
                        layout.setTriangle(triangleSlide, false);
                        // Height is capped to the room available. The ScrollView lets taller
                        // content scroll instead of running off screen.
                        win_h = winbottom > h ? h : winbottom;
                    } else {
                        win_h = wintop > h ? h : wintop;
                        win_y = inActionRect.top - win_h;
                    }
                }
                ScrollView scollView = new ScrollView(BookBrowserFragment.this.getActivity());
                scollView.setLayoutParams(new WindowManager.LayoutParams(width, -2));
                scollView.addView(taggingView);
                scollView.setVerticalScrollBarEnabled(false);
                layout.addView(scollView);
                layout.setBackgroundColor(0);
                layout.setPadding(marginUD, marginLR, marginUD, marginLR);
                WindowSite win = new WindowSite(BookBrowserFragment.this.getActivity().getApplicationContext(), win_x, win_y, win_w, win_h);
                // Horizontal pivot as a fraction of window width. For example, centre 500, win_x
                // 300, w 400 gives 0.5. Vertical pivot is 1 above the area and 0 below it.
                float centerRateX = (inActionRect.left + ((inActionRect.right - inActionRect.left) / 2) - win_x) * 1.0f / w;
                win.setWindowPivotY(centerRateY, centerRateX);
                win.setBodyView(layout);
                BookBrowserFragment.this.mControl.show(900000002, win);
            }
        });
        if (!(this == null || getActivity().getWindow() == null)) {
            // The view is first attached invisibly at the cap width so it can load and measure.
            // onLoadFinish then receives the real size.
            getActivity().addContentView(taggingView, new LinearLayout.LayoutParams(tagmaxwidth, -2));
        }
        taggingView.setVisibility(4);
        taggingView.loadUrlData();
    }

    private final void showTaggingView(String tag, Rect inActionRect, View.OnClickListener listener) {
        Rect rect = inActionRect;
        float centerRateY = 1.0f;
        int screenW = this.mBookView.getMeasuredWidth();
        int screenH = this.mBookView.getMeasuredHeight();
        int marginUD = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int marginLR = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int tagmaxwidth = DeviceInfor.DisplayWidth(getActivity()) - (marginUD << 2);
        TaggingLayout layout = new TaggingLayout(getActivity());
        TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), tag, tagmaxwidth);
        // The size is read straight after construction, so unlike link tags no load callback or
        // temporary attachment is needed.
        int w = taggingView.mWidth + (marginUD * 2);
        int h = taggingView.mHeight + (marginLR * 2) + layout.getTriangleHeight();
        int win_h = h;
        int win_w = w;
        int win_x = rect.left + ((rect.right - rect.left) / 2) - (w / 2);
        // Same placement rules as link tags: centred above the area with a 5 px gap, then clamped
        // to the screen width.
        int win_y = (rect.top - h) - 5;
        int triangleWidth = layout.getTriangleWidth();
        if (win_x < 0) {
            win_x = marginUD;
        } else if (win_x + w > screenW) {
            win_x = (screenW - w) - marginUD;
        }
        int triangleSlide = rect.left + ((rect.right - rect.left) / 2) - ((triangleWidth / 2) + win_x);
        layout.setTriangle(triangleSlide, true);
        // Not enough room above: flip below the area or shrink to the larger side.
        if (win_y < 0) {
            int wintop = rect.top - 5;
            int winbottom = screenH - rect.bottom - 5;
            if (wintop < winbottom) {
                win_y = rect.bottom;
                centerRateY = 0.0f;
                layout.setTriangle(triangleSlide, false);
                win_h = winbottom > h ? h : winbottom;
            } else {
                win_h = wintop > h ? h : wintop;
                win_y = rect.top - win_h;
            }
        }
        ScrollView scollView = new ScrollView(getActivity());
        scollView.setLayoutParams(new WindowManager.LayoutParams(tagmaxwidth, -2));
        scollView.addView(taggingView);
        scollView.setVerticalScrollBarEnabled(false);
        layout.addView(scollView);
        layout.setBackgroundColor(0);
        layout.setPadding(marginUD, marginLR, marginUD, marginLR);
        // A null listener leaves the tag without click handling.
        if (listener != null) {
            taggingView.setOnClickListener(listener);
        }
        WindowSite win = new WindowSite(getActivity().getApplicationContext(), win_x, win_y, win_w, win_h);
        float centerRateX = (rect.left + ((rect.right - rect.left) / 2) - win_x) * 1.0f / w;
        win.setWindowPivotY(centerRateY, centerRateX);
        win.setBodyView(layout);
        this.mControl.show(900000002, win);
    }
}
