package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the list of downloadable fonts of one kind (1 Chinese, 7 English; 2 the skins, listed the
 * same way) from the server, puts each into FileDownloadManager as a download task of that kind,
 * and hands the tasks to the callback on the main thread (an empty list when the list can't be had).
 */
public class FontDownloadLoader {

    public interface LoadCallback {
        void onLoadFinish(int kind, ArrayList<FileDownloadInfor> items);
    }

    private final LoadCallback mCallback;

    public FontDownloadLoader(LoadCallback callback) {
        mCallback = callback;
    }

    /** @param isAuto the tasks are downloaded without the user asking (on Wi-Fi) */
    public void load(final int kind, final boolean isAuto) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int event, Object data) {
                if (event == HttpConstants.EVENT_ON_ERROR) {
                    finish(kind, new ArrayList<FileDownloadInfor>());
                } else if (event == HttpConstants.EVENT_ON_FINISH_STRING) {
                    finish(kind, parse(kind, isAuto, (String) data));
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_FONT_LIST + "&kind=" + kind));
    }

    private ArrayList<FileDownloadInfor> parse(int kind, boolean isAuto, String json) {
        ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();
        try {
            JSONArray list = new JSONObject(json).getJSONArray("body");
            for (int i = 0; i < list.length(); i++) {
                JSONObject font = list.getJSONObject(i);
                String fileName = font.getString("fileName");
                FileDownloadInfor infor = new FileDownloadInfor(kind, FileDownloadConfig.getDownloadFullPath(fileName),
                        0, font.getString("url"), font.optString("icon"), fileName, font.optString("size"), "",
                        font.optString("crc"), font.optString("introduce"), font.optDouble("version", 0),
                        font.optString("showName", fileName), true, null);
                infor.mAutoDownload = isAuto;
                FileDownload task = FileDownloadManager.getInstance().add(infor);
                items.add(task == null ? infor : task.mFileProperty);
            }
        } catch (Exception e) {
            // A malformed list yields the fonts read so far.
        }
        return items;
    }

    private void finish(final int kind, final ArrayList<FileDownloadInfor> items) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onLoadFinish(kind, items);
                }
            }
        });
    }
}
