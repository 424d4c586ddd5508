/*
 * Keeps the address and batch size from init. On each tryUpload it queries pending rows, oldest
 * first, and sends each file over HTTP. A row is deleted when its file can't be read or when its
 * request reports a finished string reply.
 */
package txtupload;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

/**
 * 消息通道回传：txtupload 表里待传的文本文件（status 0）逐个发到服务端配置的地址，传成功的记录删除。
 * The message channel config gives the address and how many files one try sends (0: all).
 */
public class TxtUploader {

    private static TxtUploader instance;

    private String mUrl;
    private int mMsgSize;

    public static synchronized TxtUploader getInstance() {
        if (instance == null) {
            instance = new TxtUploader();
        }
        return instance;
    }

    /**
     * Must run before tryUpload does anything, since an empty mUrl makes it return at once. A
     * msgSize of zero or less means no limit.
     */
    public synchronized void init(String url, int msgSize) {
        mUrl = url;
        mMsgSize = msgSize;
    }

    public synchronized void tryUpload() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        String sql = "select id, path from " + DBAdapter.TABLENAME_TXT_UPLOAD + " where status = 0 order by time";
        String[] args = null;
        // The limit is bound as a parameter: mMsgSize 5 adds "limit ?" with "5", taking the five
        // oldest pending rows.
        if (mMsgSize > 0) {
            sql += " limit ?";
            args = new String[] { String.valueOf(mMsgSize) };
        }
        Cursor cursor = DBAdapter.getInstance().rawQuery(sql, args);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // upload runs for each row while the cursor is open, and the finally closes the
                // cursor even if upload throws.
                upload(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            Util.close(cursor);
        }
    }

    private void upload(final long id, String path) {
        byte[] data = FILE.readToByte(path);
        // A missing or unreadable file drops its row without sending, so it is never retried.
        if (data == null) {
            delete(id);
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int event, Object obj) {
                // Only this event deletes the row. Other events leave status 0, so the next
                // tryUpload sends the file again.
                if (event == HttpConstants.EVENT_ON_FINISH_STRING) {
                    delete(id);
                }
            }
        });
        channel.getUrlString(mUrl, data);
    }

    private static void delete(long id) {
        DBAdapter.getInstance().delete(DBAdapter.TABLENAME_TXT_UPLOAD, "id = ?", new String[] { String.valueOf(id) });
    }
}
