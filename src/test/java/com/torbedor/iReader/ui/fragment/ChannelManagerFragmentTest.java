package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerFragmentTest {

    /** A channel added from the manager's more grid and dragged to second place: the store tab follows, the stand-in keeps the order for the user, and the store tab opens in that order after a restart. */
    @Test
    public void addedAndMovedChannelIsKeptAcrossARestart() throws Exception {
        StartApp.launch(); // the first start shows the guide; the next one fetches the channels
        Activity shelf = StartApp.launch();
        openStoreTab(shelf);
        shelf.findViewById(R.id.iv_more_channel).performClick();
        GridView mine = shelf.findViewById(R.id.grid_my_channel);
        GridView more = shelf.findViewById(R.id.grid_add_channel);
        StartApp.waitUntil(() -> more.getChildCount() == 2);
        more.performItemClick(more.getChildAt(0), 0, 0);
        StartApp.waitUntil(() -> mine.getChildCount() == 4);
        drag(mine, 3, 1);
        shelf.onBackPressed(); // leaves the edit mode that the drag began
        shelf.onBackPressed(); // closes the manager, which saves
        List<String> order = Arrays.asList("精选", "出版", "男生", "女生");
        StartApp.waitUntil(() -> order.equals(names(shelf)));
        assertEquals(order, names(shelf));

        String nav = URL.URL_CHANNEL_NAV + "&usr=" + Account.getInstance().getUserName();
        StartApp.waitUntil(() -> Arrays.asList("PR2688", "PR2711", "PR2689", "PR2690").equals(savedIds(nav)));
        assertEquals(Arrays.asList("PR2688", "PR2711", "PR2689", "PR2690"), savedIds(nav));

        ChannelManager.getInstance().resetData(); // a new process holds no channels in memory
        Activity again = StartApp.launch();
        openStoreTab(again);
        assertEquals(order, names(again));
    }

    private static void openStoreTab(Activity shelf) throws Exception {
        View root = shelf.getWindow().getDecorView();
        StorePage.views(root, NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(1).performClick();
        StartApp.waitUntil(() -> shelf.findViewById(R.id.channel_viewpager) != null);
    }

    private static List<String> names(Activity shelf) {
        List<String> names = new ArrayList<>();
        for (Channel channel : ((ChannelPagerAdapter) ((ViewPager) shelf.findViewById(R.id.channel_viewpager)).getAdapter()).getChannelList()) {
            names.add(channel.name);
        }
        return names;
    }

    private static List<Object> savedIds(String nav) {
        try {
            List<Object> ids = new ArrayList<>();
            for (Object channel : JSON.parseObject(StorePage.load(nav).html).getJSONObject("body").getJSONArray("myChannel")) {
                ids.add(((JSONObject) channel).getString("id"));
            }
            return ids;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A long press on one cell, a move of the finger onto another and its lift. */
    private static void drag(GridView grid, int from, int to) {
        View start = grid.getChildAt(from);
        View end = grid.getChildAt(to);
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start.getLeft() + 5, start.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_MOVE, end.getLeft() + 5, end.getTop() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 1200, MotionEvent.ACTION_UP, end.getLeft() + 5, end.getTop() + 5, 0));
    }
}
