/*
 * Shows the bookshelf's price-remind book list in a RecyclerView, with a one-line hint header
 * above it, a title bar that carries an audio-play menu view, and an error view that takes the
 * list's place. The presenter holds the list. notifyAdapter copies that list into the adapter, and
 * showErrorView and hideErrorView swap which of the two views is visible. Data is refetched
 * through PriceRemindManager, either from the error view's retry or when an activity result
 * arrives with request code 28672. Handler messages of kind 122 mark a listed book as an asset
 * when the finished file path contains its name. The audio menu view is registered with PluginRely
 * when the views are built and removed again in onDestroy.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.io.Serializable;

/**
 * @Description 书架降价提醒页面
 */
public class PriceRemindFragment extends BaseFragment<PriceRemindPresenter>
{

    /**
     * Inflated only when null and then reused on later onCreateView calls, but initViews still
     * runs again against this same view each time.
     */
    private View rootView;
    private TitleBar titleBar;

    private SuperRecyclerView recyclerView;
    private EmptyViewGroup errorView;
    private PriceRemindAdapter adapter;

    /**
     * Built once by initHeaderView, and it must exist before initViews runs, because initViews
     * sets its layout params and adds it to the list.
     */
    private TextView headerView;


    public PriceRemindFragment()
    {
        // Set in the constructor so that mPresenter already exists when initViews hands it to the
        // adapter and when the handlers check it.
        setPresenter(new PriceRemindPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.bookshelf_price_remind, null);
        }
        // Order matters: the header must be built before initViews uses it. initViews already
        // calls initErrorView, so the call after it finds errorView set and does nothing.
        initHeaderView();
        initViews();
        initErrorView();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        PluginRely.startCurrDownloadTask();
    }

    @Override
    public void onPause()
    {
        // Removes the price-remind tip before the base pause logic runs, each time the page stops
        // being in front.
        PriceRemindManager.getInstance().removePriceRemindTip();
        super.onPause();
    }

    private void initViews()
    {
         titleBar = (TitleBar) rootView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.price_remind_title);
        titleBar.setNavigationIconDefault();
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // getMenuView lazily builds one PlayTrendsView while the context reference still resolves,
        // and returns that same instance on later calls. If the context has been collected, it
        // drops the cached view and returns null. With no reference at all, it returns whatever is
        // cached, which may be null.
        audioPlayMenu = new Menu<PlayTrendsView>() {
            @Override
            public PlayTrendsView getMenuView()
            {

                if (mContextRef != null)
                {
                    Context context = mContextRef.get();
                    if (context != null)
                    {
                        if (mView != null)
                        {
                            return mView;
                        }
                        mView = new PlayTrendsView(context);
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mView.setLayoutParams(lp);
                        mView.setDefaultPadding();
                        return mView;
                    } else
                    {
                        if (mView != null)
                        {
                            mView = null;
                        }
                        return mView;
                    }
                } else
                {
                    return mView;
                }

            }
        };

        titleBar.addMenu(audioPlayMenu);
        titleBar.onThemeChanged(true);
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        // Registers the menu view with PluginRely. The matching removal happens in onDestroy
        // through handleAudioPlayEntry(true).
        handleAudioPlayEntry(false);
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerView);
        // Full width and 34dp tall, converted to pixels for this activity.
        headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Util.dipToPixel(getActivity(), 34)));
        recyclerView.addHeaderView(headerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts without data; notifyAdapter later pulls the list from the presenter.
        adapter = new PriceRemindAdapter(getActivity(), mPresenter);
        recyclerView.setAdapter(adapter);
        initErrorView();
    }

    private void initHeaderView()
    {
        if (headerView == null)
        {
            headerView = new TextView(getActivity());
            headerView.setText(R.string.price_remind_hint);
            headerView.setTextColor(0x59222222);
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            headerView.setLines(1);
            headerView.setEllipsize(TextUtils.TruncateAt.END);
            headerView.setGravity(Gravity.CENTER);
            headerView.setPadding(Util.dipToPixel(getActivity(), 20), 0, Util.dipToPixel(getActivity(), 20), 0);
            headerView.setBackgroundColor(0xFFF5F5F5);
        }
    }

    /**
     * Guarded by the null check, so repeated calls keep the first lookup and listener. A retry is
     * ignored while PluginRely reports a quick repeated click.
     */
    private void initErrorView()
    {
        if (errorView == null)
        {
            errorView = (EmptyViewGroup) rootView.findViewById(R.id.error_view);
            errorView.setVisibility(View.GONE);
            errorView.setReFetchListener(new EmptyViewGroup.ReFetchListener()
            {
                @Override
                public void reFetchData()
                {
                    if (!PluginRely.inQuickClick())
                    {
                        PriceRemindManager.getInstance().getRemindBooksListForFragment();
                    }
                }
            });
        }
    }

    /**
     * Stays null until initViews assigns it, so before that point handleAudioPlayEntry does
     * nothing.
     */
    private Menu<PlayTrendsView> audioPlayMenu;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handleAudioPlayEntry(true);
    }

    public void handleAudioPlayEntry(boolean isDestory)
    {
        // Both branches pass getMenuView(), so add and remove receive the same view instance only
        // while the menu's context is still alive.
        if (audioPlayMenu != null)
        {
            if (isDestory)
            {
                PluginRely.removeViewAudioPlayEntry(audioPlayMenu.getMenuView());
            } else
            {
                PluginRely.addViewAudioPlayEntry(audioPlayMenu.getMenuView());
            }
        }
    }

    public void notifyAdapter()
    {
        // Does nothing until initViews has created the adapter. It then replaces the whole list
        // and refreshes every row.
        if (adapter != null)
        {
            adapter.setList(mPresenter.getPriceRemindList());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void showErrorView()
    {
        errorView.setVisibility(View.VISIBLE);
        // Assumes initErrorView already ran, because errorView is dereferenced without a null
        // check.
        errorView.handleEmptyView(1, getResources().getString(R.string.network_general_error));
        if (recyclerView != null)
        {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void hideErrorView()
    {
        errorView.setVisibility(View.GONE);
        if (recyclerView != null)
        {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // This request code refetches only when a presenter exists. Every request code still
            // reaches the base class afterwards.
            case 28672:
                if (mPresenter != null)
                {
                    PriceRemindManager.getInstance().getRemindBooksListForFragment();
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    protected HandlerMessageHelper onCreateHandlerMessager()
    {
        return new OnlineHelper<>(getActivity(), null, this, this);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Both handled messages are ignored when their bundle carries fromSerialEpub == 1. The
        // message is always passed on to the base class afterwards.
        switch (msg.what)
        {
            case 121:// 下载进度
                if (!(msg.getData() != null && msg.getData().getInt("fromSerialEpub") == 1))
                {
                    // The progress is only computed and logged here; nothing on screen changes.
                    int progress = getDownloadProgress(msg.getData().getSerializable("downloadInfo"));
                    LOG.D("handleMessage", "progress = " + progress);
                }
                break;
            case 122: {
                LOG.D("handleMessage", "data = " + msg.getData());
                if (!(msg.getData() != null && msg.getData().getInt("fromSerialEpub") == 1))
                {
                    // A null obj becomes "", which markBookAsAsset rejects before it searches.
                    markBookAsAsset(msg.obj == null ? "" : String.valueOf(msg.obj));
                }
                break;
            }
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * 获取某本书的下载进度
     */
    private int getDownloadProgress(Serializable bundleInfo)
    {
        // Expects a three-element array of path String, Boolean and Double. The result stays -1
        // unless the path is non-empty, a presenter exists, the flag is false and the percentage
        // is above zero. For example, 42.7 becomes 42, while 0.0 gives -1.
        int ret = -1;
        Object[] downloadInfo = PluginRely.getDownloadInfo(bundleInfo);
        if (downloadInfo != null && downloadInfo.length == 3
                && String.class.isInstance(downloadInfo[0])
                && Boolean.class.isInstance(downloadInfo[1])
                && Double.class.isInstance(downloadInfo[2])
                && isValidFilePath(((String) downloadInfo[0]))
                && !((Boolean) downloadInfo[1]))
        {
            double percentage = ((Double) downloadInfo[2]).doubleValue();
            if (percentage > 0)
            {
                ret = (int) percentage;
            }
        }
        return ret;
    }

    /**
     * 判断是否mPresenter不为null &&filePathName 不为空；
     */
    private boolean isValidFilePath(String filePathName)
    {
        // This check passes only when the path is non-empty and a presenter is attached.
        return !TextUtils.isEmpty(filePathName) && mPresenter != null;
    }

    /**
     * 判断降价提醒书籍列表是否包含下载完成的书籍；若是，则标记该书为资产书
     */
    private void markBookAsAsset(String filePathName)
    {
        // Marks only the first entry whose non-null bookName occurs inside the path, then
        // refreshes every row. For example, the path "/books/Dune.epub" matches the bookName
        // "Dune".
        if (adapter == null || adapter.getList() == null || TextUtils.isEmpty(filePathName))
        {
            return;
        }
        else
        {
            for (int i = 0; i < adapter.getList().size(); i++)
            {
                if (adapter.getList().get(i).bookName != null && filePathName.contains(adapter.getList().get(i).bookName))
                {
                    adapter.getList().get(i).isAsset = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
