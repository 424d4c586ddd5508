/*
 * Keeps a local catalogue of emoticon packs and their stickers in sync with a server, and tells
 * one optional listener when it changes. The cached list sEmotPackLst is rebuilt from the pack and
 * sticker tables by loadPackList after each write. initEmot starts two flows on the UI thread. One
 * requests the catalogue keyed by the newest updated_time, stores the returned packs, deletes icon
 * files whose URLs changed, and downloads and unzips pack archives. The other checks ownership of
 * non-free packs. Static flags keep each flow to one request at a time; the notify methods clear
 * them and report results on the UI thread.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmotManager {

    /**
     * Appended to a pack's zip path while it downloads; the file is renamed to the real zip path
     * only when the download finishes.
     */
    private final static String TMP_SUFFIX = ".tmp";

    /**
     * Number of pack archives started but not yet finished or failed. It is reset to 0 before each
     * batch, and a notify fires when it drops below 1.
     */
    private static int pendingDownloads;

    /**
     * Set while an ownership request is in flight so a second checkAssets call does not start
     * another; notifyAssetUpdated clears it.
     */
    private static boolean isAssetRequesting;

    /**
     * Held softly, so the listener can be collected at any time; every use checks get() for null
     * before calling it.
     */
    public static SoftReference<EmotUpdateListener> sHttListener;

    /**
     * Packs that have at least one sticker, with their stickers attached. It is null when the pack
     * table is empty, and it is replaced as a whole rather than edited in place.
     */
    public static volatile List<EmotPackInfo> sEmotPackLst;

    /**
     * Guards requestEmotPacks against overlapping catalogue requests; only notifyNetFinished
     * clears it.
     */
    public static boolean sIsInNetRequest;

    /**
     * False while an ownership check is pending. It becomes true when there are no paid packs, or
     * after a successful asset response; after a failure it stays false.
     */
    public static volatile boolean sIsAssetUpdated;

    public static void initEmot() {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sEmotPackLst == null) {
                        // Loads the cache from the database only on the first call, so later calls
                        // reuse the in-memory list.
                        sEmotPackLst = loadPackList();
                    }
                    // Takes the largest updated_time among cached packs; for packs stamped 100 and
                    // 250 it sends 250. With nothing cached it sends 0.
                    long ts = 0;
                    if (sEmotPackLst != null && sEmotPackLst.size() > 0) {
                        for (EmotPackInfo pk : sEmotPackLst) {
                            if (pk.updated_time > ts) {
                                ts = pk.updated_time;
                            }
                        }
                    }
                    requestEmotPacks(ts);
                    // Runs on the cached list as it stands now, because the catalogue request
                    // above completes asynchronously.
                    checkAssets();
                }
            });
    }

    /** Checks again which paid packs the current user owns, after a login or a purchase. */
    public static void updateUserAsset() {
        checkAssets();
    }

    protected static void checkAssets() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sIsAssetUpdated = false;
                List<EmotPackInfo> lstPackInfo = null;
                if (sEmotPackLst != null && sEmotPackLst.size() > 0) {
                    for (EmotPackInfo pk : sEmotPackLst) {
                        // Only packs with is_free equal to 0 need an ownership answer from the
                        // server.
                        if (pk.is_free == 0) {
                            if (lstPackInfo == null) {
                                lstPackInfo = new ArrayList<EmotPackInfo>();
                            }
                            lstPackInfo.add(pk);
                        }
                    }
                }

                // With no paid packs there is nothing to ask, so the asset step is marked finished
                // at once.
                if (lstPackInfo == null) {
                    ZyEditorHelper.updateAssetFinish();
                    sIsAssetUpdated = true;
                } else {
                    downloadAssets(lstPackInfo);
                }

            }
        });
    }

    public static void handleEmotOrderFinish(int packId) {
        // A negative id or an unloaded cache makes this a no-op.
        if (packId > -1 && sEmotPackLst != null) {
            for (EmotPackInfo pk : sEmotPackLst) {
                if (packId == pk.id) {
                    // Ownership is written to the pack table first, because the reload on the next
                    // lines reads back from the database.
                    pk.own = 1;
                    app.editor.EditorPackTable.getInstance().update(pk);
                    // The loop keeps iterating the old list object, since reassigning the field
                    // does not affect the running iterator.
                    sEmotPackLst = loadPackList();
                    if (sHttListener != null && sHttListener.get() != null) {
                        sHttListener.get().updateAfterFee(packId);
                    }

                }
            }
        }
    }

    /**
     * Joins stickers to packs by matching pack_id to id, comparing every sticker with every pack.
     * It returns null when the pack table is empty or returns null.
     */
    private static ArrayList<EmotPackInfo> loadPackList() {
        ArrayList<EmotPackInfo> lstPackInfo = app.editor.EditorPackTable.getInstance().queryAll();
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            ArrayList<EmotInfo> lstEmotInfo = app.editor.EditorEmotTable.getInstance().queryAll();
            if (lstEmotInfo != null && lstEmotInfo.size() > 0) {
                for (EmotInfo e : lstEmotInfo) {
                    for (EmotPackInfo p : lstPackInfo) {
                        if (e.pack_id == p.id) {
                            if (p.sticker_info == null) {
                                p.sticker_info = new ArrayList<EmotInfo>();
                            }
                            p.sticker_info.add(e);
                        }
                    }
                }
            }
            // packs without any sticker are dropped
            for (int i = lstPackInfo.size() - 1; i >= 0; i--) {
                if (lstPackInfo.get(i).sticker_info == null || lstPackInfo.get(i).sticker_info.size() == 0) {
                    lstPackInfo.remove(i);
                }
            }
        } else {
            lstPackInfo = null;
        }

        return lstPackInfo;
    }

    /**
     * @param updated 更新时间
     */
    private static void requestEmotPacks(long updated) {
        // A second call while a request is outstanding is ignored, not queued.
        if (!sIsInNetRequest) {
            sIsInNetRequest = true;
            String url = URL.URL_EDITOR_EMOT + "&ts=" + updated;
            HttpChannel hc = new HttpChannel();
            hc.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest task, int eventType, Object data) {
                    switch (eventType) {
                        case HttpConstants.EVENT_ON_ERROR: {
                            notifyNetFinished(false);
                            break;
                        }
                        case HttpConstants.EVENT_ON_FINISH_STRING: {
                            try {
                                String json = JsonUtil.getBodyObject((String) data);
                                // The body's "list" array is parsed into pack objects with their
                                // nested sticker_info; a missing array makes toString throw, and
                                // the catch below reports failure.
                                final List<EmotPackInfo> tempLstPackInfo = JSON.parseArray(new JSONObject(json).optJSONArray("list").toString(), EmotPackInfo.class);
                                // Runs before savePacks replaces sEmotPackLst, because it compares
                                // the new data against the previous cached list.
                                deleteStaleIcons(tempLstPackInfo);
                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Storage errors are swallowed so archive downloads
                                            // still run.
                                            savePacks((ArrayList<EmotPackInfo>) tempLstPackInfo);
                                        } catch (Exception e) {
                                        }
                                        // Reset before the batch; downloadPacks increments it once
                                        // for each archive it starts.
                                        pendingDownloads = 0;
                                        downloadPacks(tempLstPackInfo);
                                        // When no archive was started, no download callback will
                                        // fire, so completion is reported here. It counts as
                                        // changed if the server returned any pack.
                                        if (pendingDownloads <= 0) {
                                            notifyNetFinished(tempLstPackInfo != null && tempLstPackInfo.size() > 0);
                                        }

                                    }
                                });

                            } catch (Exception e) {
                                notifyNetFinished(false);
                            }

                            break;
                        }
                    }
                }
            });
            hc.getUrlString(URL.appendURLParam(url));
        }
    }

    private static void downloadAssets(final List<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo == null || lstPackInfo.size() == 0 || isAssetRequesting) {
            return;
        }
        isAssetRequesting = true;
        // Joins the ids with commas and trims the trailing one; ids 3 and 7 give "3,7".
        StringBuilder packIds = new StringBuilder();
        for (EmotPackInfo p : lstPackInfo) {
            packIds.append(p.id).append(",");
        }
        String idStr = packIds.toString();
        idStr = idStr.substring(0, idStr.length() - 1);
        String url = URL.URL_EDITOR_EMOT_ASSET + idStr;
        HttpChannel hc = new HttpChannel();
        hc.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest task, int eventType, Object data) {
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR: {
                        // A null list means failure: the flag is cleared but the listener is not
                        // called and sIsAssetUpdated stays false.
                        notifyAssetUpdated(null);
                        break;
                    }
                    case HttpConstants.EVENT_ON_FINISH_STRING: {
                        try {
                            String json = JsonUtil.getBodyObject((String) data);
                            JSONObject jsonObject = new JSONObject(json);
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (EmotPackInfo pk : lstPackInfo) {
                                        // The response is keyed by pack id as a string, each entry
                                        // holding an "own" integer. Packs missing from it keep
                                        // their current value.
                                        JSONObject jsonPackAsset = jsonObject.optJSONObject(String.valueOf(pk.id));
                                        if (jsonPackAsset != null) {
                                            pk.own = jsonPackAsset.optInt("own");
                                            app.editor.EditorPackTable.getInstance().update(pk);
                                        }
                                    }
                                    ZyEditorHelper.updateAssetFinish();
                                    // The cache is reloaded after the table updates, so the
                                    // listener sees the new ownership values.
                                    sEmotPackLst = loadPackList();
                                    notifyAssetUpdated(lstPackInfo);

                                }
                            });


                        } catch (Exception e) {
                            notifyAssetUpdated(null);
                        }
                        break;
                    }
                }
            }
        });
        hc.getUrlString(URL.appendURLParam(url));
    }

    /**
     * For each pack id present in both lists, it deletes the local pack icon when the icon URL
     * differs, and each sticker image whose sticker_url differs for the same sticker id. The files
     * are fetched again later.
     */
    private static void deleteStaleIcons(List<EmotPackInfo> newLstPackInfo) {
        if (newLstPackInfo != null && newLstPackInfo.size() > 0 && sEmotPackLst != null && sEmotPackLst.size() > 0) {
            List<EmotPackInfo> curLstPackInfo = sEmotPackLst;
            for (EmotPackInfo newPack : newLstPackInfo) {
                for (EmotPackInfo curPack : curLstPackInfo) {
                    if (curPack.id == newPack.id) {
                        if (!curPack.icon.equals(newPack.icon)) {
                            FILE.deleteFileSafe(ZyEditorHelper.getPackIconPath(curPack.id));
                        }
                        if (newPack.sticker_info != null && newPack.sticker_info.size() > 0) {
                            if (curPack.sticker_info != null && curPack.sticker_info.size() > 0) {
                                for (EmotInfo newEmot : newPack.sticker_info) {
                                    for (EmotInfo curEmot : curPack.sticker_info) {
                                        if (newEmot.id == curEmot.id) {
                                            if (!curEmot.sticker_url.equals(newEmot.sticker_url)) {
                                                FILE.deleteFileSafe(ZyEditorHelper.getEmotIconPath(curEmot.id));
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }


            }

        }
    }

    private static void downloadPacks(List<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            for (EmotPackInfo pack : lstPackInfo) {
                downloadPack(pack);
            }
        }
    }

    private static void downloadPack(final EmotPackInfo pack) {
        // Packs without a pack_url are skipped, as are packs that sEmotPackLst.contains reports as
        // already present; neither increments the counter.
        if (pack == null || StringUtil.isEmptyNull(pack.pack_url) ||
                (sEmotPackLst != null && sEmotPackLst.contains(pack))) {
            return;
        }
        pendingDownloads++;

        HttpChannel hc = new HttpChannel();
        final String filePathTmp = ZyEditorHelper.getPackIconZipPath(pack.id) + TMP_SUFFIX;
        hc.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest task, int eventType, Object data) {
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR: {
                        // Whichever archive finishes last decides the reported outcome. An earlier
                        // failure followed by a final success reports true.
                        pendingDownloads--;
                        if (pendingDownloads < 1) {
                            notifyNetFinished(false);
                        }
                        break;
                    }
                    case HttpConstants.EVENT_ON_FINISH_FILE: {
                        pendingDownloads--;
                        try {
                            String filePath = ZyEditorHelper.getPackIconZipPath(pack.id);
                            // The archive is unzipped into the emot directory, and the zip is
                            // deleted afterwards.
                            FILE.rename(filePathTmp, filePath);
                            ZipUtil unZip = new ZipUtil();
                            unZip.unzip(filePath, PATH.getEmotDir(), true);
                            FILE.delete(filePath);
                            if (pendingDownloads < 1) {
                                notifyNetFinished(true);
                            }
                        } catch (Exception e) {
                            // The counter was already decremented above, so a failed rename or
                            // unzip still lets the batch complete.
                            if (pendingDownloads < 1) {
                                notifyNetFinished(false);
                            }
                        }

                        break;
                    }
                }


            }
        });
        hc.getUrlFile(URL.appendURLParam(pack.pack_url), filePathTmp);
    }

    private static void notifyNetFinished(final boolean isChanged) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag here lets a later initEmot issue a new catalogue request.
                sIsInNetRequest = false;
                if (sHttListener != null && sHttListener.get() != null) {
                    sHttListener.get().update(isChanged);
                }
            }
        });
    }

    private static void notifyAssetUpdated(final List<EmotPackInfo> lstPackInfo) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAssetRequesting = false;
                if (lstPackInfo != null) {
                    if (sHttListener != null && sHttListener.get() != null) {
                        sHttListener.get().updateAsset(lstPackInfo);
                    }
                    sIsAssetUpdated = true;

                }
            }
        });
    }

    private static void savePacks(ArrayList<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            // The tables are written before the reload, so the new cache reflects the merged
            // database contents rather than only the server response.
            persistPacks(lstPackInfo);
            sEmotPackLst = loadPackList();

        }
    }

    private static void persistPacks(ArrayList<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            app.editor.EditorPackTable.getInstance().insert(lstPackInfo);
            ArrayList<EmotInfo> lstEmotInfo = new ArrayList<EmotInfo>();
            for (EmotPackInfo p : lstPackInfo) {
                if (p.sticker_info != null && p.sticker_info.size() > 0) {
                    for (EmotInfo e : p.sticker_info) {
                        // Each sticker is stamped with its parent's id, because loadPackList
                        // attaches stickers to packs by pack_id.
                        e.pack_id = p.id;
                    }
                    lstEmotInfo.addAll(p.sticker_info);
                }
            }
            // All stickers from every pack go into the sticker table in a single insert call.
            app.editor.EditorEmotTable.getInstance().insert(lstEmotInfo);
        }
    }

    public interface EmotUpdateListener {
        /**
         * Called on the UI thread after a catalogue sync. The flag is true when the server
         * returned packs and, if any archives were downloaded, the last one to finish succeeded.
         */
        void update(boolean isPackChanged);

        void updateAfterFee(int packId);

        void updateAsset(List<EmotPackInfo> lstPackInfo);
    }
}
