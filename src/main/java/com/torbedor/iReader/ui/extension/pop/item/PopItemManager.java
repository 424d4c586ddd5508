/*
 * Keeps one shared list of shelf edit bars. On notifyWatcher it rewrites the text of each bar's
 * module 1 to show the given count. Bars are held through weak references, and entries whose bar
 * has been collected are removed during the next notify. Registering and notifying both
 * synchronise on the singleton.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfModuleItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 书架编辑栏的选中数：书架选中的书变化时（BookshelfClassManager.put），已登记的编辑栏把“移动”按钮
 * （模块 1）的数目改成当前选中数。Bars are held weakly, so a closed window drops out by itself.
 */
public class PopItemManager {

    private static PopItemManager instance;

    private final ArrayList<WeakReference<AliquotLinearLayout_EX>> observers = new ArrayList<WeakReference<AliquotLinearLayout_EX>>();

    public static synchronized PopItemManager getInstance() {
        if (instance == null) {
            instance = new PopItemManager();
        }
        return instance;
    }

    public synchronized void registerDataSetObserver(AliquotLinearLayout_EX observer) {
        observers.add(new WeakReference<AliquotLinearLayout_EX>(observer));
    }

    /**
     * A bar without module 1 is skipped but stays registered. A bar registered twice is updated
     * twice.
     */
    public synchronized void notifyWatcher(int selectedCount) {
        Iterator<WeakReference<AliquotLinearLayout_EX>> iterator = observers.iterator();
        while (iterator.hasNext()) {
            AliquotLinearLayout_EX layout = iterator.next().get();
            if (layout == null) {
                iterator.remove();
                continue;
            }
            ShelfModuleItem module = layout.getModule(1);
            if (module != null) {
                // The label is built by IMenu.file2ShelfHTML from the localised move string and
                // the count.
                module.mShowContent = IMenu.file2ShelfHTML(APP.getString(R.string.Classification_move), selectedCount);
                layout.updateModuleButton_TH(module);
            }
        }
    }
}
