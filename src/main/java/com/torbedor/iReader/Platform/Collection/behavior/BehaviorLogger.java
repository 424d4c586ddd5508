/*
 * Builds EventMapData for particular screens and passes it to BEvent's click or show methods,
 * which queue it as a delayed event. page() fills the three page fields. Each method then adds the
 * resource, block or ext fields its screen uses and leaves the rest null, so BEvent omits them.
 * Several methods fix the page type and name themselves, such as bookshelf/书架 or rest_minder/休息提醒.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读页、漫画页、书架、封面、降价提醒与休息提醒页面的点击/曝光事件，以 {@link EventMapData} 交给 {@link BEvent}。
 */
public class BehaviorLogger {

    /**
     * Every method here starts from this object; any field it does not set stays null.
     */
    static EventMapData page(String pageType, String pageName, String pageKey) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.page_key = pageKey;
        return data;
    }

    public static void readPageClickEvent(String pageType, String pageName, String pageKey, String resType,
                                          String resName, String blockType, String blockName, String resId) {
        // Same as the full form with ext set to null, so the recorded data has no ext object.
        readPageClickEvent(pageType, pageName, pageKey, resType, resName, blockType, blockName, resId, null);
    }

    public static void readPageClickEvent(String pageType, String pageName, String pageKey, String resType,
                                          String resName, String blockType, String blockName, String resId,
                                          Map<String, String> ext) {
        EventMapData data = page(pageType, pageName, pageKey);
        data.cli_res_type = resType;
        data.cli_res_name = resName;
        data.cli_res_id = resId;
        data.block_type = blockType;
        data.block_name = blockName;
        data.ext = ext;
        BEvent.clickEvent(data);
    }

    /** The reading menu was shown at position pos. */
    public static void showSettingMenuEvent(String bookName, String bookId, String pos) {
        // The page type is fixed to reading, with the book name as the page name and the book id
        // as the page key.
        EventMapData data = page("reading", bookName, bookId);
        data.block_type = "menu";
        data.block_pos = pos;
        BEvent.showEvent(data);
    }

    public static void clickCartoonSaleBtn(String pageType, String pageName, String pageKey, String resType,
                                           String resId) {
        EventMapData data = page(pageType, pageName, pageKey);
        data.cli_res_type = resType;
        // Only the resource type and id are set; the resource name and block fields stay empty.
        data.cli_res_id = resId;
        BEvent.clickEvent(data);
    }

    public static void showCartoonSale(String pageType, String pageName, String pageKey, String resType,
                                       String resId) {
        EventMapData data = page(pageType, pageName, pageKey);
        data.cli_res_type = resType;
        data.cli_res_id = resId;
        // Carries the same fields as clickCartoonSaleBtn but is recorded as a show event.
        BEvent.showEvent(data);
    }

    /** pageKey: the shelf's mode, e.g. "edit" while books are being edited */
    public static void clickBookshelfEvent(String resType, String resId, String resName, String blockType,
                                           String blockName, String pageKey) {
        // The page type and name are fixed, and the caller's pageKey tells the shelf's mode apart.
        EventMapData data = page("bookshelf", "书架", pageKey);
        data.cli_res_type = resType;
        data.cli_res_id = resId;
        data.cli_res_name = resName;
        data.block_type = blockType;
        data.block_name = blockName;
        BEvent.clickEvent(data);
    }

    /** type: "custom" for the user's own picture, "cover" for a picked cover */
    public static void clickChangeCoverEvent(String type, String coverPath) {
        // The cover path is sent as the resource name, under an empty page key.
        EventMapData data = page("change_cover", "更换封面", "");
        data.cli_res_type = type;
        data.cli_res_name = coverPath;
        BEvent.clickEvent(data);
    }

    /** type: "read" or "buy" */
    public static void clickPriceRemindBuybtn(String type, String bookId, String bookName) {
        EventMapData data = page("price_remind", "降价提醒", "");
        data.cli_res_type = type;
        data.cli_res_id = bookId;
        data.cli_res_name = bookName;
        BEvent.clickEvent(data);
    }

    public static void showPriceRemindBook(String bookId, String bookName) {
        // Unlike the buy click, this show is reported on the bookshelf page. The book goes in as a
        // single price_remind entry in blocks instead of as the clicked resource.
        EventMapData data = page("bookshelf", "书架", "");
        ExposeBlock block = new ExposeBlock();
        block.type = "price_remind";
        block.id = bookId;
        block.name = bookName;
        data.blocks = new ArrayList<ExposeBlock>();
        data.blocks.add(block);
        BEvent.showEvent(data);
    }

    /** noRemind: "1" when the user asked not to be reminded again, else "2" */
    public static void clickRestMinderKnow(String bookName, String bookId, String noRemind) {
        // The book id is the page key here, not the resource id, and the no-remind choice travels
        // in ext under no_remind.
        EventMapData data = page("rest_minder", "休息提醒", bookId);
        data.cli_res_type = "know";
        data.cli_res_name = bookName;
        data.ext = new HashMap<String, String>();
        data.ext.put("no_remind", noRemind);
        BEvent.clickEvent(data);
    }

    public static void showRestMinder(String bookName, String bookId) {
        EventMapData data = page("rest_minder", "休息提醒", bookId);
        // Only the resource name is set, with no resource type.
        data.cli_res_name = bookName;
        BEvent.showEvent(data);
    }
}
