/*
 * Binds a ChannelManagerFragment to FragmentPresenter and adds no behaviour of its own; the
 * constructor only passes the view up.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;

/**
 * 频道管理页面的 Presenter
 */
public class ChannelManagerPresenter extends FragmentPresenter<ChannelManagerFragment> {

    public ChannelManagerPresenter(ChannelManagerFragment view) {
        super(view);
    }
}
