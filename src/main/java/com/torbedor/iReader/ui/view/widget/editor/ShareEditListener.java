/*
 * Reports a tap on an emoticon pack as the emot_pack_click behaviour event. The event carries the
 * entrance, whether the idea is in a book, and the pack's id and name.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/**
 * Reports the editor's clicks: which emoticon pack was chosen, where.
 */
public class ShareEditListener {

    public static void clickEmotPack(int entrance, boolean ideaInBook, EmotPackInfo packInfo) {
        // Without a pack, no event is sent.
        if (packInfo == null) {
            return;
        }
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("entrance", String.valueOf(entrance));
        map.put("in_book", ideaInBook ? "1" : "0");
        map.put("pack_id", String.valueOf(packInfo.id));
        // A null name is sent as empty text; in_book is sent as 1 or 0.
        map.put("pack_name", packInfo.name == null ? "" : packInfo.name);
        BEvent.event("emot_pack_click", map);
    }
}
