/*
 * Holds shared constants for handwritten notes: keys and names for theme and note data, file
 * extensions and format versions, error codes, colour, eraser, paint and thickness types,
 * orientations, touch slops, size limits and the stroke width table. NoteBitmapUtils reads
 * HW_NOTE_EXT, NOTE_BITMAP_VERSION and the orientation values. Several keys share a string, such
 * as KEY_ID and KEY_THEME_ID both being "id", so their strings alone do not tell them apart.
 */
package handwrite.notebitmap;

public class NoteConstants {

    public static final String THEME_CONFIG_NAME = "theme";
    public static final int THEME_TYPE_COLOR = 1;
    public static final int THEME_TYPE_PIC = 2;

    public static final String THEME_DEFAULT_THEME_ID = "kongbai";
    public static final String THEME_DEFAULT_THEME_NAME = "\u7a7a\u767d";
    public static final String THEME_DEFAULT_THEME_CATEGORY = "\u7eb8\u5f20";

    public static final String THEME_EXTRACT_FLAG = ".1400_thm";

    public static final String THEME_LIST_NAME = "theme_list";

    public static final String THEME_PREVIEW_NAME = "preview";

    public static final String THEME_ZIP_NAME = "note_themes";

    /**
     * theme
     */
    public static final String KEY_THEME_PATH = "theme";
    /**
     * KEY_THEME_ID, KEY_THEME_NAME and KEY_THEME_COLOR share their strings with KEY_ID,
     * KEY_FILE_NAME and KEY_TEXT_COLOR.
     */
    public static final String KEY_THEME_ID = "id";
    public static final String KEY_THEME_NAME = "name";
    public static final String KEY_THEME_CATEGORY = "category";
    public static final String KEY_THEME_TYPE = "type";
    public static final String KEY_THEME_PAGE_COUNT = "pageCount";
    public static final String KEY_THEME_ORIENTATION = "orientation";
    public static final String KEY_THEME_COLOR = "color";
    public static final String KEY_THEME_DEFAULT_BG = "defaultBg";
    public static final String KEY_THEME_PAGE_BG = "pageBg";

    public static final String KEY_THEME_LAND = "landscape";
    public static final String KEY_THEME_PORT = "portrait";

    public static final String KEY_THEME_PAGG_NUM = "pageNum";

    public static final String KEY_THEME_CHANGE_THEME = "changeTheme";
    public static final String KEY_THEME_CHANGE_PAGE = "changePage";

    /**
     * HW_NOTE_EXT is this name with a leading dot; getNoteSavedPath appends it to file names that
     * lack it.
     */
    public static final String HW_NOTE_EXT_NAME = "hwn";
    public static final String HW_NOTE_EXT = ".hwn";

    public static final int NOTE_VERSION = 1;
    /**
     * parseNoteBitmap decodes a page bitmap only when the int at offset 8 of the inflated data
     * equals this value.
     */
    public static final int NOTE_BITMAP_VERSION = 2;

    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CREATOR = "creator";

    public static final String KEY_VERSION = "version";
    /**
     * id
     */
    public static final String KEY_ID = "id";
    public static final String KEY_FILE_NAME = "name";
    public static final String KEY_CREATE_TIME = "creTime";
    public static final String KEY_LAST_MODIFY_TIME = "lmTime";
    public static final String KEY_COORD_ORIENTATION = "coordOri";

    public static final String KEY_PAGE_PATH = "page";
    public static final String KEY_RES_PATH = "res";
    public static final String KEY_DRAW_IMAGE = "drawImg";
    public static final String KEY_BG_PATH = "bg";
    public static final String KEY_BG_IMAGE = "bgImg";
    public static final String KEY_BG_DEFAULT = "default";
    public static final String KEY_BG_COLOR = "bgColor";
    public static final String KEY_INSERTED_PIC = "pics";

    /**
     * image
     */
    public static final String KEY_BITMAP_ROTATE = "rotate";
    public static final String KEY_PIC_ORIENTATION = "picOri";
    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_WIDTH = "wid";
    public static final String KEY_HEIGHT = "hei";
    public static final String KEY_REF = "ref";
    public static final String KEY_MD5 = "md5";

