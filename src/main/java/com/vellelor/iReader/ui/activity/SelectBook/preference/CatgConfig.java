/*
 * Holds the fixed category and label tables and the screen-scaled layout sizes used by the
 * category and label views. The static block fills LABLES with one label-name array per category.
 * initData must run before any size field or LayoutUtil scaling is used, since until then
 * REAL_WIDTH, REAL_HEIGHT and every derived size are zero.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class CatgConfig {
    //常量值
    public static final int SCROLL_DISTANCE = Util.dipToPixel2(50);
    public static final float CATG_SCALE_NORMAL = 1;
    public static final float CATG_SCALE_WAIT = 0.9f;
    public static final float CATG_SCALE_OPEN = 0.6f;

    public static final float BASE_WIDTH = 360f;
    public static final float BASE_HEIGHT = 640f;

    //种类id
    public static final int CATEGORY_IDS[] = new int[]{8, 4, 1, 16, 2};
    //种类 名称
    public static final String CATEGORY_NAMES[] = new String[]{"漫画", "出版", "男频", "音频", "女频"};
    //上报打点使用的编码
    public static final int CATEGORY_UPLOAD_IDS[] = new int[]{436, 78, 1, 5, 3};

    //漫画 二级标签id
    public static final int CARTOON_IDS[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    //漫画 二级标签名称
    public static final String CARTOON_LABEL_NAMES[] = new String[]{"恋爱物语", "热血冒险", "玄幻魔幻", "小说改编", "搞笑日常", "青春校园", "悬疑猎奇", "儿童漫画"};

    //出版
    public static final int PUBLISH_IDS[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    //出版
    public static final String PUBLISH_LABEL_NAMES[] = new String[]{"小说传记", "青春励志", "文学社科", "少儿亲子", "历史名著", "国学养生", "考试教辅", "哲学心理", "两性孕产", "经济管理", "休闲美食", "外文", "医学","理财","计算机","健身时尚", "艺术", "政治军事", "宗教", "科普", "旅游"};

    //男频
    public static final int BOY_IDS[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    //男频
    public static final String BOY_LABEL_NAMES[] = new String[]{"都市", "玄幻仙侠", "悬疑", "历史军事", "科幻", "校园", "游戏竞技", "武侠奇幻"};

    //女频
    public static final int GIRL_IDS[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    //女频
    public static final String GIRL_LABEL_NAMES[] = new String[]{"现代言情", "古代言情","惊悚/恐怖", "幻想言情", "青春校园", "推理悬疑", "轻小说", "同人作品"};

    //音频
    public static final int MEDIA_IDS[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    //音频
    public static final String MEDIA_LABEL_NAMES[] = new String[]{"言情小说", "文学社科", "悬疑推理", "穿越武侠", "都市玄幻", "亲子儿童", "官场商战", "历史军事"};

    /**
     * Raw list of String arrays, one per category, added by the static block in CATEGORY_NAMES
     * order.
     */
    public static ArrayList LABLES = new ArrayList();

    //布局尺寸
    public static int  TOTAL_WIDTH, TOTAL_MARGIN_TOP, CATG_RADIUS, CATG_DIAMETER, CATG_OPEN_RADIUS, CATG_OPEN_DIAMETER, LABEL_RADIUS, LABEL_DIAMETER,
            CIRQUE_SMALL_RAIUS, CIRQUE_LARGE_RAIUS, EXPAND_VIEW_GROUP_WIDTH, TICK_VIEW_MARGIN, TICK_VIEW_WIDTH, CLICK_UNUSE_LEN;
    public static float REAL_HEIGHT, REAL_WIDTH, MOVE_DISTANCE_V, MOVE_DISTANCE_H, MOVE_DISTANCE_L;
    public static float[] MOVE_DISTANCE_ARRAY_X, MOVE_DISTANCE_ARRAY_Y;

    static {
        LABLES.add(CARTOON_LABEL_NAMES);
        LABLES.add(PUBLISH_LABEL_NAMES);
        LABLES.add(BOY_LABEL_NAMES);
        LABLES.add(MEDIA_LABEL_NAMES);
        LABLES.add(GIRL_LABEL_NAMES);
    }

    public CatgConfig() {
    }

    public static void initData() {
        REAL_HEIGHT = DeviceInfor.DisplayHeight();
        REAL_WIDTH = DeviceInfor.DisplayWidth();
        TOTAL_WIDTH = DeviceInfor.DisplayWidth() + Util.dipToPixel2(100);
        TOTAL_MARGIN_TOP = LayoutUtil.getVerLen(56);
        // Each size scales a length from the 360x640 reference layout to the real screen, e.g. on
        // a 1080-pixel-wide display getHorLen(100) gives 300.
        CATG_RADIUS = LayoutUtil.getHorLen(100);
        // Shifting left by one doubles the radius into a diameter.
        CATG_DIAMETER = CATG_RADIUS << 1;
        CATG_OPEN_RADIUS = LayoutUtil.getHorLen(60);
        CATG_OPEN_DIAMETER = CATG_OPEN_RADIUS << 1;
        LABEL_RADIUS = LayoutUtil.getHorLen(40);
        LABEL_DIAMETER = LABEL_RADIUS << 1;
        CIRQUE_SMALL_RAIUS = LayoutUtil.getHorLen(86);
        CIRQUE_LARGE_RAIUS = LayoutUtil.getHorLen(98);
        EXPAND_VIEW_GROUP_WIDTH = LayoutUtil.getHorLen(268);
        TICK_VIEW_MARGIN = LayoutUtil.getHorLen(7);
        TICK_VIEW_WIDTH = LayoutUtil.getHorLen(44);
        CLICK_UNUSE_LEN = LayoutUtil.getHorLen(35);

        // Straight-line move distance shared by the vertical and horizontal offsets. On a
        // 1080x2160 screen it is 180 - 33 + 120 = 267 pixels.
        MOVE_DISTANCE_V = CATG_OPEN_RADIUS - LayoutUtil.getVerLen(10) + LABEL_RADIUS;
        MOVE_DISTANCE_H = MOVE_DISTANCE_V;
        MOVE_DISTANCE_L = MOVE_DISTANCE_V * 0.77894735f;

        // Eight offsets 45 degrees apart, paired by index with the Y array. They start straight
        // below the center (positive y is down on screen) and pass through right, top and left.
        // Diagonal entries use MOVE_DISTANCE_L on both axes.
        MOVE_DISTANCE_ARRAY_X = new float[]{0, MOVE_DISTANCE_L, MOVE_DISTANCE_H, MOVE_DISTANCE_L,
                0, -MOVE_DISTANCE_L, -MOVE_DISTANCE_H, -MOVE_DISTANCE_L};
        MOVE_DISTANCE_ARRAY_Y = new float[]{MOVE_DISTANCE_V, MOVE_DISTANCE_L, 0, -MOVE_DISTANCE_L,
                -MOVE_DISTANCE_V, -MOVE_DISTANCE_L, 0, MOVE_DISTANCE_L};
    }
}
