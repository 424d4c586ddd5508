/*
 * Requests the cloud copy of a book's notes, scale notes and marks, sending MD5 digests of the
 * local version lists along with the lists. execute takes a BookVersionSnapshot of the book with
 * id mId, stores it in restoredBooks under its unique id, and hands the JSON to sendRequest, which
 * gzips and posts it. handleResponse later unpacks the reply and passes restoredBooks, the reply
 * body and layoutCore to BookDataRestorer. restoredBooks therefore links the two phases and must
 * be filled before the reply is handled.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.BookVersionSnapshot;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.cloud3.vo.VersionListRequest;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 *  按照本书唯一id标识获取版本号，请求同步笔记原文
 *
 */
class CloudRestoreRequest extends CloudTask
{
    private LayoutCore layoutCore;
    /**
     * Local snapshots keyed by book unique id; execute recreates the map each time, and subclasses
     * may send with it empty.
     */
    protected LinkedHashMap<String, BookVersionSnapshot> restoredBooks;
    public long mId;

    /**
     * Leaves layoutCore null and mId at 0; this is the constructor the subclasses that override
     * execute use.
     */
    protected CloudRestoreRequest(String url, String userName, String userType)
    {
        super(null, userName, userType, url);
    }

    protected CloudRestoreRequest(LayoutCore layoutCore, long id, String url, String userName, String userType)
    {
        super(null, userName, userType, url);
        this.mId = id;
        this.layoutCore = layoutCore;
    }

    @Override
    protected void execute()
    {
        restoredBooks = new LinkedHashMap<String, BookVersionSnapshot>();
        try
        {
            VersionListRequest versionBean = new VersionListRequest();
            versionBean.mUser = userName;
            versionBean.mUserType = userType;
            BookVersionSnapshot snapshot = new BookVersionSnapshot(mId);
            // If the snapshot cannot be initialised, the request is still sent, but with no note
            // version info and an empty restoredBooks.
            if (snapshot.init())
            {
                VersionListRequest.BookVersionInfo noteVersion = new VersionListRequest.BookVersionInfo();
                noteVersion.mBookId = String.valueOf(snapshot.mBookUnique);
                noteVersion.mNoteVersions = snapshot.getNoteVersions();
                noteVersion.mScaleNoteVersions = snapshot.getScaleNoteVersions();
                noteVersion.mMarkVersions = snapshot.getMarkVersions();

                // Each digest is the MD5 of the JSON text of its version list, so the digest
                // follows that exact text.
                noteVersion.mNoteMd5 = MD5.getMD5(noteVersion.array2Json(noteVersion.mNoteVersions).toString());
                noteVersion.mScaleNoteMd5 = MD5.getMD5(noteVersion.array2Json(noteVersion.mScaleNoteVersions).toString());
                noteVersion.mMarkMd5 = MD5.getMD5(noteVersion.array2Json(noteVersion.mMarkVersions).toString());
                versionBean.mNoteVersion = noteVersion;
                restoredBooks.put(snapshot.mBookUnique, snapshot);
            }
            // The JSON is built twice from the same bean, once for the log and once for the
            // request.
            LOG.I("Cloud", "Restore:" + versionBean.getJSONObject().toString());
            sendRequest(versionBean.getJSONObject().toString());
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Does nothing for an empty string; otherwise it UTF-8 encodes, gzips and posts the text, and
     * errors and replies come back through the handler registered here.
     */
    protected void sendRequest(String result)
    {
        if (!StringUtil.isEmpty(result))
        {
            try
            {
                byte[] buffer = result.getBytes("UTF-8");
                buffer = ZipUtil.gZip(buffer);
                channel.setOnHttpEventListener(new HttpEventListener()
                {
                    @Override
                    public void onHttpEvent(BaseHttpRequest httpClient, int event, Object param)
                    {
                        switch (event)
                        {
                            case HttpConstants.EVENT_ON_ERROR:
                            {
                                if (listener != null)
                                {
                                    listener.onError(event);
                                }
                            }
                            break;
                            // EVENT_ON_FINISH_STRING and EVENT_ON_FINISH_BYTE_ARRAY both go to
                            // handleResponse, which treats param as a byte array.
                            case HttpConstants.EVENT_ON_FINISH_STRING:
                            case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                                handleResponse(param);
                                break;
                            default:
                                break;
                        }
                    }
                });

                channel.getUrlByteArray(url, buffer);
            }
            catch (Exception e)
            {
            }
        }
    }

    protected void notifyError(int event)
    {
        if (listener != null)
        {
            listener.onError(event);
        }
    }

    protected void handleResponse(Object param)
    {
        // isVaild is inherited; when it returns false the reply is dropped without any listener
        // call.
        if (!isVaild())
            return;
        byte[] buffer = (byte[]) param;
        buffer = ZipUtil.unGZip(buffer);
        try
        {
            String result = new String(buffer, "UTF-8");
            JSONObject object = new JSONObject(result);
            String status = object.optString("status", "");
            if (status.equals("0"))
            {
                ArrayList<NoteRestoreResponse> items = new ArrayList<NoteRestoreResponse>();
                JSONObject obj = object.optJSONObject("res");
                // Only a fromType of exactly "ebk" sets the flag; a missing field reads as "" and
                // gives false.
                boolean isFromEBKData = "ebk".equals(object.optString("fromType"));
                // A status of "0" is not enough: res must also contain a bookbase object, or the
                // call ends in notifyError(0).
                if (obj == null || obj.optJSONObject("bookbase") == null)
                {
                    notifyError(0);
                }
                else
                {
                    BookDataRestorer rsp = new BookDataRestorer();
                    rsp.restoreBook(restoredBooks, obj, isFromEBKData, layoutCore);
                    // On success the listener receives a one-element list holding the restorer's
                    // result.
                    items.add(rsp.mCRestoreRsp);
                    if (listener != null)
                    {
                        listener.onFinish(items);
                    }
                }
            }
            else
            {
                notifyError(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notifyError(0);
        }
    }

}
