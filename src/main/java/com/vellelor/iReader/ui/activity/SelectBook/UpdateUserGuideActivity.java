/*
 * Shows a two-page swipeable guide built entirely in code: a ViewPager of two inflated layouts, a
 * skip label pinned top-right, and an optional status-bar cover strip. The skip label and the
 * second page's start button both route to onClick, which finishes with a slide-out animation.
 * While swiping, the skip label fades out, and on the last page it stops taking clicks. The back
 * key is ignored.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class UpdateUserGuideActivity extends ActivityBase implements View.OnClickListener{

    private FrameLayout rootLayout;

    public UpdateUserGuideActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the window and decor backgrounds transparent; the root layout paints its own white
        // background further down.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);

        TextView skipView = new TextView(this);
        skipView.setBackgroundResource(R.drawable.bg_update_user_guide_skip);
        skipView.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(12);
        skipView.setText("跳过");
        skipView.setPadding(Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5),
                Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5));
        skipView.setOnClickListener(this);
        ViewPager mViewPager = new ViewPager(this);
        ArrayList<View> mViewlist  = new ArrayList<>();
        View firstPageView = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_first, null);
        View secondPageView = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_second, null);
        // Only the second page has a start button, and clicking it finishes the activity through
        // onClick.
        secondPageView.findViewById(R.id.btn_start).setOnClickListener(this);
        mViewlist.add(firstPageView);
        mViewlist.add(secondPageView);
        final SelBookPagerAdapter mPagerAdapter = new SelBookPagerAdapter(mViewlist);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fades the skip label with the swipe, e.g. halfway between pages (offset 0.5)
                // gives alpha 0.5. At offset 0 the alpha is left unchanged, so after settling on
                // the second page it stays near zero until a swipe back raises it again.
                if(positionOffset>0){
                    skipView.setAlpha(1-positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // On the last page the skip label loses its listener, so taps on it do nothing.
                // Any other page restores the activity as its listener.
                if(position==mPagerAdapter.getCount()-1){
                    skipView.setOnClickListener(null);
                }else{
                    skipView.setOnClickListener(UpdateUserGuideActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.addView(mViewPager, rParams);
        FrameLayout.LayoutParams rParams1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rParams1.gravity=Gravity.TOP|Gravity.RIGHT;
        // The skip label sits 38dp from the top when the status bar type is 2 or higher, otherwise
        // 18dp, and 15dp from the right edge.
        rParams1.topMargin=statusbar.StatusBarHelper.mCurrentStatusBarType >= 2? Util.dipToPixel2(IreaderApplication.getInstance(), 38): Util.dipToPixel2(IreaderApplication.getInstance(), 18);
        rParams1.rightMargin=Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        rootLayout.addView(skipView, rParams1);
        // Added after the pager and the skip label, so the strip is drawn over them across the
        // status bar height.
        if(statusbar.StatusBarHelper.needDrawStatusBarCover()){
            FrameLayout.LayoutParams rParams2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.getStatusBarHeight());
            View statuscoverView = new View(this);
            statuscoverView.setBackgroundColor(statusbar.StatusBarHelper.getStatusBarCoverColor());
            rootLayout.addView(statuscoverView, rParams2);
        }

        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        setContentView(rootLayout);
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Left empty so the back key does not close the guide.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }


    @Override
    protected void setCurrAcvitity() {
    }

    @Override
    public void finish() {
        super.finish();

        // Applied right after finishing so the closing transition uses push_right_out, with no
        // enter animation given.
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
    }


    @Override
    public void onClick(View v) {
        // The skip label and the start button are the only views with this listener, and either
        // one ends the guide.
        finish();
    }
}
