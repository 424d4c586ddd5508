/*
 * Sends a gzip-compressed JSON request asking the server to delete cloud note data, either for one
 * book with a list of note checks or for several books at once. execute picks the payload
 * according to which constructor was used, builds it with the string helpers below, and posts it
 * over the inherited channel. onResponse parses the reply and turns status "0" into onFinish(null)
 * and any other status into onError(0).
 */
package app.cloud.sync;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 删除云笔记信息请求
 * 
 */
class CloudDeleteRequest extends CloudTask
{

    /**
     * Note check strings sent with each book; the multi-book constructor leaves this null, so
     * every item then carries an empty array.
     */
    private ArrayList<String> uniqueChecks;
    private int type;
    private String bookUnique;
    private ArrayList<String> bookUniques;

    protected CloudDeleteRequest(int type, String bookUnigue, ArrayList<String> uniqueChecks,
                            String userName, String userType, String url)
    {
        super(null, userName, userType, url);

        this.uniqueChecks = uniqueChecks;
        this.type = type;
        this.bookUnique = bookUnigue;
        this.bookUniques = null;
    }

    /**
     * Multi-book form: bookUnique is set to "" so that execute takes the delete-all branch when
     * the list is not empty.
     */
    protected CloudDeleteRequest(int type, ArrayList<String> bookUniques, String userName, String userType, String url)
    {
        super(null, userName, userType, url);

        this.type = type;
        this.bookUniques = bookUniques;
        this.bookUnique = "";
        this.uniqueChecks = null;
    }

    @Override
    protected void execute()
    {
        // Only two combinations produce a payload: a non-empty bookUnique with no list, or an
        // empty bookUnique with a non-empty list. Any other combination leaves result empty, so
        // nothing is sent or reported.
        int size = bookUniques == null ? 0 : bookUniques.size();
        String result = "";
        if (!StringUtil.isEmpty(bookUnique) && size == 0)
        {
            result = buildDeleteJson(bookUnique);
        }
        else if (StringUtil.isEmpty(bookUnique) && size != 0)
        {
            result = buildDeleteAllJson();
        }
        LOG.I("Cloud", "Delete:" + result);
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
                            // EVENT_ON_ERROR is passed straight to onError. Events other than
                            // EVENT_ON_ERROR and EVENT_ON_FINISH_BYTE_ARRAY are ignored.
                            case HttpConstants.EVENT_ON_ERROR:
                            {
                                if (listener != null)
                                {
                                    listener.onError(event);
                                }
                            }
                                break;
                            case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                            {
                                // EVENT_ON_FINISH_BYTE_ARRAY carries the response body as a byte
                                // array.
                                onResponse((byte[]) param);
                            }
                                break;
                        }
                    }
                });

                // The compressed payload is posted, and the result arrives only through the
                // handler registered just above, so that handler must be set before this call.
                channel.getUrlByteArray(url, buffer);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Wraps the comma-joined item objects with the user name and type, e.g. items {...},{...}
     * become {"usr":"u","rgt":"t","delItems":[{...},{...}]}.
     */
    private String wrapDelItems(String result)
    {
        return "{" + "\"usr\":\"" + userName + "\"," + "\"rgt\":\"" + userType + "\"," + "\"delItems\":[" + result + "]" + "}";
    }
    
    private String buildDeleteItemJson(String unique)
    {
        // The same type and the same check list are used for every book id; e.g. type 2, id b1 and
        // checks [x] give {"type":2,"bookid":"b1","uniquecheks":["x"]}.
        return "{" + "\"type\":" + type + "," + "\"bookid\":\"" + unique + "\"," + "\"uniquecheks\":" + buildUniqueChecksJson() + "" + "}";
    }

    private String buildDeleteAllJson()
    {
        StringBuilder sb = new StringBuilder();
        int size = bookUniques == null ? 0 : bookUniques.size();
        for (int i = 0; i < size; i++)
        {
            String unique = bookUniques.get(i);
            String result = buildDeleteItemJson(unique);
            sb.append(result);
            // A comma goes between items but not after the last one, so three ids yield three
            // objects and two commas.
            if (i < size - 1)
            {
                sb.append(',');
            }
        }
        return wrapDelItems(sb.toString());
    }

    private String buildDeleteJson(String unique)
    {
        return wrapDelItems(buildDeleteItemJson(unique));
    }

    private String buildUniqueChecksJson()
    {
        StringBuilder sb = new StringBuilder();
        // A null or empty check list yields "[]".
        int size = uniqueChecks == null ? 0 : uniqueChecks.size();
        sb.append('[');
        for (int i = 0; i < size; i++)
        {
            sb.append("\"");
            sb.append(uniqueChecks.get(i));
            sb.append("\"");
            if (i < size - 1)
            {
                sb.append(',');
            }
        }
        sb.append(']');
        return sb.toString();
    }
    
    
    private void onResponse(byte[] buffer)
    {
        try
        {
            // The reply is decoded as plain UTF-8 without being unzipped; the msg field is read
            // but its value is not used.
            String result = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(result);
            String status = obj.optString("status", "");
            obj.optString("msg", "");
            if (status.equals("0"))
            {
                if (listener != null)
                {
                    listener.onFinish(null);
                }
            }
            else
            {
                if (listener != null)
                {
                    listener.onError(0);
                }
            }

        }
        catch (Exception e)
        {
        }

    }


}
