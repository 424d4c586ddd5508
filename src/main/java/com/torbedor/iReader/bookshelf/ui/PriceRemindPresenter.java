/*
 * Connects the price-remind fragment to the PriceRemindManager singleton. onCreate registers this
 * presenter as the manager's check-price listener, so the listener is in place before
 * onViewCreated asks the manager for the remind book list. onSuccess hides the error view and
 * refreshes the adapter, and onError shows the error view. getPriceRemindList reads the books to
 * show straight from the manager.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

public class PriceRemindPresenter extends FragmentPresenter<PriceRemindFragment>
        implements PriceRemindManager.CheckPriceListener{

    public PriceRemindPresenter(PriceRemindFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PriceRemindManager.getInstance().setOnCheckBookPriceListener(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PriceRemindManager.getInstance().getRemindBooksListForFragment();
    }

    public List<PriceRemindBook> getPriceRemindList(){
        return PriceRemindManager.getInstance().getShowRemindBooks();
    }

    @Override
    public void onSuccess() {
        // The view may be detached by the time the manager calls back, so UI work is skipped then.
        if (isViewAttached()){
            getView().hideErrorView();
            getView().notifyAdapter();
        }

    }

    @Override
    public void onError(String str) {
        if (isViewAttached()){
            getView().showErrorView();
        }
    }
}
