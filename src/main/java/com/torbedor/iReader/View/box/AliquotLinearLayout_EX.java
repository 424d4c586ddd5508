/*
 * Builds a horizontal bar with one TextView button per ShelfModuleItem, each given an equal share
 * of the width, and passes clicks to a ModuleListener. mModules and mButtons are filled together,
 * so a module's index in one is its button's index in the other. updateModuleButton_TH relies on
 * that to find the button. disableButton sets the module's flag and then redraws the button
 * through that method.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.ShelfModuleItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ModuleListener;

import java.util.ArrayList;

/**
 * A bar of module buttons that share its width in equal parts.
 */
public class AliquotLinearLayout_EX extends LinearLayout {

    private final ArrayList<ShelfModuleItem> mModules = new ArrayList<>();
    private final ArrayList<TextView> mButtons = new ArrayList<>();
    private ModuleListener mListener;

    public AliquotLinearLayout_EX(Context context) {
        this(context, null);
    }

    public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * One button a module, on the given background (0 for none); showDivider puts a thin line
     * between neighbours.
     */
    public void initModulesButton(ArrayList<ShelfModuleItem> modules, int backgroundId, boolean showDivider) {
        // Clearing all three lets the bar be rebuilt from a new module list without keeping old
        // buttons or modules.
        removeAllViews();
        mModules.clear();
        mButtons.clear();
        if (backgroundId != 0) {
            setBackgroundResource(backgroundId);
        }
        for (int i = 0; i < modules.size(); i++) {
            final ShelfModuleItem module = modules.get(i);
            // A divider goes before every button but the first, so three modules give two
            // dividers; dividers are child views but not entries of mButtons.
            if (showDivider && i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(0x33000000);
                addView(divider, new LayoutParams(1, LayoutParams.MATCH_PARENT));
            }
            TextView button = new TextView(getContext());
            // A gravity of 0 means the module set none, so the text is centred.
            button.setGravity(module.mGravity == 0 ? Gravity.CENTER : module.mGravity);
            button.setMinHeight(Util.dipToPixel2(48));
            if (module.mBackgroundId != 0) {
                button.setBackgroundResource(module.mBackgroundId);
            }
            button.setCompoundDrawablesWithIntrinsicBounds(0, module.mSrcImageId, 0, 0);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read at click time, so a module disabled after the bar is built
                    // also stops reaching the listener.
                    if (mListener != null && !module.isEnDisable) {
                        mListener.onModule(v, module);
                    }
                }
            });
            mModules.add(module);
            mButtons.add(button);
            // Width 0 with weight 1 splits the space left after the 1-pixel dividers. For example,
            // on 302 pixels with two dividers, each of three buttons gets 100.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            // This must come after both lists are filled, since the update finds the button
            // through the module's index.
            updateModuleButton_TH(module);
        }
    }

    public void setListener_Module(ModuleListener listener) {
        mListener = listener;
    }

    /** The module with this id, or null. */
    public ShelfModuleItem getModule(int moduleId) {
        for (ShelfModuleItem module : mModules) {
            // If two modules share an id, the first one is returned.
            if (module.mModuleId == moduleId) {
                return module;
            }
        }
        return null;
    }

    public void disableButton(int moduleId) {
        ShelfModuleItem module = getModule(moduleId);
        if (module != null) {
            module.isEnDisable = true;
            updateModuleButton_TH(module);
        }
    }

    /** Shows the module's current text and state on its button. */
    public void updateModuleButton_TH(ShelfModuleItem module) {
        int index = mModules.indexOf(module);
        if (index < 0) {
            return;
        }
        TextView button = mButtons.get(index);
        button.setText(module.mShowContent);
        button.setEnabled(!module.isEnDisable);
        button.setTextColor(module.isEnDisable ? Color.GRAY : 0xFF333333);
    }
}
