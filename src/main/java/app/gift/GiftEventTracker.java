/*
 * Builds analytics records for the gift block and sends them: one exposure event and three click
 * events. Each method fills an EventMapData with the reading page type, the book name and key, a
 * result type and a block, then passes it to Util.showEvent or Util.clickEvent.
 */
package app.gift;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * 礼物打点事件工具
 */
public class GiftEventTracker {

    /**
     * 打点：礼物模块曝光
     */
    public static void exposeSendGift(int bookId, String bookName) {
        // Only this method takes bookId as an int, converting it to a string for page_key.
        EventMapData data = new EventMapData();

        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = String.valueOf(bookId);
        data.cli_res_type = "expose";
        data.block_type = "gift";
        data.block_name = "礼物模块";
        Util.showEvent(data);
    }

    public static void clickSendGiftButtonInChapEnd(String bookId, String bookName) {
        EventMapData data = new EventMapData();

        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "In_gift";
        data.block_type = "gift";
        data.block_name = "礼物模块";
        Util.clickEvent(data);

    }

    public static void clickGiftRecord(String bookId, String bookName) {
        EventMapData data = new EventMapData();

        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "In_gift_win";
        data.block_type = "gift";
        data.block_name = "礼物模块";
        Util.clickEvent(data);
    }

    public static void clickGiftMenu(String bookId, String bookName) {
        EventMapData data = new EventMapData();

        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        // Uses the same result type as the chapter-end button; only the status_bar block tells the
        // two clicks apart.
        data.cli_res_type = "In_gift";
        data.block_type = "status_bar";
        data.block_name = "状态栏";
        Util.clickEvent(data);
    }
}
