/*
 * Uploads one local note to the cloud together with its book's reading state. execute builds a
 * JSON book entry from a bookbase object taken from noteBook, an empty bookmarks array, and either
 * a booknotes array for a BookHighLight or a bookScaleNotes array for a PercentIdeaBean. It then
 * wraps the entry with the user name and type, gzips it and posts it. The HTTP handler ignores
 * every event, so callers get no success or error callback from this request.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

public class CloudUploadNotesRequest extends CloudBookSyncTask
{
    private LocalIdeaBean idea;
    private NoteBook noteBook;
    /**
     * Device name written into the bookbase object; the same value is also passed to the parent
     * constructor.
     */
    private String deviceName2;

    public CloudUploadNotesRequest(NoteBook noteBook, LocalIdeaBean idea, String url, String userName, String userType, String deviceName)
    {
        super(null, url, userName, userType, deviceName);

        this.idea = idea;
        this.noteBook = noteBook;
        this.deviceName2 = deviceName;
    }

    @Override
    protected void execute()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"");
        sb.append("bookbase");
        sb.append("\"");
        sb.append(":");
        // The value of the first key comes from requestBookVersions as a complete JSON object
        // string.
        sb.append(requestBookVersions());

        sb.append(",");

        sb.append("\"");
        sb.append("bookmarks");
        sb.append("\"");
        sb.append(":");
        // bookmarks is always sent as an empty array.
        sb.append('[');
        sb.append(']');

        sb.append(",");

        // The type test comes first because clearCachedBooks casts idea to BookHighLight.
        if (idea instanceof BookHighLight) {
            sb.append("\"");
            sb.append("booknotes");
            sb.append("\"");
            sb.append(":");
            sb.append('[');
            sb.append(clearCachedBooks());
            sb.append(']');
            sb.append('}');
        } else if (idea instanceof PercentIdeaBean) {
            PercentIdeaBean bean = (PercentIdeaBean) idea;

            sb.append("\"");
            sb.append("bookScaleNotes");
            sb.append("\"");
            sb.append(":");
            sb.append('[');
            // A scale note is serialized by its own getJSONObject rather than by the hand-built
            // string used for highlights.
            sb.append(bean.getJSONObject().toString());
            sb.append(']');
            sb.append('}');
        }

        try {
            String result = sb.toString();
            // Final shape:
            // {"usr":...,"rgt":...,"books":[{"bookbase":{...},"bookmarks":[],"booknotes":[{...}]}]},
            // UTF-8 encoded and then gzipped.
            byte[] data = ("{" + "\"usr\":\"" + userName + "\"," + "\"rgt\":\"" + userType + "\"," + "\"books\":[" + result + "]" + "}")
                    .getBytes("UTF-8");
            data = ZipUtil.gZip(data);

            channel.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int event, Object param) {
                }
            });
            channel.getUrlByteArray(url, data);
        } catch (Exception e) {
        }
    }

    /**
     * If a put throws, the fields added so far are still returned, because the exception is caught
     * before toString.
     */
    private String requestBookVersions() {
        JSONObject body = new JSONObject();
        try {
            body.put("name", noteBook.mBookName);
            body.put("type", noteBook.mBookType);
            body.put("readpostion", noteBook.mReadpostion);
            body.put("readpercent", noteBook.mReadpercent);
            body.put("bookid", noteBook.mUnique);
            body.put("updatetime", noteBook.mLastUpdateTime);
            body.put("marknum", noteBook.mMarknums);
            body.put("notenum", noteBook.mNotenums);
            body.put("noteScaleNum", noteBook.mScaleNotenums);
            body.put("deviceName", this.deviceName2);
        } catch (Exception e) {
        }
        return body.toString();
    }

    private String clearCachedBooks() {
        // Taken once and written to both style and marktime, so the two values are equal.
        long updateTime = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"");
        sb.append("uniquecheck");
        sb.append("\"");
        sb.append(":");
        sb.append("\"");
        // The uniquecheck value comes from CloudHelper, built from the book unique id and the
        // note's start and end positions.
        sb.append(CloudHelper.getHighLight_Uni(noteBook.mUnique, idea.positionS, idea.positionE));
        sb.append("\",");

        sb.append("\"");
        sb.append("style");
        sb.append("\"");
        sb.append(":");
        sb.append(updateTime);
        sb.append(",");

        sb.append("\"");
        sb.append("color");
        sb.append("\"");
        sb.append(":");
        sb.append(((BookHighLight) idea).color);
        sb.append(",");

        sb.append("\"");
        sb.append("summary");
        sb.append("\"");
        sb.append(":");
        sb.append("\"");
        // An empty summary is sent as an empty string; otherwise the text is escaped so that
        // quotes or backslashes cannot end the JSON string early.
        if (StringUtil.isEmpty(idea.summary)) {
            sb.append("");
        } else {
            sb.append(escapeJson(idea.summary));
        }
        sb.append("\",");

        // A null remark is sent as the fixed literal below rather than left out, so the remark key
        // is always present.
        if (idea.remark != null) {
            sb.append("\"");
            sb.append("remark");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(escapeJson(idea.remark));
            sb.append("\",");
        } else {
            sb.append("\"");
            sb.append("remark");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append("1234@5678&0000");
            sb.append("\",");
        }

        sb.append("\"");
        sb.append("positionstart");
        sb.append("\"");
        sb.append(":");
        sb.append("\"");
        // Start and end positions are sent as quoted strings, while the l variants below are sent
        // as bare numbers.
        sb.append(idea.positionS);
        sb.append("\",");

        sb.append("\"");
        sb.append("notesType");
        sb.append("\"");
        sb.append(":");
        sb.append("\"");
        sb.append(((BookHighLight) idea).mIdea.noteType);
        sb.append("\",");

        sb.append("\"");
        sb.append("positionend");
        sb.append("\"");
        sb.append(":");
        sb.append("\"");
        sb.append(idea.positionE);
        sb.append("\",");

        sb.append("\"");
        sb.append("positionstartl");
        sb.append("\"");
        sb.append(":");
        sb.append(((BookHighLight) idea).positionSL);
        sb.append(",");

        sb.append("\"");
        sb.append("positionendl");
        sb.append("\"");
        sb.append(":");
        sb.append(((BookHighLight) idea).positionEL);
        sb.append(",");

        sb.append("\"");
        sb.append("marktime");
        sb.append("\"");
        sb.append(":");
        // marktime is the last key, so no comma follows it.
        sb.append(updateTime);

        sb.append('}');

        return sb.toString();
    }

    /**
     * Escapes a string for use inside an already quoted JSON string value.
     */
    private static String escapeJson(String s) {
        // quote returns the value wrapped in quotes with special characters escaped, e.g. a"b
        // becomes "a\"b"; cutting off the first and last characters leaves a\"b for the caller's
        // own quotes.
        String quoted = JSONObject.quote(s);
        return quoted.substring(1, quoted.length() - 1);
    }
}
