/*
 * Runs a book selection flow. It shows a first fragment, sends the chosen categories to the
 * server, shows a loading fragment, and then reconciles bundled books with the server's list
 * before closing. A selection arrives as a bit mask in message 920020. preferenceComplete turns
 * that mask into a category string, starts the request and arms message 180 as a deadline. The
 * HTTP listener parses the reply into categoryList and reschedules message 180 so loading lasts at
 * least MIN_LOADING_TIME. When message 180 runs, it stops the loading animation, compares bundled
 * ids with the server books, deletes or downloads books, and finishes.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppBackupUtil;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.serialepub.task.ReadOrderDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SelectBookActivity extends ActivityBase {
    /**
     * Minimum time in milliseconds the loading fragment stays up, measured from requestStartTime.
     */
    private static final int MIN_LOADING_TIME = 1190;
    /**
     * Deadline in milliseconds after preferenceComplete at which message 180 runs, so the flow
     * ends even when no reply comes.
     */
    public static final int ENTER_BOOKSHELF_MAX_TIME = 3150;
    private long requestStartTime;
    private SelectBookFreeFragment freeFragment;
    private SelectLoadingFragment loadingFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private ArrayList<Integer> bookIds;
    private List<BookCategory> categoryList;//书籍分类

    /**
     * Category string of the latest request. parseBookListJson drops replies that carry any other
     * string.
     */
    private String currentCategories;

    private HttpEventListener httpListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(BaseHttpRequest task, int event, Object data) {
            switch (event) {
                // Only EVENT_ON_FINISH_STRING carries the response string handled here.
                case HttpConstants.EVENT_ON_FINISH_STRING: {
                    String result = (String) data;
                    LOG.I("LOG", "result:" + result);
                    handleResponse(result);
                    // A reply after 400 ms delays message 180 by 790 ms, and a reply after 2000 ms
                    // sends it at once. For 3150 ms or later nothing is sent here, and the
                    // deadline from preferenceComplete fires instead. removeMessages drops the
                    // pending deadline so message 180 runs once.
                    long diffTime = System.currentTimeMillis() - requestStartTime;
                    if ((diffTime > 0 && diffTime < MIN_LOADING_TIME)) {
                        getHandler().removeMessages(180);
                        getHandler().sendEmptyMessageDelayed(180, MIN_LOADING_TIME - diffTime);
                    } else if (diffTime >= MIN_LOADING_TIME && diffTime < ENTER_BOOKSHELF_MAX_TIME) {
                        getHandler().removeMessages(180);
                        getHandler().sendEmptyMessage(180);
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 180:
                stopLoadingAnim();
                syncBooks();
                break;
            case 920020:
                if (msg.obj != null) {
                    // The sender puts the selection bit mask in obj as a boxed integer, which is
                    // unboxed here.
                    int selectFlag = (int) msg.obj;
                    preferenceComplete(selectFlag);
                }
                break;
            default:
                ret = false;
                break;
        }
        // Messages not handled above are passed on to the base class.
        return ret ? ret : super.handleMessage(msg);
    }

    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_book);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);
        initData();
    }

    private void initData() {
        bookIds = new ArrayList<>();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so syncBooks can loop over it while a
        // parse clears or fills the list.
        categoryList = new CopyOnWriteArrayList<>();
        initFragments();
        BEvent.event("loading_new");
    }

    private void initFragments() {
        freeFragment = new SelectBookFreeFragment();
        loadingFragment = new SelectLoadingFragment();
        fragmentManager = getSupportFragmentManager();
        showFreeFragment();
    }

    private void showFreeFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        // Replace keeps one fragment in the container. commitAllowingStateLoss lets the switch
        // happen even after the state has been saved.
        fragmentTransaction.replace(R.id.fragment_container, freeFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void loadChannelData(String categories) {
        ChannelManager.getInstance().fetchChannelData("&categories=" + categories);
    }

    /**
     * 获取精选书籍及分类
     *
     * @param categories 分类
     */
    private void requestBookClassify(String categories) {
        // Continues when categories is null or differs from currentCategories, or when no category
        // data is held and the stored iReader_version is empty. Otherwise a repeat of the same
        // string returns here without a request.
        if (!(categories == null || (!categories.equals(currentCategories) || (!hasCategoryData() && TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", "")))))) {
            return;
        }
        currentCategories = categories;
        // Clearing now prevents a later syncBooks from using books left over from the previous
        // categories.
        categoryList.clear();
        HttpChannel httpChannel = new HttpChannel();
        StringBuilder sb = new StringBuilder();
        sb.append("?channel=").append(Device.CUSTOMER_ID);
        sb.append("&version=").append(Device.APP_UPDATE_VERSION);
        sb.append("&categories=").append(categories);
        sb.append("&sex=1");
        try {
            // The model name is URL-encoded as UTF-8. If that fails, a fixed value is sent
            // instead.
            sb.append("&model=").append(URLEncoder.encode(DeviceInfor.mModelNumber, "utf-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            sb.append("&model=abc");//OK, 既然出错了, 可以传一些固定的值
        }
        LOG.I("LOG", "categories:" + categories);
        httpChannel.setOnHttpEventListener(httpListener);//请求成功会返回
        httpChannel.getUrlString(URL.appendURLParam(URL.URL_GET_BOOK_CLASSFY_V5400 + sb.toString()));
        // The listener measures the loading time from this value.
        requestStartTime = System.currentTimeMillis();
    }

    /**
     * 是否有分类数据
     *
     * @return
     */
    private boolean hasCategoryData() {
        return categoryList != null && categoryList.size() > 0;
    }

    private void syncBooks() {
        //更新书架到版本
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        AppBackupUtil.backUpToFile(2, Device.APP_UPDATE_VERSION);
        // Fills bookIds from the bundled XML before the comparison below.
        loadInternalBookIds();
        ArrayList<Integer> innerNoExistList = new ArrayList<>();//内置书籍ID和服务器返回的书籍ID对比, 不存在表
        ArrayList<BookInfo> innerExistList = new ArrayList<>();//内置书籍ID和服务器返回的书籍ID对比, 存在表
        ArrayList<BookInfo> serverBookList = new ArrayList<>();//服务器端的最新的书籍
        if (categoryList.size() > 0) {
            for (BookCategory book : categoryList) {
                serverBookList.add(book.booklist);
            }
        }

        boolean hasDuplication = false;
        if (bookIds.size() > 0) {
            for (int bookId : bookIds) {
                // With an empty server list every bundled id counts as found, so nothing is queued
                // for deletion. Otherwise an id counts as found only when a server book has the
                // same bookId. Example: bundled ids 10 and 20 against server books 20 and 30 give
                // innerExistList [20] and innerNoExistList [10].
                hasDuplication = serverBookList.size() == 0;
                for (BookInfo book : serverBookList) {
                    if (book.bookId == bookId) {
                        innerExistList.add(book);
                        hasDuplication = true;
                        break;
                    }
                }
                if (!hasDuplication) {//没有找到重复，就加入漏项表
                    innerNoExistList.add(bookId);
                }
            }
        }

        processBooks(innerNoExistList, innerExistList, serverBookList);
        reportLoadingEvent();
        // finish() also records the version and backup, so every path that closes the activity
        // does.
        finish();
    }

    private void stopLoadingAnim() {
        if (loadingFragment != null) {
            loadingFragment.stopLoadingAnim();
        }
    }

    /**
     * 对比之后, 进行相应的逻辑处理
     *
     * @param innerNoExistList
     * @param innerExistList
     * @param downloadList
     */
    private void processBooks(List<Integer> innerNoExistList, List<BookInfo> innerExistList, List<BookInfo> downloadList) {

        // innerExistList holds the same instances taken from downloadList, so this removal leaves
        // only server books that are not bundled. In the example above, only book 30 is left to
        // download.
        if (innerExistList != null && innerExistList.size() > 0) {//删除已存在的、服务器端已返回但内置书籍重复的项
            for (int i = 0; i < innerExistList.size(); i++) {
                downloadList.remove(innerExistList.get(i));
            }
        }

        if (innerNoExistList != null && innerNoExistList.size() > 0) {
            int bookId;
            List<Integer> insertBookIds = BookshelfManager.getInstance().getInsertBookIds();
            for (int i = 0; i < innerNoExistList.size(); i++) {
                bookId = innerNoExistList.get(i);
                // A bundled id the server did not return is deleted only if it is also among
                // BookshelfManager's insert ids.
                if (insertBookIds != null && insertBookIds.contains(bookId)) {//对于内置的但服务器端未返回的项,且原来已经在书架, 就执行删除逻辑
                    DBAdapter.getInstance().deleteBookByBookId(bookId);
                }
            }
        }

        BookInfo book;
        for (int i = 0; i < downloadList.size(); i++) {
            book = downloadList.get(i);
            // Resource type 2 comes from bk_catalog.type. These books go to CartoonUtil with the
            // name passed through FILE.getNameNoPostfix, and the empty-name check below does not
            // apply to them.
            if (book.mResourceType == 2) {//漫画
                CartoonUtil.insert(String.valueOf(book.bookId), 1, 1, FILE.getNameNoPostfix(book.fileName), 1, false, null);
            } else {
                if (TextUtils.isEmpty(book.fileName)) {//对于服务器端返回但无文件名的项,不执行下载逻辑;
                    continue;
                }
                // Exceptions are caught per book, so a failing book is skipped and the loop
                // continues with the next one.
                try {
                    if (book.bookType == 1) {
                        ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                        chapPackInfo.bookName = book.fileName;
                        chapPackInfo.bookId = book.bookId;
                        chapPackInfo.downloadURL = book.mDownloadUrl;
                        chapPackInfo.startIndex = 1;
                        chapPackInfo.endIndex = -1;

                        BookCatalog bookCatalog = new BookCatalog();
                        bookCatalog.bookId = book.bookId;
                        bookCatalog.bookType = book.bookType;

                        ReadOrderDispatcher.getInstance().dispatchChapPackDownload(bookCatalog, 5, chapPackInfo);
                    } else {
                        String bookDir = PATH.getBookDir();
                        // The server sends the file name URL-encoded, so it is decoded before
                        // being joined to the book directory.
                        String saveFile = bookDir + URLDecoder.decode(book.fileName, "utf-8");
                        // Skips names that resolve outside bookDir, such as one that decodes to
                        // "../x".
                        if (!isInsideDir(bookDir, saveFile)) {
                            continue;
                        }
                        HashMap<String, Object> paramsMap = new HashMap<>();
                        paramsMap.put("getDRMAuth", false);
                        paramsMap.put("bookVersion", 0);
                        paramsMap.put("resourceName", book.mResourceName);
                        paramsMap.put("resourceId", book.mResourceId);
                        paramsMap.put("resourceType", book.mResourceType);
                        paramsMap.put("resourceVersion", book.mResourceVersion);
                        paramsMap.put("notShowToast", true);
                        EbookDownloadManager.getInstance().startTask(book.bookId, saveFile, 0, "", book.mDownloadUrl, paramsMap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".", ".." and links. The base gets a trailing separator so that a
     * base of /sd/books does not match /sd/books2/x.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * 解析Json
     *
     * @param data
     */
    private synchronized void parseBookListJson(String data) {

        try {
            // The list is cleared before any check, so a stale or malformed reply leaves it empty.
            categoryList.clear();
            JSONObject jDataObject = new JSONObject(data);
            // getString throws when "categories" is missing. The catch below then leaves the list
            // empty.
            String categories = jDataObject.getString("categories");
            if (currentCategories == null || !currentCategories.equals(categories)) {
                return;
            }
            JSONArray jMaleArray = jDataObject.getJSONArray("books");
            parseCategoryArray(jMaleArray, categoryList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析Json子项
     *
     * @param jArray
     * @param classfyLists
     * @throws JSONException
     */
    private void parseCategoryArray(JSONArray jArray, List<BookCategory> classfyLists) throws JSONException {
        // A null array yields no items.
        int count = jArray == null ? 0 : jArray.length();
        for (int i = 0; i < count; i++) {
            // getJSONObject throws when an element is not an object. That stops the loop, and the
            // items already added stay in the list.
            JSONObject jmale = jArray.getJSONObject(i);
            if (jmale != null) {
                BookCategory classfy = new BookCategory();
                // Each array entry becomes one category holding exactly one book. Missing fields
                // take the opt defaults of 0 and "".
                BookInfo book = new BookInfo();
                classfy.categoryName = jmale.optString("category_name");
                book.bookId = jmale.optInt("bk_id");
                book.bookType = jmale.optInt("bk_type");
                book.mDownloadUrl = jmale.optString("bk_url");
                book.fileName = jmale.optString("file_name");
                int epubSerial = jmale.optInt("is_epub_serial");
                book.isEpubSerial = epubSerial == 1;
                JSONObject jsonCatalog = jmale.optJSONObject("bk_catalog");
                if (jsonCatalog != null) {
                    JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
                    // The type is read even when "data" is absent. A value of 2 sends the book
                    // down the CartoonUtil path in processBooks.
                    book.mResourceType = jsonCatalog.optInt("type");
                    if (jsonCatalogData != null) {
                        book.mResourceName = jsonCatalogData.optString("genreName");
                        book.mResourceId = jsonCatalogData.optInt("genreId");
                        book.mResourceVersion = jsonCatalogData.optInt("orderId");
                    }
                }
                classfy.booklist = book;
                classfyLists.add(classfy);
            }
        }
    }

    private void handleResponse(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            // A missing code defaults to -1, so only an explicit 0 leads to parsing the body.
            int code = jObject.optInt("code", -1);
            if (code == 0) {
                String data = jObject.optString("body");
                parseBookListJson(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载基础书书籍ID
     */
    private void loadInternalBookIds() {
        InputStream inStream = null;
        try {
            inStream = APP.getAppContext().getResources().openRawResource(R.raw.internal_books);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace processing makes SAX fill localName, and the BookId match below depends on
            // localName.
            factory.setNamespaceAware(true);
            SAXParser saxparser = factory.newSAXParser();
            saxparser.parse(inStream, new DefaultHandler() {
                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                }

                @Override
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                    super.startPrefixMapping(prefix, uri);
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // Reads the first attribute of each BookId element. A value that is not an
                    // integer throws and stops the parse, and the ids read before it stay in
                    // bookIds.
                    String value = attributes.getValue(0);
                    if (localName.equals("BookId")) {
                        bookIds.add(Integer.parseInt(value));
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether parsing succeeded or not, and close errors
            // are ignored.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void reportLoadingEvent() {
        ArrayMap<String,String> eventMap = new ArrayMap<>();
        eventMap.put("sex","0");
        BEvent.event("loading_sexuality",eventMap);
    }

    /**
     * 设置当前Activity
     */
    @Override
    protected void setCurrAcvitity() {

    }

    /**
     * 初始化顶部ToolbarView
     */
    @Override
    protected void initToolbar() {

    }

    /**
     * 是否支持手势滑动
     *
     * @return 是否支持手势滑动
     */
    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is forwarded only when a cover fragment is on top. Otherwise it is ignored, so the
        // back key alone does not close this activity.
        if (getCoverFragmentManager().getTopFragment() != null) {
            getCoverFragmentManager().onBackPress();
        }
    }

    @Override
    public void finish() {
        // requestBookClassify reads this same key, so once any exit writes it, its empty-version
        // condition no longer holds.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        AppBackupUtil.backUpToFile(2, Device.APP_UPDATE_VERSION);
        super.finish();
    }

    public void preferenceComplete(int currSelectFlag) {

        StringBuilder sb = new StringBuilder();
        int len = 1;
        // Each set bit adds its 1-based position. Mask 5 (binary 101) gives "1,3,", and the
        // trailing comma is removed below. A mask of 0 or a negative mask adds nothing, so no
        // request is sent.
        while (currSelectFlag > 0) {
            int append = currSelectFlag & 1;
            if (append == 1) {
                sb.append(len).append(",");
            }
            len++;
            currSelectFlag >>= 1;
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        // The loading fragment is shown even when the selection is empty.
        fragmentTransaction.replace(R.id.fragment_container, loadingFragment);
        fragmentTransaction.commitAllowingStateLoss();
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);

            requestBookClassify(sb.toString());

            loadChannelData(sb.toString());
        }
        // Deadline for message 180. Without a request, syncBooks runs after 3150 ms with an empty
        // categoryList.
        getHandler().sendEmptyMessageDelayed(180, ENTER_BOOKSHELF_MAX_TIME);
    }

    /**
     * Groups string key names as constants.
     */
    public static class CategoryItem {
        public static final String PREFERID = "preferId";
        public static final String PREFER = "prefer";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String USERNAME = "user_name";
        public static final String ZYEID = "zyeid";
        public static final String ZYSID = "zysid";
        public static final String GENDER = "gender";
        public static final String CHANNEL = "channel";

    }

}
