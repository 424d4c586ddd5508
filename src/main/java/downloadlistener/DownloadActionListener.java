package downloadlistener;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * 下载相关事件回调
 */
public interface DownloadActionListener {
    /**
     * 点击下载或者点击缓存按钮
     * @param bookData
     */
    void onClickDownload(DownloadData bookData);

    /**
     * 清空按钮事件
     *
     * @param downloadData
     */
    void onClearDownload(DownloadData downloadData);
}
