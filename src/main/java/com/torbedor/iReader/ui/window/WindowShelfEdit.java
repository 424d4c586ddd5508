/*
 * Shows the bookshelf edit bar: build() creates a bottom row of module buttons, registers that row
 * with PopItemManager as a data-set observer and adds it to the window. updateSize() then relabels
 * the row's buttons from selection counts. build() must run first, since updateSize() and
 * getAliquot() use the row it creates.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfModuleItem;
import com.torbedor.iReader.ui.extension.pop.item.PopItemManager;
import com.torbedor.iReader.ui.extension.view.listener.ModuleListener;

public class WindowShelfEdit extends WindowBase {
    private AliquotLinearLayout_EX aliquotLayout;

    public WindowShelfEdit(Context context) {
        super(context);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        aliquotLayout = new AliquotLinearLayout_EX(getContext());
        aliquotLayout.initModulesButton(IMenu.initModuleBookShelfEidt(), R.drawable.pop_buttom_bg, true);
        // Registering the row as an observer lets PopItemManager data changes reach it without
        // further calls from this class.
        PopItemManager.getInstance().registerDataSetObserver(aliquotLayout);
        addButtom(aliquotLayout);

        setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves every touch unconsumed, so it is not handled by this
            // listener.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    protected boolean contains(float x, float y) {
        return false;
    }

    /**
     * Needs build() first, because aliquotLayout is dereferenced without a null check.
     */
    public void updateSize(int totalSize, int currSize) {
        // Module 1 shows a move label built with the current selection count.
        ShelfModuleItem module = aliquotLayout.getModule(1);
        module.mShowContent = IMenu.file2ShelfHTML(APP.getString(R.string.Classification_move), currSize);
        ShelfModuleItem module2 = aliquotLayout.getModule(3);
        // For example, 5 of 5 selected shows cancel-select-all, 3 of 5 shows select-all, and 0 of
        // 0 shows select-all.
        module2.mShowContent = (totalSize == currSize && totalSize != 0) ? APP.getString(R.string.public_cancel_select_all) : APP.getString(R.string.public_select_all);
        if (totalSize == 0) {
            aliquotLayout.disableButton(module2.mModuleId);
        }
        aliquotLayout.updateModuleButton_TH(module);
        aliquotLayout.updateModuleButton_TH(module2);
    }

    public void setListener_Module(ModuleListener moduleClickedListener) {
        // Unlike updateSize(), this is a no-op when called before build().
        if (aliquotLayout != null) {
            aliquotLayout.setListener_Module(moduleClickedListener);
        }
    }

    public AliquotLinearLayout_EX getAliquot() {
        return aliquotLayout;
    }
}
