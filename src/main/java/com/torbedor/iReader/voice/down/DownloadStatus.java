package com.torbedor.iReader.voice.down;

/**
 * 章节（音频、漫画话）的下载状态；DownloadTask.setStatus maps Download.STATUS_* codes onto it.
 */
public enum DownloadStatus {
    DEFAULT, WAIT, RUN, STOP, FINISH, ERROR, LOADING_FEE
}
