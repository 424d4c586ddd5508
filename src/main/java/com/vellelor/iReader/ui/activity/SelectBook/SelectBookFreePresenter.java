/*
 * Closes the host activity half a second after onStartUse is called, as long as the fragment is
 * still attached.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class SelectBookFreePresenter extends FragmentPresenter<SelectBookFreeFragment>{



    public SelectBookFreePresenter(SelectBookFreeFragment mView) {
        super(mView);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }


    public void onStartUse(){
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run may fire after the fragment has been detached, when getActivity
                // can return null, so attachment is checked first.
                if(isViewAttached()){
                    mView.getActivity().finish();
                }
            }
        },500);

    }

}
