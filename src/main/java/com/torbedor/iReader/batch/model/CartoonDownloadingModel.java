/*
 * Connects the cartoon download manager to the downloading-list model. loadDownloadingList turns
 * every unfinished downloader into a CartoonPaint carrying its cartoon name, paint name, total
 * size and status. It looks the names up in each cartoon's chaptersInfo file and posts the list
 * with type 28 on the application handler. The other methods hand start, pause, cancel, clear and
 * status changes straight to the CartoonDownloadManager singleton.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonPaintDownloader;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartoonDownloadingModel extends DownloadingModel<CartoonPaint> {
    public static final String TAG = CartoonDownloadingModel.class.getSimpleName();

    private IDownloadingListener listener;

    public CartoonDownloadingModel(IDownloadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadDownloadingList() {
        try {
            ArrayList<CartoonPaintDownloader> tasks = CartoonDownloadManager.getInstance().getNoneFinishTaskers();
            // Parsed info files are keyed by path, so tasks of the same cartoon share one read and
            // parse.
            HashMap<String, ParserPaints> cartoonPaints = new HashMap<String, ParserPaints>();
            final List<DownloadData> list = new ArrayList<DownloadData>();
            for (CartoonPaintDownloader paintDownLoader : tasks) {
                String infoPath = VoiceDownloadManager.instance()
                        .createPath(28)
                        .getChaptersInfoPath(paintDownLoader.mCartoonId);
                ParserPaints mDetail = cartoonPaints.get(infoPath);
                // A null parse result is stored too, but get then returns null again, so that file
                // is re-read for each later task of the same cartoon.
                if (mDetail == null) {
                    mDetail = CartoonUtil.onParserList(CartoonUtil.read(infoPath));
                    cartoonPaints.put(infoPath, mDetail);
                }
                if (mDetail != null) {
                    // The names are written back onto the downloader object itself before the item
                    // is built.
                    paintDownLoader.mCartoonName = mDetail.mCartoonName;
                }
                if (mDetail != null && mDetail.getPaints() != null) {
                    for (CartoonPaint paint : mDetail.getPaints()) {
                        // The paint name comes from the first paint matching both the cartoon id
                        // and the paint id; with no match, the downloader keeps its existing name.
                        if (paintDownLoader.mCartoonId.equals(paint.mCartoonId)
                                && paintDownLoader.mPaintId == paint.mPaintId) {
                            paintDownLoader.mPaintName = paint.mPaintName;
                            break;
                        }
                    }
                }
                CartoonPaint downLoadData =
                        new CartoonPaint(paintDownLoader.mCartoonId, paintDownLoader.mPaintId,
                                paintDownLoader.mPaintName, paintDownLoader.getDownload()
                                        .fileTotalSize);
                // The status is copied from the download record at this moment; later changes are
                // not reflected in the list.
                downLoadData.downloadStatus = paintDownLoader.getDownload().downloadStatus;
                downLoadData.mCartoonName = paintDownLoader.mCartoonName;
                list.add(downLoadData);
            }
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    listener.onLoadDownloadingList(list, 28);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the listener is called directly on the current thread, not through the
            // handler.
            listener.onLoadIngListFailed();
        }
    }

    @Override
    public boolean isNoRunningTasks() {
        return CartoonDownloadManager.getInstance().getRunningTaskersCount() == 0;
    }

    @Override
    public int getNoneFinishTaskCount() {
        return CartoonDownloadManager.getInstance().getNoneFinishTaskers().size();
    }

    @Override
    public void onClearDownload(CartoonPaint selected) {
        CartoonDownloadManager.getInstance().clear(selected.mCartoonId, selected.mPaintId);
        // After one paint is cleared, the next task of the same cartoon is started.
        CartoonDownloadManager.getInstance().startNext(selected.mCartoonId);
    }

    @Override
    public void clearAllRunningTasks() {
        CartoonDownloadManager.getInstance().onCancelAll();
    }

    @Override
    public void loadFee(CartoonPaint selected) {
    }

    @Override
    public void restartDownload(CartoonPaint selected) {
        // restartDownload and stopDownload make the same changeStatus call; which way the status
        // changes is left to the manager.
        CartoonDownloadManager.getInstance().changeStatus(selected.mCartoonId, selected.mPaintId);
    }

    @Override
    public void stopDownload(CartoonPaint selected) {
        CartoonDownloadManager.getInstance().changeStatus(selected.mCartoonId, selected.mPaintId);
    }

    @Override
    public void onStartAllTasks() {
        CartoonDownloadManager.getInstance().onStartAll();
    }

    @Override
    public void onPauseAllTasks() {
        CartoonDownloadManager.getInstance().onPauseAll();
    }

    public void saveEmptyTaskListToFile() {
        // Makes the same call as clearAllRunningTasks.
        CartoonDownloadManager.getInstance().onCancelAll();
    }

}
