/*
 * Turns chapter gift data into rendered template bytes for a chapter insert page, and keeps a
 * local cache of the images the template points to. JSON is parsed into GiftResponse.
 * generateJNIChapterPatchItem then picks a raw template resource, fills a string map with author,
 * sender, gift and background values, and renders it into UTF-8 bytes wrapped in a
 * JNIChapterPatchItem. Images are referenced by local paths built from an MD5 of their URL under
 * the chapter gift directory. Missing images are downloaded synchronously on the calling thread,
 * fallbacks are written from drawable resources, and background images are fetched on the thread
 * pool.
 */
package app.gift;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.chapadv.ChapterAdvertise;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.TemplateRenderer;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * ChapGiftRenderer 章节礼物数据加载和模板渲染相关工具类
 */
public class ChapGiftRenderer {

    /**
     * 礼物的背景样式，低价
     */
    private static final int STYLE_LOW_PRICE = 1;
    /**
     * 礼物的背景样式，中价
     */
    private static final int STYLE_MIDDLE_PRICE = 2;
    /**
     * 礼物的背景样式，高价
     */
    private static final int STYLE_HIGH_PRICE = 3;

    // -------------------------------------------------------------------------------------------
    // 普通打赏相关的数据解析，模板渲染
    // -------------------------------------------------------------------------------------------

    /**
     * <p> 解析礼物数据
     * @param sourceJson 原始json数据
     * @return GiftResponse
     */
    public static GiftResponse parseSourceJson(String sourceJson) {
        // Null or empty input yields null without calling fastjson; malformed JSON throws from
        // JSON.parseObject, since nothing here catches it.
        return StringUtil.isEmptyNull(sourceJson) ? null : JSON.parseObject(
                sourceJson,
                GiftResponse.class);
    }

    /**
     * <p> 根据礼物数据渲染模板，生成章节插页
     * @param drawGiftSource 礼物数据
     * @return JNIChapterPatchItem
     */
    public static JNIChapterPatchItem generateJNIChapterPatchItem(String bookId, GiftSource drawGiftSource,
                                                                  ChapterAdvertise chapAdvertise, GiftResponse.AuthorRankTag authorRankTag) {
        // Without a source there is nothing to render, so callers must be ready for a null item.
        if (drawGiftSource == null) {
            return null;
        }

        // 投放广告的参数
        Map<String, String> dispelMap = null;
        // Ad parameters are gathered only when an advertise object is given; whether they exist
        // later decides the template and which values win in the map.
        if (chapAdvertise != null) {
            dispelMap = ChapterAdvHelper.getTemplateParamMap(bookId, chapAdvertise);
        }

        // The third argument is true only for a non-empty ad map; for example, a null
        // chapAdvertise passes "" and false, so a gift-only template is chosen.
        InputStream in = openTemplateStream(chapAdvertise == null ? "" : chapAdvertise.mAdvType, drawGiftSource, (dispelMap != null && dispelMap.size() > 0));
        if (in == null) {
            return null;
        }

        try {
            String temp = Util.readString(in);
            if (TextUtils.isEmpty(temp)) {
                return null;
            }

            // buildContextMap returns null when the author is missing, which ends the render here.
            Map<String, String> map = buildContextMap(drawGiftSource, chapAdvertise);
            if (map == null) {
                return null;
            }

            // putAll runs after the gift values are filled, so an ad key with the same name
            // replaces the gift value.
            if (dispelMap != null) {
                map.putAll(dispelMap);
            }

            // From here on the map returned by resetTemplateParamMap is used; it receives the
            // author URL and the rank tag.
            map = ChapterAdvHelper.resetTemplateParamMap(map, drawGiftSource.mAuthor.authorUrl, authorRankTag);

            // Any exception while reading, rendering or encoding falls through to the catch, and
            // the method returns null.
            byte[] bytes = TemplateRenderer.render(temp, map).getBytes("utf-8");

            // The item is keyed by the author id as a string, with an empty second argument.
            if (drawGiftSource.mAuthor != null) {
                JNIChapterPatchItem JNIChapterPatchItem = new JNIChapterPatchItem(
                        String.valueOf(drawGiftSource.mAuthor.authorId),
                        "",
                        bytes);
                return JNIChapterPatchItem;
            }
        } catch (Exception e) {
            // 渲染失败时返回null
        } finally {
            // The template stream is closed on every path once it is open, including the early
            // returns inside the try.
            FILE.close(in);
        }

        return null;
    }

