/*
 * Fetches one page of cloud books from the task's url and reports them, newest first, with paging
 * totals through a ResultCallback. execute() attaches a handler to the inherited channel and
 * requests the body as bytes. parseBookList unpacks the body, reads "res.totalPages", "res.total"
 * and "res.bookList", and converts the list with CloudHelper.parseCloudBook. It then sorts by time
 * and calls onFinish, or calls onError on any failure.
 */
package app.cloud.sync;

import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudBookPageTask extends CloudTask {
    /**
     * Overwritten by every parsed response, so it holds the total from the last page received.
     */
    private int totalPages;
    private int requestType;
    private ResultCallback listener;

    public CloudBookPageTask(ResultCallback listener, int type, String userName, String userType, String url) {
        // The task passes null ids to CloudTask and works from url alone.
        super(null, userName, userType, url);
        this.requestType = type;
        this.listener = listener;
    }

    /**
     * The handler reads the field when an event arrives, so swapping the listener redirects
     * callbacks not yet delivered.
     */
    public void setListenerCloudList(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void execute() {
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                // EVENT_ON_FINISH_BYTE_ARRAY carries the body. EVENT_ON_ERROR is reported through
                // onError with an empty message, and other events are ignored.
                switch (eventType) {
                    case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                        parseBookList((byte[]) data);
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        if (listener != null) {
                            listener.onError("");
                        }
                        break;
                }
            }
        });
        channel.getUrlByteArray(url);
    }

    private void parseBookList(byte[] buffer) {
        // When isVaild() is false, the response is dropped without any callback.
        if (isVaild()) {
            // The list is created before parsing, so an empty bookList reaches onFinish as an
            // empty list, not null.
            ArrayList<CloudBook> list = new ArrayList<CloudBook>();
            try {
                // A null or empty buffer falls through to onError, just as a parse exception does.
                if (buffer != null && buffer.length > 0) {
                    byte[] bs = ZipUtil.unGZip(buffer);
                    String result = new String(bs, "UTF-8");
                    LOG.I("Cloud", result);
                    JSONObject obj = new JSONObject(result);
                    JSONObject array = obj.optJSONObject("res");
                    // Both counts use getInt, so a missing or non-numeric key throws and ends in
                    // onError.
                    totalPages = array.getInt("totalPages");//总页数
                    int total = array.getInt("total");// 总条数
                    JSONArray b_array = array.getJSONArray("bookList");//  书籍列表
                    int size = b_array == null ? 0 : b_array.length();
                    LOG.I("LOG", "size:" + size);
                    if (size > 0) {
                        list.addAll(CloudHelper.parseCloudBook(b_array));

                        // Sorts by getTime in descending order. For example, times 100, 300 and
                        // 200 end up as 300, 200, 100. Long.compare avoids the overflow that
                        // subtracting longs could cause.
                        if (list.size() > 1) {
                            Collections.sort(list, new Comparator<CloudBook>() {
                                @Override
                                public int compare(CloudBook book1, CloudBook book2) {
                                    return Long.compare(book2.getTime(), book1.getTime());
                                }
                            });
                        }
                    }
                    if (listener != null) {
                        // Passes the sorted list together with the server's totalPages and total
                        // counts unchanged.
                        listener.onFinish(requestType, list, totalPages, total);
                    }


                    // Returning here keeps a successful parse from also reaching onError.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onError("云端书籍列表获取失败");
            }
        }
    }


}
