/*
 * A message page that builds its own root from a relative layout with the common top bar, and
 * refreshes as soon as its view is created. Its toolbar adds the message menu unless the
 * presenter's group type is "activity". Any menu item then starts a mark-all-read flow: a toast
 * when the total count is zero or less, otherwise a confirmation dialog. The list adapter is built
 * once from the presenter and its data, then reused.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageListAdapter;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class MessageListFragment extends MessageBaseFragment{

    private View toolbarLayout;
    private MessageListAdapter listAdapter;

    public MessageListFragment() {
    }

    @Override
    public ViewGroup getRootView() {
        // The root fills its parent, and the top bar is attached to it while inflating.
        // toolbarLayout is kept so theme changes can repaint its background.
        RelativeLayout rlRoot = new RelativeLayout(getContext());
        rlRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater.from(getContext()).inflate(R.layout.common_topbar_layout, rlRoot, true);
        toolbarLayout = rlRoot.findViewById(R.id.toolbar_layout_id);
        toolbarLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        return rlRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onAutoRefresh();
    }

    @Override
    public void onThemeChanged(boolean isChangeSkin) {
        super.onThemeChanged(isChangeSkin);
        toolbarLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
        if(mPresenter != null && !"activity".equals(mPresenter.getGroupType())){
            mToolbar.inflateMenu(R.menu.menu_message);
        }
        mToolbar.onThemeChanged(true);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {

        // Every menu item leads to the mark-all-read flow, whatever its id.
        refreshEmptyState();
        return super.onToolMenuItemClick(item);
    }

    private void refreshEmptyState(){
        final String content = APP.getString(R.string.mark_all_messages_as_read);
        final int messageTotalCount = getMessageTotalCount();
        if (messageTotalCount <= 0) {
            APP.showToast(R.string.no_unread_messages);
        } else {
            APP.showDialog(content, new IDefaultFooterListener(){
                @Override
                public void onEvent(int event, Object object) {
                    // Only footer event 11 marks all messages as read.
                    if (event == 11) {
                        readAllMessage();
                    }
                }
            }, null);
        }


    }
    @Override
    public int getTabId() {
        return 2;
    }

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public boolean isGroupList(){
        return true;
    }

    @Override
    protected MessageListAdapter getListAdapter() {
        // Built on first use, then the same adapter instance is returned on every later call.
        if(listAdapter == null){
            listAdapter = new MessageListAdapter<>(getActivity(), mPresenter, mPresenter.mData);
        }
        return listAdapter;
    }
}
