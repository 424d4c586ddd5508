package com.torbedor.iReader.core.serialEpub.bean;

import java.util.List;

/**
 * The server's answer to a chapter pack request: code 0 on success, and the chapters of this
 * slice of the pack with their addresses; end tells that the slice reaches the book's end.
 */
public class ChapPackDownloadInfo {
    public int code;
    public DownloadInfos downloadInfos;

    public static class DownloadInfos {
        public int bookId;
        public boolean end;
        public List<ChapDownloadInfo> chapDownInfoList;
    }

    public static class ChapDownloadInfo {
        public int chapterId;
        public String url;
    }
}
