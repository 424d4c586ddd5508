package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import com.torbedor.iReader.read.Config.ThemeSummary;

public class WindowCustomBackgroundTheme extends WindowBase {

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
    }

    public interface OnViewClickListener {
        void onViewClick(View v, int tag, ThemeSummary summary);

        void onItemClick(View v, int type, ThemeSummary summary);
    }
}
