/*
 * Configures the system-notice tab for MessageBaseFragment with tab id 0, the localized notice
 * title, a flat rather than grouped list, and a null root view.
 */
package com.torbedor.iReader.ui.fragment;

import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageListAdapter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class MessageSysNoticeFragment extends MessageBaseFragment {

    @Override
    public ViewGroup getRootView (){
        return null;
    }

    private MessageListAdapter adapter;

    @Override
    public MessageListAdapter getListAdapter() {
        // Built on first request and reused afterwards; it reads mPresenter.mData, so mPresenter
        // must be set before the first call.
        if(adapter==null){
            adapter = new MessageListAdapter<>(getActivity(),mPresenter,mPresenter.mData);
        }
        return adapter;
    }

    @Override
    public int getTabId (){
        return 0;
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.tab_sys_notifi);
    }
    @Override
    public boolean isGroupList() {
        return false;
    }
}