    /*
     * 为生成主播礼物信息卡片准备内容数据
     */
    private static Map<String, String> buildContextMap(GiftSource source, ChapterAdvertise chapAdvertise) {
        if (source == null || source.mAuthor == null) {
            return null;
        }

        Map<String, String> map = null;
        String cmd = "iReaderGiftAuthor://" + source.mAuthor.authorUrl;

        // 主播头像本地不存在时使用默认图片
        String authorImg = getLocalPathForUrl(source.mAuthor.authorIcon);
        if (!FILE.isExist(authorImg)) {
            downloadFiles(source.mAuthor.authorIcon, authorImg);

            // 如果默认图片也没有，就把本地放在这
            authorImg = getDefaultAvatarPath();
            if (!FILE.isExist(authorImg)) {
                loadDefaultAvatar(authorImg);
            }
        }

        map = new ArrayMap<String, String>();
        map.put("iReaderGiftAuthorURL", cmd);
        map.put("AuthorImage", authorImg);

        String tempAuthor = source.mAuthor.authorName;
        if (!StringUtil.isEmptyNull(tempAuthor)) {
            // On screens with density 1.5 or lower, names longer than 8 characters are cut; for
            // example, a 10-character name becomes its first 8 characters plus "...". A null or
            // empty name leaves AuthorName unset.
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                if (tempAuthor.length() > 8)
                    tempAuthor = tempAuthor.substring(0, 8) + "...";
            }
            map.put("AuthorName", tempAuthor);
        }

        // 如果弹幕内容是空的,显示默认的描述
        if (source.mDanmu == null) {
            // Without a bullet comment only the title is added, as DefaultDesc, and the sender,
            // gift and background keys are left out, which fits the templates chosen for a null
            // mDanmu.
            map.put("DefaultDesc", source.mTitle);
            return map;
        }

        // 礼物图片本地不存在时，使用错误图标
        String giftImg = getLocalPathForUrl(source.mDanmu.giftImage);
        // Same fallback as the avatar: after a download attempt this render uses the default gift
        // path, written from the error icon if it is absent.
        if (!FILE.isExist(giftImg)) {
            downloadFiles(source.mDanmu.giftImage, giftImg);

            giftImg = getDefaultGiftPath();
            if (!FILE.isExist(giftImg)) {
                saveGiftErrorIcon(giftImg);
            }
        }
        String senderUserName = "";

        // The nickname wins when present; otherwise userName is used as is, even if it is empty.
        if (StringUtil.isEmptyNull(source.mDanmu.userNick)) {
            senderUserName = source.mDanmu.userName;
        } else {
            // 用户昵称
            senderUserName = source.mDanmu.userNick;
        }
        map.put("GiftSender", senderUserName);

        // The background path goes into the map even when its file is missing, because the preload
        // only starts an asynchronous fetch.
        String background = getGiftBgPath(source.mDanmu.commentStyle);
        // 背景图不存在时预下载
        if (!FILE.isExist(background)) {
            preloadGiftBackgrounds();
        }
        map.put("GiftSendBackground", background);

        map.put("GiftImage", giftImg);
        // 显示寄语
        map.put("GiftDesc", source.mDanmu.defaultComment);

