package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;

/**
 * Holds the view that a presenter drives and follows its life cycle. The view is dropped in
 * {@link #onDestroy()}; from then on {@link #isViewAttached()} is false.
 */
public class BasePresenter<V> {

    protected V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        mView = null;
    }

    /**
     * Messages of the view's handler come here first; true means handled.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }
}
