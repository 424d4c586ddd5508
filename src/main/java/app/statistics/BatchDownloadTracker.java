/*
 * Builds and sends analytics events for the batch-download page, the download lists and the
 * downloaded-chapter page. Every method is static and stateless: it fills a fresh ArrayMap of
 * string keys (page_type, page_name, page_key, cli_res_type and others) and passes it once to
 * BEvent. Exposure methods go through showEvent and click methods through clickEvent, each with
 * the same extra arguments true and null. Older methods add a biz_type chosen from an int code,
 * while the comic-page methods after showDownload set a fixed Chinese page_name instead.
 */
package app.statistics;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * 离线缓存批量下载（选集下载）漫画批量，我的下载之批量 埋点
 */

public class BatchDownloadTracker {

    public BatchDownloadTracker() {
    }

    // 点击
    public static void downloadClick(int biz_a, int bookId) {
        // 点击下载
        ArrayMap paramArr = new ArrayMap<>();
        // The code maps 27 to "knowledge_pay" and 26 to the other label; any other value, such as
        // 0, adds no biz_type key at all, so the event goes out without that field.
        if (27 == biz_a) {
            paramArr.put("biz_type", "knowledge_pay");
        } else if (26 == biz_a) {
            paramArr.put("biz_type", "treader");
        }
        paramArr.put("page_type", "batch_download");
        // paramArr is a raw ArrayMap, so bookId is stored as a boxed Integer rather than a String,
        // unlike the methods that declare ArrayMap<String, String>.
        paramArr.put("page_key", bookId);
        paramArr.put("cli_res_type", "download");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * Builds the same map as downloadClick, and only cli_res_type differs ("downloading" instead
     * of "download").
     */
    public static void downloadingClick(int biz_a, int bookId) {
        // 下载中浮标
        ArrayMap paramArr = new ArrayMap<>();
        if (27 == biz_a) {
            paramArr.put("biz_type", "knowledge_pay");
        } else if (26 == biz_a) {
            paramArr.put("biz_type", "treader");
        }
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_key", bookId);
        paramArr.put("cli_res_type", "downloading");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * The book is identified through cli_res_id and cli_res_name instead of page_key, and
     * page_type is "my_download" rather than "batch_download".
     */
    public static void downloadedAlbumClick(int biz_a, String bookId, String bookName) {
        // 点击进入下载完成的专辑（漫画）
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        if (27 == biz_a) {
            paramArr.put("biz_type", "knowledge_pay");
        } else if (26 == biz_a) {
            paramArr.put("biz_type", "treader");
        }
        paramArr.put("page_type", "my_download");
        paramArr.put("cli_res_type", "album");
        paramArr.put("cli_res_id", bookId);
        paramArr.put("cli_res_name", bookName);
        BEvent.clickEvent(paramArr, true, null);
    }

    // 曝光
    public static void showBatchDownload(int biz_a, int bookId) {
        // 浏览批量下载
        ArrayMap paramArr = new ArrayMap<>();
        if (27 == biz_a) {
            paramArr.put("biz_type", "knowledge_pay");
        } else if (26 == biz_a) {
            paramArr.put("biz_type", "treader");
        }
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_key", bookId);
        paramArr.put("cli_res_type", "show");
        // Same keys as the click methods above but sent through showEvent, with cli_res_type fixed
        // to "show".
        BEvent.showEvent(paramArr, true, null);
    }

    public static void showDownload(int whichTab) {
        // 浏览下载（我的下载所有tab）
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "my_download");
        paramArr.put("cli_res_type", "show");
        // Only 0 selects "downloaded"; every other value, for example 1 or -1, reports
        // "downloading".
        paramArr.put("type", whichTab == 0 ? "downloaded" : "downloading");
        BEvent.showEvent(paramArr, true, null);
    }

    /**
     * 批量下载页面浏览
     */
    public static void showCartDownloadSelections(int bookID) {
        // Shares page_type and cli_res_type with showBatchDownload but adds a fixed page_name and
        // sets no biz_type.
        ArrayMap paramArr = new ArrayMap<>();
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_name", "漫画批量下载页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "show");
        BEvent.showEvent(paramArr, true, null);
    }