        return map;
    }

    /**
     * <p> 将本地的默认头像保存到指定路径
     * @param authorImg 保存路径
     */
    public static void loadDefaultAvatar(String authorImg) {
        // Writes the default avatar drawable as PNG, replacing any existing file. PNG ignores the
        // quality value 90, and IO errors are only printed.
        Bitmap defaultBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);

        File file = new File(authorImg);
        if (file.exists())
            file.delete();

        // 先保存
        try {
            FileOutputStream out = new FileOutputStream(file);
            defaultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the gift error drawable to the given path in the same way as loadDefaultAvatar; this
     * file is the fallback gift image.
     */
    private static void saveGiftErrorIcon(String giftImg) {
        Bitmap defaultBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_gift_error);

        File file = new File(giftImg);
        if (file.exists())
            file.delete();

        // 先保存
        try {
            FileOutputStream out = new FileOutputStream(file);
            defaultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of six raw templates with three switches: whether mDanmu is null, whether ad
     * parameters exist, and, only when they do, whether the ad type equals "CAD4" for the
     * subscribe variant. Returns null when the source or its author is null.
     */
    private static InputStream openTemplateStream(String mAdvType, GiftSource drawGiftSource, boolean isSupportTalk) {

        if (drawGiftSource != null && drawGiftSource.mAuthor != null) {
            if (drawGiftSource.mDanmu == null) {
                if (isSupportTalk) {
                    if (!StringUtil.isEmptyNull(mAdvType) && mAdvType.equals("CAD4")) {
                        // 同时展示礼物和讨论区 没有弹幕 订阅模板
                        return APP.getAppContext().getResources()
                                .openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_1);
                    } else {
                        // 同时展示礼物和讨论区 没有弹幕
                        return APP.getAppContext().getResources()
                                .openRawResource(R.raw.chap_send_gift_and_talk_template_1);
                    }
                } else {
                    // 只展示礼物 没有弹幕
                    return APP.getAppContext().getResources().openRawResource(
                            R.raw.chap_send_gift_template_empty);
                }
            } else {
                if (isSupportTalk) {
                    if (!StringUtil.isEmptyNull(mAdvType) && mAdvType.equals("CAD4")) {
                        // 同时展示礼物和讨论区 有弹幕 订阅模板
                        return APP.getAppContext().getResources()
                                .openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_2);
                    } else {
                        // 同时展示礼物和讨论区 有弹幕
                        return APP.getAppContext().getResources()
                                .openRawResource(R.raw.chap_send_gift_and_talk_template_2);
                    }
                } else {
                    // 只展示礼物 有弹幕
                    return APP.getAppContext().getResources().openRawResource(
                            R.raw.chap_send_gift_template_gift);
                }
            }
        }

        return null;
    }

    /**
     * 预下载礼物相关的图片资源
     * @param chapGift 礼物数据
     */
    static void prefetchGiftImages(String bookId, GiftResponse chapGift) {
        // Returns early unless the author list exists, even when received gifts could still be
        // fetched.
        if (chapGift == null || chapGift.mData == null || chapGift.mData.mGift == null || chapGift.mData.mGift.authorList == null) {
            return;
        }

        if (chapGift.mData.mReceivedGift != null) {
            // Downloads run one after another on the calling thread, so this method blocks on the
            // network.
            for (GiftResponse.GiftItem dm : chapGift.mData.mReceivedGift) {
                if (!StringUtil.isEmptyNull(dm.giftImage)) {
                    downloadIfAbsent(dm.giftImage);
                }
            }
        }
        for (GiftResponse.GiftAuthor author : chapGift.mData.mGift.authorList) {
            if (!StringUtil.isEmptyNull(author.authorIcon)) {
                downloadIfAbsent(author.authorIcon);
            }
        }
    }

    private static void downloadIfAbsent(String url) {
        if (!TextUtils.isEmpty(url)) {
            String filePathName = getLocalPathForUrl(url);
            if (!FILE.isExist(filePathName)) {
                downloadFiles(url, filePathName);
            }
        }
    }

    /**
     * url下载文件到指定path:
     * @param urlStr   文件url地址
     * @param path     目标地址
     * @return 如果目标文件已存在，返回1;下载成功，返回0;出错时返回-1.
     */
    public static int downloadFiles(String urlStr, String path) {
        // A bad URL, a connection failure or an HTTP error status, which makes getInputStream
        // throw, is printed and reported as -1.
        try {
            if (FILE.isExist(path)) {
                return 1;
            }

            // saveStreamToFile returns null when writing fails, which maps to -1.
            return saveStreamToFile(path, openUrlStream(urlStr)) == null ? -1 : 0;
        } catch (Exception e) {
            System.out.println("读写数据异常:" + e);
        }
        return -1;
    }

    private static InputStream openUrlStream(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        return urlConn.getInputStream();
    }

    /**
     * 保存下载的文件到磁盘上.
     */
    private static File saveStreamToFile(String path, InputStream is) {
        OutputStream output = null;

        File file = null;
        try {
            if (path.endsWith("/")) {
                path.substring(0, path.length() - 1);
            }
            file = new File(path);

            // 创建目录.
            String dir = path.substring(0, path.lastIndexOf("/"));
            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }

            // An existing file is deleted here, and the FileOutputStream below creates it again.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            output = new FileOutputStream(file);
            // Copies the stream in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[512 * 8];
            int temp = -1;
            while ((temp = is.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (Exception e) {
            System.out.println("写数据异常：" + e);
            // The partial file is deleted so that a later existence check does not take it for a
            // finished download, and null is returned.
            if (file != null) {
                file.delete();
                file = null;
            }
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                System.out.println(e);
            }
            // The input stream is closed whether the copy succeeded or failed.
            FILE.close(is);
        }

        return file;
    }

    static String buildGiftUrl(String url, String bookId) {
        // bookId is appended with "&", so the given url must already carry a query string before
        // URL.appendURLParam processes it.
        url += "&bookId=" + bookId;
        url = com.torbedor.iReader.app.URL.appendURLParam(url);
        return url;
    }

    // -------------------------------------------------------------------------------------------
    // 通用图标 (主播头像，通用礼物) 背景图路径
    // -------------------------------------------------------------------------------------------

    private static String getGiftDir() {
        return PATH.getChapGiftDir();
    }

    /**
     * The same URL always maps to the same cached file name, the MD5 of the URL inside the gift
     * directory; an empty URL gives an empty path.
     */
    private static String getLocalPathForUrl(String urlStr) {
        String _filePathName = "";
        if (!TextUtils.isEmpty(urlStr)) {
            String fileName = MD5.md5(urlStr);
            _filePathName = getGiftDir() + fileName;
        }

        return _filePathName;
    }

    /**
     * 主播头像不存在时使用的默认头像路径
     */
    public static String getDefaultAvatarPath() {
        return getGiftDir() + "send_gift_defalut_avatart.png";
    }

    /**
     * 礼物图片不存在时使用的默认礼物图路径
     */
    public static String getDefaultGiftPath() {
        return getGiftDir() + "send_gift_defalut_gift.png";
    }

    /**
     * 根据礼物item的commentStyle值得到对应的礼物气泡背景路径
     * @param style 背景样式
     * @return 背景图路径
     */
    private static String getGiftBgPath(int style) {
        // Density picks the variant: 3.0 gives 3x, 2.0 gives 2x and 1.0 gives 1x. An unknown style
        // returns the bare directory path.
        float f = APP.getResources().getDisplayMetrics().density;

        switch (style) {
            case STYLE_LOW_PRICE:
                String lowBgStyle = "";
                if (f >= 2.4) {
                    lowBgStyle = "gift_bg_low_price_3x";
                } else if (f >= 1.4) {
                    lowBgStyle = "gift_bg_low_price_2x";
                } else {
                    lowBgStyle = "gift_bg_low_price_1x";
                }

                return getGiftDir() + lowBgStyle;
            case STYLE_MIDDLE_PRICE:
                String middleBgStyle = "";
                if (f >= 2.4) {
                    middleBgStyle = "gift_bg_middle_price_3x";
                } else if (f >= 1.4) {
                    middleBgStyle = "gift_bg_middle_price_2x";
                } else {
                    middleBgStyle = "gift_bg_middle_price_1x";
                }

                return getGiftDir() + middleBgStyle;
            case STYLE_HIGH_PRICE:
                String highBgStyle = "";
                if (f >= 2.4) {
                    highBgStyle = "gift_bg_high_price_3x";
                } else if (f >= 1.4) {
                    highBgStyle = "gift_bg_high_price_2x";
                } else {
                    highBgStyle = "gift_bg_high_price_1x";
                }

                return getGiftDir() + highBgStyle;
            default:
                return getGiftDir();
        }
    }

    /**
     * 预下载礼物背景模板替换用的图片资源
     */
    static void preloadGiftBackgrounds() {
        String bgGray = getGiftBgPath(STYLE_LOW_PRICE);
        String bgPurple = getGiftBgPath(STYLE_MIDDLE_PRICE);
        String bgGold = getGiftBgPath(STYLE_HIGH_PRICE);
        // One missing variant at the current density is enough to submit the full background init
        // to the thread pool, and every call that finds a file missing submits a new task.
        if (!FILE.isExist(bgGray) || !FILE.isExist(bgPurple) || !FILE.isExist(bgGold)) {
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    BookshelfManager.getInstance().initGiftBgIcon();
                }
            });
        }
    }
}
