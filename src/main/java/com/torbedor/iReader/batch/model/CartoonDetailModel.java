/*
 * Builds the per-chapter detail list for one downloaded cartoon and forwards chapter deletions.
 * loadChapterListById reads the cartoon's chaptersInfo file and keeps only the paints whose
 * resource id is present on disk. It sizes each kept paint from its file, then posts either the
 * list or a failure to the listener on the application handler. The delete methods only collect
 * paint ids and send them as message 201 through APP.sendMessage; no file is touched here.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartoonDetailModel extends DownloadDetailModel<CartoonPaint> {
    public static final String TAG = CartoonDetailModel.class.getSimpleName();

    /**
     * Receives results on the application handler's thread; every callback checks it for null
     * first.
     */
    private IDownloadDetailListener listener;

    public CartoonDetailModel(IDownloadDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadChapterListById(String bookId, final int bookType) {
        // Both the chapter info path and each resource path come from the download manager's path
        // object for the given book type.
        final String path =
                VoiceDownloadManager.instance().createPath(bookType).getChaptersInfoPath(bookId);
        try {
            // A missing info file is reported as a failure instead of as an empty list.
            if (!FILE.isExist(path)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(
                                    String.format(Locale.CHINESE, "专辑%s的chaptersInfo路径不存在", bookId)));
                        }
                    }
                });
            } else {
                ParserPaints mMyList = CartoonUtil.onParserList(CartoonUtil.read(path));
                // A parsed list with null or no paints is also reported as a failure.
                if (mMyList.getPaints() != null && !mMyList.getPaints().isEmpty()) {
                    List<Integer> resourceList =
                            VoiceDownloadManager.instance().createPath(bookType).getResourceIdList(bookId);
                    long storageSpace = 0;
                    final List<CartoonPaint> paints = new ArrayList<CartoonPaint>();
                    for (CartoonPaint paint : mMyList.getPaints()) {
                        // Matches each paint against the ids found on disk; the break stops at the
                        // first match, so a paint is added at most once even if its id repeats in
                        // resourceList.
                        for (int res : resourceList) {
                            if (res == paint.mPaintId) {
                                String resPath = VoiceDownloadManager.instance()
                                        .createPath(bookType)
                                        .getResourcePath(bookId, res);
                                File resource = new File(resPath);
                                // The size is cast to int for the paint but summed as a long for
                                // the total, so the total itself does not overflow here.
                                paint.mPaintSize = (int) resource.length();
                                storageSpace += resource.length();
                                // Each listed chapter starts unchecked.
                                paint.setCheckStatus(0);
                                paints.add(paint);
                                break;
                            }
                        }
                    }

                    // Copied into a final local so the posted Runnable can read the total, which
                    // Util.fastFileSizeToM formats in megabytes.
                    final long finalSpaceStorage = storageSpace;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadChapterList(paints, paints.size(),
                                        Util.fastFileSizeToM(finalSpaceStorage));
                            }
                        }
                    });
                } else {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadChapterListFailed(new Exception(
                                        String.format(Locale.CHINESE, "专辑%s的chapters列表不存在", bookId)));
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteChapterList(List<CartoonPaint> selectedChapterList) {
        // Only the paint ids go out, as the payload of message 201; no file is removed in this
        // method.
        ArrayList<Integer> epubList = new ArrayList<Integer>();
        for (CartoonPaint paint : selectedChapterList) {
            epubList.add(paint.mPaintId);
        }
        APP.sendMessage(201, epubList);
    }

    @Override
    public void recycle() {
    }

    @Override
    public void deleteChapter(CartoonPaint selected) {
        // Sends the same message as deleteChapterList, with a one-element id list.
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(selected.mPaintId);
        APP.sendMessage(201, list);
    }

}