    /**
     * 下载完成/下载中页面浏览
     */
    public static void showCartDownloading(int whichTab) {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        // Here the tab becomes page_type itself. For example, whichTab 1 gives page_type
        // "downloading" and page_name "漫画下载中页", while 0 gives "downloaded" and "漫画已下载页".
        paramArr.put("page_type", whichTab == 0 ? "downloaded" : "downloading");
        paramArr.put("page_name", whichTab == 0 ? "漫画已下载页" : "漫画下载中页");
        // An empty page_key is used on the list pages, which are not tied to one book.
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "show");
        BEvent.showEvent(paramArr, true, null);
    }

    /**
     * 漫画已下载章节页浏览
     */
    public static void showCartDownloadedChap(String bookID) {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        // The chapter page reuses page_type "downloaded" and is told apart from the downloaded
        // list only by page_name and by a non-empty page_key.
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载章节页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "show");
        BEvent.showEvent(paramArr, true, null);
    }

    /**
     * 点击悬浮窗
     */
    public static void clickDownloadBubble(int bookID) {
        // Same cli_res_type as downloadingClick, but it carries the comic page_name and no
        // biz_type.
        ArrayMap paramArr = new ArrayMap<>();
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_name", "漫画批量下载页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "downloading");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击下载
     */
    public static void clickDownload(int bookID) {
        ArrayMap paramArr = new ArrayMap<>();
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_name", "漫画批量下载页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "download");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击全选
     */
    public static void clickSelectAll(int bookID, boolean isSelect) {
        ArrayMap paramArr = new ArrayMap<>();
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_name", "漫画批量下载页");
        paramArr.put("page_key", bookID);
        // true reports "select_all" and false reports "clear_all", so one method covers both
        // states of the toggle.
        paramArr.put("cli_res_type", isSelect ? "select_all" : "clear_all");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击购买
     */
    public static void clickBuy(int bookID) {
        ArrayMap paramArr = new ArrayMap<>();
        paramArr.put("page_type", "batch_download");
        paramArr.put("page_name", "漫画批量下载页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "buy");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击清空按钮
     */
    public static void clickClear() {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        // clickClear, clickStart and clickPause build the same downloading-page map and differ
        // only in cli_res_type.
        paramArr.put("page_type", "downloading");
        paramArr.put("page_name", "漫画下载中页");
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "clear");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击开始按钮
     */
    public static void clickStart() {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloading");
        paramArr.put("page_name", "漫画下载中页");
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "start");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击暂停按钮
     */
    public static void clickPause() {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloading");
        paramArr.put("page_name", "漫画下载中页");
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "pause");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击漫画书
     */
    public static void clickBook(String bookID, String bookName) {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载页");
        paramArr.put("page_key", "");
        // "bk" is the resource type for opening a book from the downloaded list, with the book
        // carried in cli_res_id and cli_res_name.
        paramArr.put("cli_res_type", "bk");
        paramArr.put("cli_res_name", bookName);
        paramArr.put("cli_res_id", bookID);
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击管理
     */
    public static void clickManage() {
        // These no-argument manage, delete and batch-delete events belong to the downloaded list,
        // so page_key stays empty. The overloads taking bookID report the same actions on the
        // chapter page.
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载页");
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "manage");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击删除
     */
    public static void clickDelete() {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载页");
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "delete");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击批量删除
     */
    public static void clickBatchDelete() {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载页");
        paramArr.put("page_key", "");
        paramArr.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 点击已下载章节
     */
    public static void clickOpenChapter(String bookID, int chapID) {
        ArrayMap paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载章节页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "content");
        // chapID goes into the raw map as a boxed Integer, while bookID in page_key stays a
        // String.
        paramArr.put("cli_res_id", chapID);
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 已下载章节页管理按钮点击
     */
    public static void clickManage(String bookID) {
        // This overload of clickManage sends the same cli_res_type as the no-argument version, but
        // the page_name and page_key point it at one book's chapter page.
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载章节页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "manage");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 已下载章节页删除按钮点击
     */
    public static void clickDelete(String bookID) {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载章节页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "delete");
        BEvent.clickEvent(paramArr, true, null);
    }

    /**
     * 已下载章节页批量删除按钮点击
     */
    public static void clickBatchDelete(String bookID) {
        ArrayMap<String, String> paramArr = new ArrayMap<>();
        paramArr.put("page_type", "downloaded");
        paramArr.put("page_name", "漫画已下载章节页");
        paramArr.put("page_key", bookID);
        paramArr.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(paramArr, true, null);
    }
}
