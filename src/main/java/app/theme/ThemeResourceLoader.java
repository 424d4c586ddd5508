/*
 * Supplies theme colors. getColorId returns the color resource given by defaultId, read through
 * the application context's resources, whatever name is passed. The other methods and the colorMap
 * field play no part in that lookup.
 */
package app.theme;

import com.torbedor.iReader.app.APP;

import java.util.LinkedHashMap;

public class ThemeResourceLoader {
    /**
     * 颜色key
     */
    private static final String NAME_KEY = "name";
    private static final String COLOR_KEY = "color";
    private static final String VALUE_KEY = "value";

    /**
     * 保存颜色的文件名
     */
    private static final String THEME_COLOR_KEY = "theme_color";

    /**
     * 防止解析颜色时重复lookup资源id
     */

    private LinkedHashMap<String, Integer> colorMap;

    public ThemeResourceLoader() {
    }

    /**
     * 初始化当前插件主题版本号
     */
    public void initThemeVersion(String path) {
    }

    /**
     * 加载颜色
     */
    public void loadColor(String path) {
    }

    public int getColorId(String name, int defaultId) {
        // getColor throws Resources.NotFoundException when defaultId names no color resource.
        return APP.getAppContext().getResources().getColor(defaultId);
    }

    public void putLinkedColor(String key, Integer value) {
    }

}
