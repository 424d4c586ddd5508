package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.text.Html;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.ShelfModuleItem;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * The entries of the app's menus, with the ids their click listeners switch on, and the heights of
 * the system bars that the menus keep clear of.
 */
public class IMenu {

    /** Height of the status bar, measured at start. */
    public static int MENU_HEAD_HEI;
    /** Height of the navigation bar, measured at start. */
    public static int MENU_FOOT_HEI;

    /**
     * What to take off a screen y to get a y in the content: the status bar's height, unless the
     * current activity lays its content under a transparent status bar.
     */
    public static int getDetaStatusBar() {
        Activity activity = APP.getCurrActivity();
        if (activity instanceof ActivityBase && ((ActivityBase) activity).isTransparentStatusBarAble()) {
            return 0;
        }
        return MENU_HEAD_HEI;
    }

    /** The text followed by the count in brackets, the count in the accent colour. */
    public static CharSequence file2ShelfHTML(String text, int count) {
        if (count <= 0) {
            return text;
        }
        return Html.fromHtml(text + "<font color=\"#e6564e\">(" + count + ")</font>");
    }

    private static MenuItem item(int nameId, int id) {
        return new MenuItem(APP.getString(nameId), 0, id);
    }

    private static ShelfModuleItem module(CharSequence text, int id) {
        ShelfModuleItem module = new ShelfModuleItem();
        module.mShowContent = text;
        module.mModuleId = id;
        return module;
    }

    /** Reading menu: 5 contents, 6 progress, 1 font, 3 brightness, 14 marks, 7 night, 9 settings. */
    public static ArrayList<MenuItem> initReadMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.menu_read_contents, 5));
        list.add(item(R.string.menu_read_progress, 6));
        list.add(item(R.string.menu_read_font, 1));
        list.add(item(R.string.menu_read_bright, 3));
        list.add(item(R.string.menu_read_marks, 14));
        list.add(item(R.string.menu_night, 7));
        list.add(item(R.string.menu_read_setting, 9));
        return list;
    }

    /** CHM/HTML reading menu. */
    public static ArrayList<MenuItem> initReadHTMLMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.menu_read_contents, 5));
        list.add(item(R.string.menu_read_bright, 3));
        list.add(item(R.string.menu_zoom, 13));
        list.add(item(R.string.menu_orientation, 9));
        list.add(item(R.string.menu_home, 10));
        list.add(item(R.string.menu_back, 11));
        list.add(item(R.string.menu_next_chapter, 12));
        list.add(item(R.string.menu_read_setting, 7));
        return list;
    }

    /** Handwritten notebook menu: 20 pages, 3 brightness, 14 night, 21 settings. */
    public static ArrayList<MenuItem> initNotebookMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.menu_read_contents, 20));
        list.add(item(R.string.menu_read_bright, 3));
        list.add(item(R.string.menu_night, 14));
        list.add(item(R.string.menu_read_setting, 21));
        return list;
    }

    /** Comic reading menu: 1 contents, 14 night, 15 danmaku, 4 more. */
    public static ArrayList<MenuItem> initCartoonReadMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.menu_read_contents, 1));
        list.add(item(R.string.menu_night, 14));
        list.add(item(R.string.menu_danmu, 15));
        list.add(item(R.string.menu_read_more, 4));
        return list;
    }

    /** Sorting of the local file list; the ids are the sort types 1 name, 2 type, 3 time. */
    public static ArrayList<MenuItem> initLoaclMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.menu_sort_name, 1));
        list.add(item(R.string.menu_sort_type, 2));
        list.add(item(R.string.menu_sort_time, 3));
        return list;
    }

    /** Long press on a local file: 1 add to shelf (unless it is there), 2 rename, 3 delete. */
    public static ArrayList<MenuItem> initLocalBookMenu(boolean isImport) {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        if (!isImport) {
            list.add(item(R.string.menu_add_shelf, 1));
        }
        list.add(item(R.string.menu_rename, 2));
        list.add(item(R.string.menu_delete, 3));
        return list;
    }

    /** Long press on a message: 3 delete. */
    public static ArrayList<MenuItem> initMessageMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.menu_delete, 3));
        return list;
    }

    /**
     * Bookshelf sorting, in the order of the sort panel: time, name, folder, local first; the ids are the
     * ones that the shelf's onMenuItemSelected maps to each order (4 time, 1 name, 2 folder, 3 local).
     */
    public static ArrayList<MenuItem> initBookShelSortfMenu() {
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(R.string.bookshelf_sort_by_time, 4));
        list.add(item(R.string.bookshelf_sort_by_name, 1));
        list.add(item(R.string.bookshelf_sort_by_folder, 2));
        list.add(item(R.string.bookshelf_sort_by_local, 3));
        return list;
    }

    /** Bookshelf edit bar: 1 move, 2 delete, 3 select all. */
    public static ArrayList<ShelfModuleItem> initModuleBookShelfEidt() {
        ArrayList<ShelfModuleItem> list = new ArrayList<ShelfModuleItem>();
        list.add(module(APP.getString(R.string.Classification_move), 1));
        list.add(module(APP.getString(R.string.menu_delete), 2));
        list.add(module(APP.getString(R.string.public_select_all), 3));
        return list;
    }

    /** Avatar editor, confirm bar: 1 use the cut-out picture. */
    public static ArrayList<ShelfModuleItem> initIconEditEnter() {
        ArrayList<ShelfModuleItem> list = new ArrayList<ShelfModuleItem>();
        list.add(module(APP.getString(R.string.menu_icon_use), 1));
        return list;
    }

    /** Avatar editor, back bar: 0 choose another picture. */
    public static ArrayList<ShelfModuleItem> initIconEditReelect() {
        ArrayList<ShelfModuleItem> list = new ArrayList<ShelfModuleItem>();
        list.add(module(APP.getString(R.string.menu_icon_reselect), 0));
        return list;
    }
}
