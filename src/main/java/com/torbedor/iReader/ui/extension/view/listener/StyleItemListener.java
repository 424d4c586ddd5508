package com.torbedor.iReader.ui.extension.view.listener;

import com.torbedor.iReader.read.Config.ThemeSummary;

/**
 * A click on a style (theme) item of the font window.
 */
public interface StyleItemListener {

    void onItemClick(ThemeSummary summary, int type);
}
