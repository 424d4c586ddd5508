package com.torbedor.iReader.ui.fragment.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a page's fragment, and the state it had when its view was last torn down, so that the
 * page can be built again as it was.
 */
public class FragmentClient {

    /** Key of the view hierarchy's state in the saved bundle. */
    static final String KEY_VIEW_STATE = "fragment_client:view_state";

    private BaseFragment mFragment;
    private Bundle mSaveState;

    public FragmentClient(BaseFragment fragment) {
        mFragment = fragment;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public void setfragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    public Bundle getSaveState() {
        return mSaveState;
    }

    /**
     * Takes the fragment's saved state and that of its views (inside the wrapper frame, which
     * saves nothing itself).
     */
    public void setInitialSavedState(BaseFragment fragment) {
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        View view = fragment.getView();
        if (view instanceof WrapNoSaveStateFrameLayout && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        if (view != null) {
            SparseArray<Parcelable> viewState = new SparseArray<Parcelable>();
            view.saveHierarchyState(viewState);
            state.putSparseParcelableArray(KEY_VIEW_STATE, viewState);
        }
        mSaveState = state;
    }
}
