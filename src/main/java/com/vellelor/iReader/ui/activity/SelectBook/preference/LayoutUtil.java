/*
 * Scales lengths from the 360x640 reference layout in CatgConfig to the real screen size. It can
 * also add a vertical adjustment or the fixed scroll distance.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;


public class LayoutUtil {

    public LayoutUtil() {
    }

    public static int getHorLen(float preLen){
        return (int)(preLen/CatgConfig.BASE_WIDTH*CatgConfig.REAL_WIDTH);
    }

    public static int getVerLen(int preLen){
        return (int)(preLen/CatgConfig.BASE_HEIGHT*CatgConfig.REAL_HEIGHT);
    }

    public static int getVerLenWithAdjust(int preLen){
        return (int)(preLen/CatgConfig.BASE_HEIGHT*CatgConfig.REAL_HEIGHT + getAdjustMarin());
    }

    public static int getHorLenWithScroll(int preLen){
        return (int)(preLen/CatgConfig.BASE_WIDTH*CatgConfig.REAL_WIDTH + CatgConfig.SCROLL_DISTANCE);
    }

    private static float adjustMargin = 0;
    /**
     * Computed once and cached: half the height beyond a 360:640 screen of the same width, times
     * 0.8, floored at 0, plus TOTAL_MARGIN_TOP. For example, 1080x2160 gives (2160 - 1920) / 2 *
     * 0.8 = 96, plus 189 = 285. Requires initData to have run first.
     */
    public static float getAdjustMarin(){
        if(adjustMargin == 0){
            float standardHeight = CatgConfig.REAL_WIDTH * (CatgConfig.BASE_HEIGHT / CatgConfig.BASE_WIDTH);
            adjustMargin = (CatgConfig.REAL_HEIGHT - standardHeight) / 2 *0.8f;
            if(adjustMargin < 0){
                adjustMargin = 0;
            }
            adjustMargin +=CatgConfig.TOTAL_MARGIN_TOP;
        }
        return adjustMargin;
    }
}
