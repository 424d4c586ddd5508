/*
 * Maps a resource type to its download processer. Types 26 and 27 each get a VoiceBookLogic
 * carrying that type, 28 gets a CartoonDownloadLogic, and any other type returns null, which
 * callers must check for.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.cartoon.download.CartoonDownloadLogic;

/**
 * 按资源类型创建对应的下载处理器，未知类型返回null
 */
public class DownloadProcesserFactory {
    public static DownloadProcesser createProcesser(int type, int bookId) {
        DownloadProcesser processer = null;
        switch (type) {
            case 27:
                processer = new VoiceBookLogic(27, bookId);
                break;
            case 26:
                processer = new VoiceBookLogic(26, bookId);
                break;
            case 28:
                processer = new CartoonDownloadLogic(28, bookId);
                break;
            default:
                break;
        }
        return processer;
    }
}
