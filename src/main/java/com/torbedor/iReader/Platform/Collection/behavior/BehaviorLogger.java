package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.Map;

/**
 * 阅读页与漫画页的点击/曝光事件，以 {@link EventMapData} 交给 {@link BEvent}。
 */
public class BehaviorLogger {

    static EventMapData page(String pageType, String pageName, String pageKey) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.page_key = pageKey;
        return data;
    }

    public static void readPageClickEvent(String pageType, String pageName, String pageKey, String resType,
                                          String resName, String blockType, String blockName, String resId) {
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
        EventMapData data = page("reading", bookName, bookId);
        data.block_type = "menu";
        data.block_pos = pos;
        BEvent.showEvent(data);
    }

    public static void clickCartoonSaleBtn(String pageType, String pageName, String pageKey, String resType,
                                           String resId) {
        EventMapData data = page(pageType, pageName, pageKey);
        data.cli_res_type = resType;
        data.cli_res_id = resId;
        BEvent.clickEvent(data);
    }

    public static void showCartoonSale(String pageType, String pageName, String pageKey, String resType,
                                       String resId) {
        EventMapData data = page(pageType, pageName, pageKey);
        data.cli_res_type = resType;
        data.cli_res_id = resId;
        BEvent.showEvent(data);
    }
}