    /**
     * text
     */
    public static final String KEY_TEXT_INFO = "textInfo";
    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_TEXT_COLOR = "color";
    public static final String KEY_TEXT_GRAVITY = "gravity";
    public static final String KEY_TEXT_LINE_SPACING = "lineSpe";
    public static final String KEY_TEXT_LINE_SPACING_EXTRA = "lineSpeExtra";
    public static final String KEY_TEXT_LINE_HEIGHT = "lineHei";
    public static final String KEY_TEXT_PADDING_L = "pdLeft";
    public static final String KEY_TEXT_PADDING_R = "pdRight";
    public static final String KEY_TEXT_PADDING_T = "pdTop";
    public static final String KEY_TEXT_PADDING_B = "pdBottom";
    public static final String KEY_TEXT = "text";
    public static final String KEY_RIGHT = "right";
    public static final String KEY_BOTTOM = "bottom";

    /**
     * Error codes
     */
    public static final int ECODE_NOERROR = 0x1001;
    public static final int ECODE_UNKNOWN = 0x1002;
    public static final int ECODE_VERSION_INCOMPATIBILITY = 0x1003;
    public static final int ECODE_FILE_NONE_EXIST = 0x1004;

    /**
     * COLOR_TYPE values are small indexes; the package-private values below are full ARGB colours
     * with alpha 0xff, except COLOR_TRANSPARENT, which is 0 and so has alpha 0.
     */
    public static final int COLOR_TYPE_BLACK = 0;
    public static final int COLOR_TYPE_GRAY = 1;
    public static final int COLOR_TYPE_WHITE = 2;

    static final int COLOR_TRANSPARENT = 0;
    static final int COLOR_BLACK_ARGB = 0xff000000;
    /**
     * Red, green and blue are each 0x50, that is 80 of 255.
     */
    static final int COLOR_GRAY_ARGB = 0xff505050;
    static final int COLOR_WHITE_ARGB = 0xffffffff;

    /**
     * Eraser types
     */
    public static final int ERASER_TYPE_PATH = 0;
    public static final int ERASER_TYPE_AREA = 1;
    public static final int ERASER_TYPE_CLEAR = 2;

    /**
     * Paint types
     */
    public static final int PAINT_TYPE_YUANZHUBI = 0;
    public static final int PAINT_TYPE_QIANBI = 1;
    public static final int PAINT_TYPE_GANGBI = 2;
    public static final int PAINT_TYPE_MAOBI = 3;
    public static final int PAINT_TYPE_BIAOCHI = 4;
    public static final int PAINT_TYPE_HUABI = 5;

    /**
     * Stroke thickness levels, indexes into a row of PAINT_WIDTH
     */
    public static final int THICKNESS_TYPE_THIN_MINUS = 0;
    public static final int THICKNESS_TYPE_THIN = 1;
    public static final int THICKNESS_TYPE_MIDDLE = 2;
    public static final int THICKNESS_TYPE_THICK = 3;
    public static final int THICKNESS_TYPE_THICK_PLUS = 4;

    /**
     * Orientations
     */
    public static final int ORIENTATION_PORT = 0;
    public static final int ORIENTATION_LAND = 1;
    public static final int ORIENTATION_REVERSE_LAND = 2;

    public static final float TOUCH_SIZE_SLOP = 0.99f;
    public static final long TOUCH_TIME_SLOP = 600;

    /**
     * 15 * 1024 * 1024 is 15728640, well inside int range.
     */
    public static final int PIC_MAX_SIZE_PER_PAGE = 15 * 1024 * 1024; // 15M

    public static final int HW_NOTE_MAX_PAGE_COUNT = 100;

    /**
     * Stroke widths per paint type (row) and thickness level (column)
     */
    public static float[][] PAINT_WIDTH = { { 2, 4, 6, 9, 13 }, { 2, 4, 6, 9, 13 }, { 2, 4, 6, 9, 13 },
            { 8, 13, 20, 35, 50 }, { 8, 13, 20, 35, 50 }, { 15, 25, 40, 60, 80 } };

    /**
     * About 0.333, so a width of 1200 scales to about 400.
     */
    public static final float HW_NOTE_COVER_SCALE = 1f / 3f;

    public static final int FULL_REFRESH_SLOP = 5;
}
