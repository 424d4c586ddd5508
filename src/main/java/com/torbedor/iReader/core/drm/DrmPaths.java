/*
 * Builds DRM file paths from book and chapter ids: token files end in .zyesn and expanded data
 * ends in .zyesnext. Paths sit either under the DRM directory or beside a serialized epub book's
 * directory. It also holds message-type and status-type constants.
 */
package com.torbedor.iReader.core.drm;

import com.torbedor.iReader.app.PATH;

import java.io.File;

public class DrmPaths {

    public static final int DRM_VALUE_MSGTYPE_DEFAULT = 0;
    public static final int DRM_VALUE_MSGTYPE_VIP_USER = 5;

    public static final int DRM_VALUE_STATUS_TYPE_VIP_EXPIRED = 1;
    public static final int DRM_VALUE_STATUS_TYPE_NEED_BUY = 2;
    public static final int DRM_VALUE_STATUS_TYPE_RESOURCE_DELETED = 3;
    public static final int DRM_VALUE_STATUS_YPE_SUPER_VIP_EXPIRED = 4;

    public DrmPaths() {
    }


    public static final String getDRMTokenDownloadPath(int bookId) {
        return PATH.getDRMDir() + bookId + ".zyesn";
    }


    /**
     * 目录格式
     * {drmDir}
     * |--{bookId}.zyesnext
     *    |--{chapId}.zyesnext
     */
    public static final String getDRMExpandDownloadPath(int bookId) {
        return PATH.getDRMDir() + bookId + ".zyesnext";
    }

    /**
     * Example: bookId 12 and chapId 3 give {drmDir}12_3.zyesn, a flat file beside the whole-book
     * token.
     */
    public static final String getDRMTokenDownloadPath(int bookId, int chapId) {
        return PATH.getDRMDir() + bookId + "_" + chapId + ".zyesn";
    }



    public static final String getCartoonDRMExpandDir(int bookId) {
        return getDRMExpandDownloadPath(bookId) + File.separator;
    }

    /**
     * Per-chapter expand files nest inside the book's .zyesnext directory. For example, bookId 12
     * and chapId 3 give {drmDir}12.zyesnext/3.zyesnext.
     */
    public static final String getDRMExpandDownloadPath(int bookId, int chapId) {
        return getCartoonDRMExpandDir(bookId) + chapId + ".zyesnext";
    }


    /**
     * @return drm token path of a chapter of a serialized epub book
     */
    public static final String getSerialEpubDrmPath(int bookId, int chapId) {
        // The suffix is appended directly to the string that getSerialEpubBookDir returns, and the
        // chapter file then goes inside it.
        return PATH.getSerialEpubBookDir(bookId) + ".zyesn" + File.separator + chapId + ".zyesn";
    }


    public static final String getSerialEpubDrmExpandPath(int bookId, int chapId) {
        return PATH.getSerialEpubBookDir(bookId) + ".zyesnext" + File.separator + chapId + ".zyesnext";
    }

}
