/*
 * Builds EventMapData records for the reading page's bookmark, note and catalog panel and sends
 * them through Util as click or show events, keyed by the book ID.
 */
package app.color;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * description：note 页埋点上报
 */
public class NoteEventReporter {

    public static void clickDownloadChap(String bookId) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "read_note";
        eventMapData.page_name = "阅读页目录想法";
        eventMapData.page_key = bookId; //book id
        eventMapData.cli_res_type = "down";
        eventMapData.block_type = "catalog";
        eventMapData.block_name = "目录";
        Util.clickEvent(eventMapData);
    }

    /**
     * Tab 0 maps to the bookmark block and tab 1 to the note block. Every other index, including
     * negatives, is reported as the catalog block.
     */
    public static void showChapList(String bookId, int tabIndex) {
        String blockType;
        String blockName;
        if (tabIndex == 0) {
            blockType = "mark";
            blockName = "书签";
        } else if (tabIndex == 1) {
            blockType = "note";
            blockName = "想法";
        } else {
            blockType = "catalog";
            blockName = "目录";
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "read_note";
        eventMapData.page_name = "阅读页目录想法";
        eventMapData.page_key = bookId; //book id
        eventMapData.cli_res_type = "show";
        eventMapData.block_type = blockType;
        eventMapData.block_name = blockName;
        Util.showEvent(eventMapData);
    }
}
