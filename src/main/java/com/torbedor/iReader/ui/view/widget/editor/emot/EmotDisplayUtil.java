package com.torbedor.iReader.ui.view.widget.editor.emot;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/**
 * Sizes of the editor's emoticon panel and of the spans laid in the edited text.
 */
public class EmotDisplayUtil {

    /** The width of the display now, that the editor's spans and banners fit into. */
    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    /** The room under the emoticon pages' dots. */
    public static int getPaddingIndicatorBottom() {
        return Util.dipToPixel2(8);
    }
}
