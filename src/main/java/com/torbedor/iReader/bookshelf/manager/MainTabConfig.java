/*
 * Defines the four bottom tabs, tracks which one is selected, and builds the fragment for each.
 * getBookStoreTabs lazily builds a cached list whose index equals each tab's type, and
 * NAVI_INDEX_NUM takes that list's size while the class loads. makeFragment maps a position to a
 * fragment, then lets a plugin replace it by a page URL made from the fragment's class name.
 * sPosition is shared static state read by the isIn checks; nothing here sets it beyond INIT.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 底部TAB配置
 */
public class MainTabConfig {

    /**
     * Marks that no tab has been selected yet; it matches none of the NAVI positions.
     */
    public static final int INIT = -1;

    /**
     * item positions
     */
    public static final int NAVI_BOOKSHELF = 0;  //书架
    public static final int NAVI_BOOKSTORE = 1;  //书城
    public static final int NAVI_DISCOVERY = 2;  //发现
    public static final int NAVI_MINE = 3;       //我的

    /**
     * 默认显示页面
     */
    public static final int DEFAULT_POSITION = NAVI_BOOKSHELF;


    /**
     * tab个数
     */
    public static final int NAVI_INDEX_NUM = getBookStoreTabs().size();


    /**
     * 当前选中位置
     */
    public static int sPosition = INIT;

    /**
     * This field has no initializer. NAVI_INDEX_NUM fills it earlier in class initialization, and
     * an explicit = null here would then run and clear that cached list.
     */
    private static List<BookStoreBottomTab> bookStoreTabs;


    /**
     * Each isIn check compares sPosition, so all of them return false while it is still INIT.
     */
    public static boolean isInBookShelf() {
        return sPosition == NAVI_BOOKSHELF;
    }

    public static boolean isInBookStore() {
        return sPosition == NAVI_BOOKSTORE;
    }

    public static boolean isInDiscover() {
        return sPosition == NAVI_DISCOVERY;
    }

    public static boolean isInMine() {
        return sPosition == NAVI_MINE;
    }

    /**
     * The icon and name fields hold resource ids, with 0 meaning unset; type holds one of the NAVI
     * constants.
     */
    public static class BookStoreBottomTab implements Serializable {

        public int tabIconNormal = 0;
        public int tabIconSelected = 0;
        public int tabName = 0;
        public String tabUrl;
        public int type;
    }

    /**
     * Builds the list once and returns the same instance afterwards, so a caller's changes
     * persist. The order shelf, store, discover, mine makes list index equal type; for example,
     * index 2 is discovery. Discover and mine leave tabUrl null.
     */
    public static List<BookStoreBottomTab> getBookStoreTabs() {
        if (bookStoreTabs != null) {
            return bookStoreTabs;
        }
        bookStoreTabs = new ArrayList<>();
        BookStoreBottomTab shelf = new BookStoreBottomTab();
        shelf.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        shelf.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        shelf.tabName = R.string.tab_bookshelf;
        shelf.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        shelf.type = NAVI_BOOKSHELF;
        bookStoreTabs.add(shelf);
        BookStoreBottomTab channel = new BookStoreBottomTab();
        channel.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        channel.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        channel.tabName = R.string.tab_bookstore;
        channel.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        channel.type = NAVI_BOOKSTORE;
        bookStoreTabs.add(channel);

        BookStoreBottomTab discover = new BookStoreBottomTab();
        discover.tabIconNormal = R.drawable.main_tab_icon_discover_n_new;
        discover.tabIconSelected = R.drawable.main_tab_icon_discover_p_new;
        discover.tabName = R.string.tab_discover;
        discover.type = NAVI_DISCOVERY;
        bookStoreTabs.add(discover);

        BookStoreBottomTab mine = new BookStoreBottomTab();
        mine.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        mine.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        mine.tabName = R.string.tab_me;
        mine.type = NAVI_MINE;
        bookStoreTabs.add(mine);

        return bookStoreTabs;
    }


    /**
     * Unknown positions such as INIT fall to the default and get MineFragment. Whatever is built,
     * its class name becomes a page route, and a plugin fragment for that route, given the same
     * arguments, replaces it.
     */
    public static BaseFragment makeFragment(int position) {
        BaseFragment baseFragment;
        switch (position) {
            case NAVI_BOOKSTORE:
                baseFragment = new BookLibraryFragment();
                break;
            case NAVI_BOOKSHELF:
                baseFragment = new BookShelfFragment();
                break;
            case NAVI_DISCOVERY: {
                String url = URL.URL_ONLINE_RANK;
                Bundle bundle = createChannelArguments(url, "排行");
                // 优先使用插件提供的fragment
                BaseFragment underlyFragment = UrlRouter.getPluginFragment(url, bundle);
                baseFragment = underlyFragment != null ? underlyFragment : WebFragment.newInstance(bundle);
                break;
            }
            case NAVI_MINE:
            default:
                baseFragment = new MineFragment();
                break;
        }
        String route = UrlRouter.makePageUrl(baseFragment.getClass().getName());
        BaseFragment pluginFrag = UrlRouter.getPluginFragment(route, baseFragment.getArguments());
        return pluginFrag == null ? baseFragment : pluginFrag;
    }


    /**
     * Builds arguments for a home-page channel: the title is shown, while the title bar, left
     * button and right icon are hidden. The url argument is appendURLParam's result with
     * "&pca=channel-visit" appended as is.
     */
    private static Bundle createChannelArguments(String url, String tabName) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("isShowTitle", true);
        arguments.putBoolean("isShow", true);
        arguments.putBoolean("isShowTitleBar", false);
        arguments.putBoolean("isShowLeftBtn", false);
        arguments.putBoolean("isAddPaddingTop", true);
        arguments.putBoolean("isShowBackground", true);
        arguments.putBoolean("hideRightIcon", true);
        arguments.putBoolean("isHomePage", true);
        arguments.putString("channelName", tabName);
        arguments.putBoolean("loadDataOnVisible", true);
        String url1 = URL.appendURLParam(url) + "&pca=channel-visit";
        arguments.putString("url", url1);
        return arguments;
    }


}
