package app.build;

import com.vellelor.xincao.midu.R;

/**
 * The styleable attribute arrays of the app's custom views (declared in res/values/attrs.xml).
 * The views read each array's values by position.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class SlidingTabStripStyleable {
        public static final int[] SlidingTabStrip = R.styleable.SlidingTabStrip;
        public static final int[] AvatartFrameView = R.styleable.AvatartFrameView;
        public static final int[] PreferenceCustom = R.styleable.PreferenceCustom;
        public static final int[] themeBackGround = R.styleable.themeBackGround;
        public static final int[] SettingPreferenceItem = R.styleable.SettingPreferenceItem;
        public static final int[] SettingPreferenceItemTextView = R.styleable.SettingPreferenceItemTextView;

        private SlidingTabStripStyleable() {
        }
    }
}
