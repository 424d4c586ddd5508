/*
 * Supplies a full-screen LoadingLayout whose animation starts as soon as the view is created;
 * callers stop it through stopLoadingAnim.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.ui.animation.LoadingLayout;

/**
 * @description 数据加载动画
 */

public class SelectLoadingFragment extends Fragment {

    private LoadingLayout loadingLayout;

    public SelectLoadingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built in code rather than inflated, so its background color is set here.
        loadingLayout = new LoadingLayout(getContext());
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        loadingLayout.startAnim();
        return loadingLayout;
    }

    /**
     * Requires onCreateView to have run first, because loadingLayout is only assigned there and is
     * null before.
     */
    public void stopLoadingAnim(){
        loadingLayout.stopAnim();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
