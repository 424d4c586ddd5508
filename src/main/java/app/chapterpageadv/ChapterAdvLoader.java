/*
 * Fetches the chapter-page ad settings for one book and places each ad into the layout engine's
 * pages. loadChapterAdv runs on the thread pool. With a network it requests the ad list, stores
 * the body encrypted in the book's config file and processes it. Without a network, or when the
 * request fails, it decrypts and processes that cached file instead. Processing downloads each
 * missing ad image, renders a raw template resource with the ad's id, link and image path, and on
 * the app handler inserts it into each listed chapter and reloads the page.
 */
package app.chapterpageadv;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.CryptoUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.TemplateRenderer;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChapterAdvLoader {
    private LayoutCore layoutCore;
    private int bookId;
    /**
     * Shared by all loaders in the process, it holds the .tmp paths of image downloads now
     * running; each add and remove goes through the synchronized wrapper.
     */
    private static final Set<String> sDownloadingPaths =
            Collections.synchronizedSet(new HashSet<String>());

    public ChapterAdvLoader(LayoutCore core, int bookId) {
        this.layoutCore = core;
        this.bookId = bookId;
    }

    /**
     * Returns at once; the network check and the request or cache read happen later in a
     * ThreadPool task.
     */
    public void loadChapterAdv() {
        LOG.D("chapad2", "loadChapterAdv start---------");
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                boolean hasNetwork = NetworkUtil.isNetworkAvailable();
                LOG.D("chapad2", "loadChapterAdv hasNetwork: " + hasNetwork);
                if (hasNetwork) {
                    requestChapterAdv(bookId);
                } else {
                    loadCachedAdv();
                }
            }
        });
    }

    /**
     * Reads the encrypted config written by saveAdConf, decrypts it with getCryptKey and processes
     * the ads. An empty read, or a decryption that throws, leaves decyptStr empty or null, so no
     * ads are placed.
     */
    private void loadCachedAdv() {
        String adConfPath = PATH.getChapPageAdvConfPath(bookId);
        String sourceStr = FILE.read(adConfPath);
        LOG.D("chapad2", "loadChapterCacheAdv adConfPath: " + adConfPath);
        LOG.D("chapad2", "loadChapterCacheAdv sourceStr: " + sourceStr);

        String decyptStr = null;
        if (!TextUtils.isEmpty(sourceStr)) {
            try {
                String key = getCryptKey();
                LOG.D("chapad2", "loadChapterCacheAdv key ready");
                decyptStr = CryptoUtil.decrypt(sourceStr, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.D("chapad2", "loadChapterCacheAdv decyptStr: " + decyptStr);

        if (!TextUtils.isEmpty(decyptStr)) {
            // The cache holds the body array as text, so the String overload of
            // ChapterPageAdv.parse reads it back.
            ChapterPageAdv data = ChapterPageAdv.parse(decyptStr);
            processChapterAdv(data);
        }
    }

    private void requestChapterAdv(int bookId) {
        String url = URL.URL_CHAP_PAGE_ADVERTISE + "?bookID=" + bookId;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(listener);
        url = URL.appendURLParam(url);
        LOG.D("chapad2", "requestChapterAdv url: " + url);
        // The reply is handled in listener, not here.
        httpChannel.getUrlString(url);
    }

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(BaseHttpRequest absHttpChannel, int msgId, Object result) {
            // EVENT_ON_ERROR is a failed request and EVENT_ON_FINISH_STRING is a string response.
            // Any other id is ignored.
            switch (msgId) {
                case HttpConstants.EVENT_ON_ERROR:
                    LOG.D("chapad2", "onHttpEvent request error data: " + result);
                    loadCachedAdv();
                    break;
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    LOG.D("chapad2", "onHttpEvent request ok data: " + result);
                    // Only a non-empty reply whose code is OK is used. A non-OK code or unparsable
                    // text does nothing, and the cache is not read in that case.
                    if (result != null && !TextUtils.isEmpty(result.toString())) {
                        ApiResult netData = ApiResult.parseArray(result.toString());
                        if (netData != null && netData.isCodeOk()) {
                            // parse returns null only when bodyArray is null, so a reply without a
                            // "body" array skips both caching and processing.
                            ChapterPageAdv data = ChapterPageAdv.parse(netData.bodyArray);
                            if (data != null) {
                                // Only the body array is encrypted and cached, which is the form
                                // loadCachedAdv parses back.
                                String sourceStr = netData.bodyArray.toString();
                                String key = getCryptKey();
                                LOG.D("chapad2", "onHttpEvent request key ready");
                                // A failed encryption or write only skips caching; the ads are
                                // still processed below.
                                try {
                                    String encyptStr = CryptoUtil.encrypt(sourceStr, key);
                                    saveAdConf(encyptStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                processChapterAdv(data);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Synchronized on this loader, so its network and cache paths do not run this loop at the same
     * time. An image already on disk is used at once with imgIsExist true. Otherwise the image is
     * downloaded and used from the finish callback with imgIsExist false.
     */
    private synchronized void processChapterAdv(ChapterPageAdv data) {
        if (data != null && data.mChapPageAdvItems != null && data.mChapPageAdvItems.size() > 0) {
            for (int i = 0; i < data.mChapPageAdvItems.size(); ++i) {
                final ChapterPageAdv.ChapterPageAdvItem chapPageAdvItem = data.mChapPageAdvItems.get(i);
                final String advImage = chapPageAdvItem.mAdImage;
                // An item without an image URL is skipped entirely, so its chapters get no ad.
                if (TextUtils.isEmpty(advImage)) {
                    continue;
                }
                String dstPath = PATH.getChapPageAdvImagePath(bookId, advImage);
                boolean isExist = FILE.isExist(dstPath);
                LOG.D("chapad2", "processChapAdv isExist: " + isExist);
                if (isExist) {
                    updateChapterPageAdv(chapPageAdvItem.mAdId, chapPageAdvItem.mAdUrl, dstPath,
                        chapPageAdvItem.mChaps, true);
                    continue;
                }
                // The image downloads to a .tmp file and is renamed only when done, on
                // EVENT_ON_FINISH_FILE. A partial file therefore never sits at dstPath, where the
                // isExist check above would treat it as complete.
                final String tmpPath =  dstPath + ".tmp";
                final String imgPath =  dstPath;
                HttpChannel httpChannel = new HttpChannel();
                httpChannel.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(BaseHttpRequest absHttpChannel, int msgId, Object jsonObj) {
                        switch (msgId) {
                            case HttpConstants.EVENT_ON_ERROR:
                                LOG.D("chapad2", "processChapAdv onHttpEvent load file error, jsonObj: "+jsonObj);
                                FILE.delete(tmpPath);
                                sDownloadingPaths.remove(tmpPath);
                                break;
                            case HttpConstants.EVENT_ON_FINISH_FILE:
                                LOG.D("chapad2", "processChapAdv onHttpEvent load file done");
                                // The rename comes before the template is rendered, so the
                                // template refers to the final image path.
                                FILE.rename(tmpPath, imgPath);
                                sDownloadingPaths.remove(tmpPath);
                                updateChapterPageAdv(chapPageAdvItem.mAdId, chapPageAdvItem.mAdUrl,
                                        imgPath, chapPageAdvItem.mChaps, false);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // While this image is downloading in this process, no second download is started.
                // A .tmp file left by an earlier run is removed before downloading again.
                if (sDownloadingPaths.add(tmpPath)) {
                    FILE.delete(tmpPath);
                    httpChannel.getUrlFile(advImage, tmpPath);
                }
            }
        }
    }

    /**
     * Renders the template for one ad and, on the app handler, inserts it into every chapter in
     * chaps. An item with no chapters returns at once. The template is written when it is missing
     * or when the image was just downloaded; when both already exist, the existing file is kept.
     */
    private void updateChapterPageAdv(int adId, String adUrl, String savePath, final int[] chaps,
                                      boolean imgIsExist) {
        LOG.D("chapad2", "updateChapterPageAdv chaps: " + chaps);
        if (chaps == null) {
            return;
        }

        String source = null;
        InputStream in = null;
        try {
            in = APP.getAppContext().getResources().openRawResource(
                    R.raw.chap_page_adv_template);
            source = Util.readString(in);
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            Util.close(in);
        }
        //等source有返回后才能渲染模板
        if (!TextUtils.isEmpty(source)) {
            Map<String, String> map = buildAdvParams(adId, adUrl, savePath);
            final String path = PATH.getChapPageAdvTemplatePath(bookId, adId);
            String content = null;

            // map is null only for an empty savePath. Then nothing is rendered, but an older
            // template file at path is still inserted below.
            if (map != null) {
                content = TemplateRenderer.render(source, map);
                LOG.D("chapad2", "updateChapterPageAdv path: " + path);
                try {
                    //模板和图片都已存在时不重写模板
                    if (!FILE.isExist(path) || !imgIsExist) {
                        FILE.writeFile(content.getBytes("utf-8"), path);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
           LOG.D("chapad2", "updateChapterPageAdv size: " + chaps.length);
            // Insertion depends on the file on disk, not on this call's render, so a template
            // written in an earlier run also counts.
            if (FILE.isExist(path)) {
                // Posted to the app handler so the layout core is called from the handler's
                // thread, not from the pool or HTTP callback thread.
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < chaps.length; ++i) {
                            // Each chapter slot gets an id built from the ad id and the index; for
                            // example, ad 7 at index 2 gives 70002. Ids stay distinct between ads
                            // while an ad lists fewer than 10000 chapters and adId * 10000 fits in
                            // an int.
                            int adPathId = adId * 10000 + i;
                            int chapterId = chaps[i];
                            insertChapterPageAdv(path, chapterId, adPathId);
                        }

                        // The page is reloaded once, after all the inserts.
                        if (layoutCore != null) {
                            layoutCore.reloadPage();
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing when the loader was built with a null layout core.
     */
    private void insertChapterPageAdv(String templateFilePath, int chapterId, int adPathId) {
        LOG.D("chapad2", "insertChapterPageAdv chapterId: " + chapterId + " adId: " + adPathId);
        if (layoutCore != null) {
            layoutCore.insertRecomend(templateFilePath, chapterId, adPathId);
        }
    }

    /**
     * The keys become the values that TemplateRenderer.render fills into the template. An empty
     * image path returns null, so no template is rendered.
     */
    private Map<String, String> buildAdvParams(int adId, String adUrl,
                                                     String imagePath) {
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(imagePath)) {
            map = new HashMap<>();
            map.put("adId", adId + "");
            map.put("href", adUrl);
            map.put("material-1", imagePath);
        }
        return map;
    }

    /**
     * Overwrites the book's config file with the encrypted body. An empty string is not written,
     * so the previous cache stays.
     */
    private void saveAdConf(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            String confPath = PATH.getChapPageAdvConfPath(bookId);
            try {
                LOG.D("chapad2", "saveAdConf confPath: " + confPath);
                FILE.writeFile(jsonStr.getBytes("utf-8"), confPath);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key for encrypting the response and decrypting the cache comes from this method, so the
     * cache decrypts only while the derived key stays the same between runs.
     */
    private String getCryptKey() {
        // uuid 应该要取决于设备，不然所有人的密钥都是一样的？
        String uuid = "dddddddd";
        return CryptoUtil.getSecretKey(uuid);
    }
}
