/*
 * Fetches the user's list of note books from the cloud and passes it to the listener. execute
 * registers a handler on the inherited channel and requests the url with no body. The
 * gzip-compressed reply is unpacked and parsed into NoteBook objects, which are filtered and
 * sorted before onFinish receives the list.
 */
package app.cloud.sync;

import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudNoteBookListRequest extends CloudRestoreRequest
{
    public CloudNoteBookListRequest(String url, String userName, String userType)
    {
        super(url, userName, userType);
    }

    @Override
    protected void execute()
    {
        channel.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int event, Object param)
            {
                switch (event)
                {
                case HttpConstants.EVENT_ON_ERROR:
                    // EVENT_ON_ERROR is reported through notifyError. Only
                    // EVENT_ON_FINISH_BYTE_ARRAY carries a body.
                    notifyError(event);
                    break;
                case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                    handleNoteBooks((byte[]) param);
                    break;
                }
            }
        });
        // The handler is registered before this call because the reply is delivered only through
        // it.
        channel.getUrlByteArray(url);
    }

    @Override
    protected void notifyError(int event)
    {
        if (listener != null)
            listener.onError(event);
    }

    private void handleNoteBooks(byte[] buffer)
    {
        try
        {
            // The reply body is gzip-compressed, so it is unpacked before UTF-8 decoding.
            buffer = ZipUtil.unGZip(buffer);
            String result = new String(buffer, "UTF-8");
            JSONObject object = new JSONObject(result);
            String status = object.optString("status", "");
            // Any status other than "0", and any parse error, is reported through notifyError.
            if (status.equals("0"))
            {
                JSONArray array = object.optJSONArray("res");
                int size = array == null ? 0 : array.length();
                ArrayList<NoteBook> arrayList = new ArrayList<NoteBook>();
                for (int i = 0; i < size; i++)
                {
                    // getJSONObject throws when an element is not an object, which ends the whole
                    // parse in notifyError(0).
                    JSONObject obj = array.getJSONObject(i);
                    NoteBook nb = new NoteBook();
                    nb.parser(obj);
                    // Books with zero notes are dropped, so a reply in which every book has zero
                    // notes yields an empty list, and that list is still passed to onFinish.
                    if (nb.mTotalNoteNum != 0)
                    {
                        arrayList.add(nb);
                    }
                }
                // Sorting is skipped for zero or one entry, where the order cannot change.
                if (arrayList.size() > 1)
                {
                   Collections.sort(arrayList, CloudHelper.getComparatorCloudNoteBookDate());    
                }
                
                if (listener != null)
                    listener.onFinish(arrayList);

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
