/*
 * Turns chapter advertisement JSON into ChapterAdvertise objects, renders the bundled raw "ad"
 * template into a JNIChapterPatchItem, and manages the per-book files behind these ads. Each
 * book's files sit under PATH.getChapAdvDir() plus the book id: material images named by the MD5
 * of their URL, ad records named "<id>-<version>.adv", plus session.count and chapterAdv.map.
 * Rendering builds a parameter map from getTemplateParamMap, then resetTemplateParamMap fills the
 * author badge, preferring rank icons and otherwise a default text badge. The download helpers
 * only fetch a material when its target file does not exist yet.
 */
package com.torbedor.iReader.chapadv;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.TemplateRenderer;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.gift.ChapGiftRenderer;
import app.gift.GiftResponse.AuthorRankTag;
import app.gift.GiftResponse.GiftAuthor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterAdvHelper {
    public static final String TEMPLATE_CAD_1 = "CAD1";
    public static final String TEMPLATE_CAD_2 = "CAD2";
    public static final String TEMPLATE_CAD_3 = "CAD3";
    public static final String TEMPLATE_CAD_4 = "CAD4";

    public static final String SUBSCRIPTION_BUNDLE_KEY_DETAIL_OPEN_SOURCE = "source";
    public static final String SOURCE_FROM_AUTHOR_PUSH = "author_push";

    public static final String AUTHOR_BEST_SELLING = "author_hotsale";
    public static final String AUTHOR_POTENTIAL_POPULAR = "author_popular";
    public static final String AUTHOR_USER_RECCONMEND = "author_welcome";

    /**
     * Missing keys fall back to defaults: -1 for ints, "" for strings and 0 for the three longs.
     * An ad without end_time therefore reads as out of date, and one without start_time is never
     * premature.
     */
    public static ChapterAdvertise parseAdvJson(String bookId, JSONObject jsonObject) throws JSONException {
        ChapterAdvertise chapterAdvertise = new ChapterAdvertise();
        chapterAdvertise.mBookId = bookId;
        chapterAdvertise.mScheduleId = jsonObject.optInt("schedule_id", -1);
        chapterAdvertise.mScheduleVersion = jsonObject.optInt("schedule_version", -1);
        chapterAdvertise.mPriority = jsonObject.optInt("priority", -1);
        chapterAdvertise.mAdvId = jsonObject.optInt("ad_id", -1);
        chapterAdvertise.mAdvType = jsonObject.optString("ad_type", "");
        chapterAdvertise.mChapterType = jsonObject.optInt("chapter_type", -1);
        chapterAdvertise.mChapters = jsonObject.optString("chapters", "");
        chapterAdvertise.mActionType = jsonObject.optInt("action_type", -1);
        chapterAdvertise.mActionUrl = jsonObject.optString("action_url", "");
        chapterAdvertise.mStartTime = jsonObject.optLong("start_time");
        chapterAdvertise.mEndTime = jsonObject.optLong("end_time");
        chapterAdvertise.mTimestamp = jsonObject.optLong("timestamp");
        chapterAdvertise.mShowTimes = jsonObject.optInt("show_times", -1);
        chapterAdvertise.mSessionNum = jsonObject.optInt("session_num", -1);
        chapterAdvertise.mSourceJson = jsonObject.optString("source", "");

        return chapterAdvertise;
    }

    /**
     * Malformed input is swallowed and returns the items added before the failure, so a bad string
     * gives an empty list rather than an exception.
     */
    public static List<ChapterAdvContent> parseSourceJson(String json) {
        List<ChapterAdvContent> chapterAdvContentList = new ArrayList<ChapterAdvContent>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ChapterAdvContent chapterAdvContent = new ChapterAdvContent();
                chapterAdvContent.mType = obj.optInt("type", -1);
                chapterAdvContent.mContent = obj.optString("content", "");
                chapterAdvContentList.add(chapterAdvContent);
            }
        } catch (Exception e) {
        }
        return chapterAdvContentList;
    }

    /**
     * Only the first element of the "source" array is used; a missing or empty array, or a parse
     * failure, yields "".
     */
    public static String parseMaterialUrl(JSONObject jsonObject) {
        String url = "";
        JSONArray array = jsonObject.optJSONArray("source");
        if (array != null && array.length() != 0) {
            try {
                JSONObject obj = array.getJSONObject(0);
                url = obj.optString("content", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * 生成广告补丁
     */
    public static JNIChapterPatchItem generateJNIChapterPatchItem(String bookId, ChapterAdvertise chapterAdvertise,
                                                                  AuthorRankTag authorRankTag, GiftAuthor mAuthor) {
        // Any failure along the way ends with null, and the finally block closes the template
        // stream on every path.
        JNIChapterPatchItem chapterPatchItem = null;
        InputStream stream = openTemplateStream();
        if (stream == null) {
            return chapterPatchItem;
        }
        try {
            String template = Util.readString(stream);
            if (TextUtils.isEmpty(template)) {
                return chapterPatchItem;
            }
            Map<String, String> mapParams = getTemplateParamMap(bookId, chapterAdvertise);
            if (mapParams == null) {
                return chapterPatchItem;
            }
            mapParams = resetTemplateParamMap(mapParams, mAuthor != null ? mAuthor.authorUrl : "", authorRankTag);
            byte[] data = TemplateRenderer.render(template, mapParams).getBytes("utf-8");
            if (data == null) {
                return chapterPatchItem;
            }
            chapterPatchItem = new JNIChapterPatchItem("a", "", data);
        } catch (Exception e) {
        } finally {
            FILE.close(stream);
        }
        return chapterPatchItem;
    }

    /**
     * The avatar is a fixed image URL; when its cached file is missing, a background download is
     * started and this call falls back to the default avatar, loading it first if needed, so the
     * cached image is only used on a later render.
     */
    public static Map<String, String> getTemplateParamMap(String bookId, ChapterAdvertise chapterAdvertise) {
        String avatarUrl = "https://www.baidu.com/img/bd_logo1.png";
        String headimgFilename = ChapterAdvHelper.getMaterialPath(bookId, avatarUrl);
        if (!FILE.isExist(headimgFilename)) {
            downloadAvatar(avatarUrl, headimgFilename);

            headimgFilename = ChapGiftRenderer.getDefaultAvatarPath();
            if (!FILE.isExist(headimgFilename)) {
                ChapGiftRenderer.loadDefaultAvatar(headimgFilename);
            }
        }
        String actionUrl = "iReaderChapAdv://actionType.type@url=https://www.baidu.com/";

        // "href" and "material-1" are the placeholders this map fills for TemplateRenderer; the
        // author keys are added later by resetTemplateParamMap.
        ArrayMap<String, String> mapParams = new ArrayMap<String, String>();
        mapParams.put("href", actionUrl);
        mapParams.put("material-1", headimgFilename);
        return mapParams;
    }

    public static Map<String, String> resetTemplateParamMap(Map<String, String> mapParams, String authorUrl, AuthorRankTag authorRankTag) {
        if (mapParams == null)
            return null;

        // The default text badge is applied whenever the rank-icon route cannot fully apply.
        if (!applyAuthorRank(mapParams, authorUrl, authorRankTag)) {
            applyDefaultAuthor(mapParams, authorUrl);
        }
        return mapParams;
    }

    /**
     * Returns true only when both the rank icon and the style icon files exist. If only the rank
     * icon exists, its entry is blanked and false is returned; if it is missing, the map is left
     * untouched.
     */
    private static boolean applyAuthorRank(Map<String, String> mapParams, String authorUrl, AuthorRankTag authorRankTag) {
        boolean fit = false;
        if (authorRankTag != null) {
            String rankIcoPath = PATH.getChapAdvDir() + getRankIconName(authorRankTag);
            if (FILE.isExist(rankIcoPath)) {
                mapParams.put("AuthorTypeTittleImage", rankIcoPath);
                String styleIcoPath = PATH.getChapAdvDir() + getRankStyleIconName(authorRankTag.style);
                if (FILE.isExist(styleIcoPath)) {
                    mapParams.put("AuthorTypeImage", styleIcoPath);
                    // With the image badge in use, the text badge's label is emptied and its sizes
                    // and colors are zeroed.
                    mapParams.put("material-3", "");
                    mapParams.put("AuthorTypeFrameColor", "#00000000");//描边颜色
                    mapParams.put("AuthorTypeTextColor", "#00000000");//文字颜色
                    mapParams.put("AuthorTypeWidth", "0em");//宽
                    mapParams.put("AuthorTypeHeight", "0em");//高
                    mapParams.put("AuthorTypeBorderWidth", "0px");//描边宽
                    String strUrl = "iReaderGiftAuthor://" + authorUrl;
                    mapParams.put("iReaderGiftAuthorURL", strUrl);
                    fit = true;
                } else {
                    //避免显示原文本
                    mapParams.put("AuthorTypeTittleImage", "");
                }
            }
        }
        return fit;
    }

    private static void applyDefaultAuthor(Map<String, String> mapParams, String authorUrl) {
        // Text badge reading "作者" with a red stroke and text color, used when no rank icon
        // applies.
        mapParams.put("material-3", "作者");
        mapParams.put("AuthorTypeFrameColor", "#E8554D");//描边颜色
        mapParams.put("AuthorTypeTextColor", "#E8554D");//文字颜色
        mapParams.put("AuthorTypeWidth", "1.5em");//宽
        mapParams.put("AuthorTypeHeight", "0.6em");//高
        mapParams.put("AuthorTypeBorderWidth", "2px");//描边宽
        String strUrl = "iReaderGiftAuthor://" + authorUrl;
        mapParams.put("iReaderGiftAuthorURL", strUrl);
    }

    /**
     * Builds a file name from the style plus the rank number, e.g. style "author_hotsale" and rank
     * 3 give "icon_best_selling3". An unknown style returns "", and a null style throws
     * NullPointerException because a String switch cannot take null.
     */
    public static String getRankIconName(AuthorRankTag rankTag) {
        if (rankTag == null)
            return null;
        String name = "";
        switch (rankTag.style) {
            case AUTHOR_BEST_SELLING:
                name = "icon_best_selling";
                break;
            case AUTHOR_USER_RECCONMEND:
                name = "icon_user_recommend";
                break;
            case AUTHOR_POTENTIAL_POPULAR:
                name = "icon_potential";
                break;
        }
        if (!TextUtils.isEmpty(name))
            name += rankTag.rank;
        return name;
    }

    /**
     * Returns null for an unknown style; like getRankIconName, a null style throws
     * NullPointerException.
     */
    public static String getRankStyleIconName(String style) {
        String name = null;
        switch (style) {
            case AUTHOR_BEST_SELLING:
                name = "author_best_sell_tittle";
                break;
            case AUTHOR_USER_RECCONMEND:
                name = "author_popular_tittle";
                break;
            case AUTHOR_POTENTIAL_POPULAR:
                name = "author_potential_tittle";
                break;
        }
        return name;
    }

    /**
     * The returned stream is owned by the caller, which closes it in generateJNIChapterPatchItem.
     */
    private static InputStream openTemplateStream() {
        return APP.getAppContext().getResources().openRawResource(R.raw.ad);
    }

    /**
     * Uses the first source item as the material URL and downloads it through HttpChannel only if
     * the file is absent.
     */
    public static void check2LoadMaterial(String bookId, ChapterAdvertise chapterAdvertise) {
        List<ChapterAdvContent> contentList = parseSourceJson(chapterAdvertise.mSourceJson);
        String url = contentList.isEmpty() ? "" : contentList.get(0).mContent;
        downloadMaterialIfAbsent(bookId, url);
    }

    /**
     * Same check as check2LoadMaterial, but reads the URL from a raw JSON object and downloads
     * through ChapGiftRenderer.
     */
    public static void downloadMaterial(String bookId, JSONObject obj) {
        String url = parseMaterialUrl(obj);
        if (!TextUtils.isEmpty(url)) {
            String filePathName = getMaterialPath(bookId, url);
            if (!FILE.isExist(filePathName)) {
                ChapGiftRenderer.downloadFiles(url, filePathName);
            }
        }
    }

    private static void downloadMaterialIfAbsent(String bookId, String url) {
        if (!TextUtils.isEmpty(url)) {
            String filePathName = getMaterialPath(bookId, url);
            if (!FILE.isExist(filePathName)) {
                downloadSourceFile(url, filePathName);
            }
        }
    }

    /**
     * Only EVENT_ON_ERROR is logged, using the event object's text or a fallback message. Other
     * events are ignored.
     */
    public static void downloadSourceFile(String url, String filePathName) {
        // The listener handles errors only by logging; nothing reports success back to the caller.
        HttpChannel login = new HttpChannel();
        login.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpCall, int event, Object obj) {
                switch (event) {
                    case HttpConstants.EVENT_ON_ERROR:
                        String msg = "download error";
                        if (obj != null)
                            msg = obj.toString();
                        LOG.I("download", msg);
                        break;
                    default:
                        break;
                }
            }
        });
        login.getUrlFile(url, filePathName);

    }

    public static void deleteMaterial(String bookId, ChapterAdvertise chapterAdvertise) {
        // An empty book id would point the material path directly into the shared chapter-ad
        // directory, so nothing is deleted.
        if (TextUtils.isEmpty(bookId))
            return;

        List<ChapterAdvContent> contentList = ChapterAdvHelper.parseSourceJson(chapterAdvertise.mSourceJson);
        if (contentList.isEmpty())
            return;
        String url = contentList.get(0).mContent;
        String filePathName = getMaterialPath(bookId, url);
        if (FILE.isExist(filePathName)) {
            FILE.delete(filePathName);
        }
    }

    /**
     * Removes the whole directory for one book; any exception is swallowed.
     */
    public static void clearChapAdvDir(String bookId) {
        try {
            String dir = ChapterAdvHelper.getAdvDir(bookId);
            File file = new File(dir);
            if (file.exists()) {
                FILE.deleteDirectory(file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 判断广告是否已过期
     */
    public static boolean isOutOfDate(ChapterAdvertise chapterAdvertise) {
        // Compared against epoch milliseconds, so mEndTime must be in milliseconds too.
        long curTime = System.currentTimeMillis();
        return curTime > chapterAdvertise.mEndTime;
    }

    /**
     * 广告开始时间是否已到
     */
    public static boolean isPremature(ChapterAdvertise chapterAdvertise) {
        long curTime = System.currentTimeMillis();
        return curTime < chapterAdvertise.mStartTime;
    }

    public static String getRequestUrl(String url, String bookId, String chapterId) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);

        sb.append("adcmd=1011&app_id=4");
        if (!TextUtils.isEmpty(bookId)) {
            sb.append("&book_id=").append(bookId);
        }

        if (!TextUtils.isEmpty(chapterId)) {
            sb.append("&chapter=").append(chapterId);
        }

        sb.append("&channel_id=").append(Device.getP2());
        sb.append("&version_id=").append(Device.getP3());
        // Only the phone model is URL-encoded here.
        sb.append("&phone_model=").append(Util.urlEncode(DeviceInfor.mModelNumber));
        sb.append("&iusr=").append(Account.getInstance().getUserName());

        // URL.appendURLParam adds the remaining common query parameters to the assembled string.
        url = URL.appendURLParam(sb.toString());

        return url;
    }

    public static String getMaterialUrl(ChapterAdvertise chapterAdvertise) {
        List<ChapterAdvContent> contentList = ChapterAdvHelper.parseSourceJson(chapterAdvertise.mSourceJson);
        String url = contentList.isEmpty() ? "" : contentList.get(0).mContent;
        return url;
    }

    /**
     * 获取广告所在文件的目录
     */
    public static String getAdvDir(String bookId) {
        return PATH.getChapAdvDir() + bookId;
    }

    /**
     * Materials are named by the MD5 of their URL, so the same URL always maps to the same file
     * for a given book. An empty URL gives "", which FILE.isExist is then asked about by the
     * callers.
     */
    public static String getMaterialPath(String bookId, String url) {
        String materialPath = "";
        if (!TextUtils.isEmpty(url)) {
            String fileName = MD5.md5(url);
            materialPath = getAdvDir(bookId) + "/" + fileName;
        }
        return materialPath;
    }

    public static String getAdvrtisePath(String bookId, String fileName) {
        return getAdvDir(bookId) + "/" + fileName + ".adv";
    }

    public static String getSessionCountPath(String bookId) {
        return getAdvDir(bookId) + "/session.count";
    }

    public static String getChapterAdvMapPath(String bookId) {
        return getAdvDir(bookId) + "/chapterAdv.map";
    }

    /**
     * The argument is used as a book id and resolved through getAdvDir.
     */
    public static void clearDir(String dirPath) {
        File file = new File(getAdvDir(dirPath));
        FILE.deleteDirectorySafe(file);
    }

    /**
     * Schedule id 7 and version 2 give "7-2", which getAdvrtisePath turns into "<book
     * dir>/7-2.adv".
     */
    public static String getAdvFileName(String scheduleId, int version) {
        return scheduleId + "-" + version;
    }

    public static void updateAdvertise(String bookid, ChapterAdvData bookInfoAdData, JSONObject obj) {
        // The file name is keyed by ad_id, matching deleteAdvertise, which uses mAdvId.
        String scheduleId = obj.optString("ad_id", "");
        int scheduleVersion = obj.optInt("schedule_version", -1);
        String fileName = getAdvFileName(scheduleId, scheduleVersion);
        String chapterAdvPath = getAdvrtisePath(bookid, fileName);
        File file = new File(chapterAdvPath);
        // A record is written only once per id and version; a new version creates a new file and
        // resets that id's session count, while a repeated version changes nothing.
        if (!file.exists()) {
            // Uses the platform default charset.
            byte[] bytes = obj.toString().getBytes();
            FILE.writeFile(bytes, chapterAdvPath);
            bookInfoAdData.removeSessionCount(scheduleId);
        }
    }

    public static void deleteAdvertise(String bookId, ChapterAdvertise data) {
        String fileName = getAdvFileName(String.valueOf(data.mAdvId), data.mScheduleVersion);
        String chapterAdvPath = getAdvrtisePath(bookId, fileName);
        File file = new File(chapterAdvPath);
        FILE.deleteFileSafe(file);
    }

    /**
     * Each chapter maps to a comma-joined list of ad file names; nothing is de-duplicated, so
     * adding "7-2" twice gives "7-2,7-2".
     */
    public static void addChapInMap(ChapterAdvData bookInfoAdData, String chapter, String scheduleId, int scheduleVersion) {
        Map<String, String> map = bookInfoAdData.getResponseMap();
        String fileName = getAdvFileName(scheduleId, scheduleVersion);
        if (map.containsKey(chapter)) {
            String tmp = map.get(chapter);
            tmp += "," + fileName;
            map.put(chapter, tmp);
        } else {
            map.put(chapter, fileName);
        }
    }

    public static void copyAdImg() {
        // Runs on the thread pool, so this returns before the icons are prepared.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                BookshelfManager.getInstance().initRankBgIcon();
            }
        });
    }

    public static void downloadAvatar(final String url, final String path) {
        // Runs asynchronously, which is why getTemplateParamMap cannot use the file in the same
        // call.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                ChapGiftRenderer.downloadFiles(url, path);
            }
        });
    }
}
