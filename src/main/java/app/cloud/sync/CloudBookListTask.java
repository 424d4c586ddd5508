/*
 * Fetches a cloud book list from the task's url and hands the parsed CloudBook objects to a
 * ResultCallback. execute() attaches a handler to the channel inherited from CloudTask and
 * requests the body as bytes. The body is unpacked with ZipUtil.unGZip and read as UTF-8 JSON, and
 * "res.bookList" is converted by CloudHelper.parseCloudBook. Success and failure both go to the
 * same listener, tagged with the requestType given at construction.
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

import org.json.JSONArray;
import org.json.JSONObject;

class CloudBookListTask extends CloudTask {
    /**
     * The request type is passed back unchanged as the first argument of onFinish, so one callback
     * can tell requests apart.
     */
    private int requestType;
    private ResultCallback listener;
    private int pageCount;

    public CloudBookListTask(ResultCallback listener, int type, String userName, String userType, String url) {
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
                        parseBookArray((byte[]) data);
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

    private void parseBookArray(byte[] buffer) {
        // When isVaild() is false, the response is dropped and neither onFinish nor onError is
        // called.
        if (isVaild()) {
            try {
                // A null or empty buffer skips the parse and falls through to the same onError
                // message that a parse exception produces.
                if (buffer != null && buffer.length > 0) {
                    byte[] bs = ZipUtil.unGZip(buffer);
                    String result = new String(bs, "UTF-8");
                    LOG.I("Cloud", result);
                    // res 成员
                    JSONObject obj = new JSONObject(result);
                    // If "res" is absent, array is null and the next line throws. The catch below
                    // turns that into onError.
                    JSONObject array = obj.optJSONObject("res");
                    JSONArray b_array = array.getJSONArray("bookList");//  书籍列表
                    int size = b_array == null ? 0 : b_array.length();
                    LOG.I("LOG", "size:" + size);

                    // 如果没有争取的size,忽略
                    ArrayList<CloudBook> books = null;
                    // For an empty bookList, books stays null, so onFinish receives null rather
                    // than an empty list. The page and total arguments are always 0 in this task.
                    if (size > 0) {
                        books = CloudHelper.parseCloudBook(b_array);
                    }

                    //   监听器回调
                    if (listener != null) {
                        listener.onFinish(requestType, books, 0, 0);
                    }


                    // Returning here keeps a successful parse from also reaching the onError call
                    // below.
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
