/*
 * Posts one book's vote JSON to the vote endpoint and keeps the failed-vote table in step with the
 * result. upload stores the JSON in voteJson before sending, and the listener reads that field
 * later. An error event or a response code other than "0" saves the entries as failed votes, and a
 * code of "0" deletes the matching failed rows. voteJson is a single field, so a second upload on
 * the same instance before the first response replaces the JSON that the first response acts on.
 */
package app.chaptervote;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteUploader {

    /**
     * CHAPTER uploads save entries on failure and delete the first key on success. LOCAL_ALL
     * uploads only delete, removing every key, and never save.
     */
    public static final int UPLOAD_TYPE_CHAPTER = 1;
    public static final int UPLOAD_TYPE_LOCAL_ALL = 2;

    private String voteJson;
    private int uploadType;
    private String bookId;

    public VoteUploader(String bookId, int uploadType) {
        this.bookId = bookId;
        this.uploadType = uploadType;
    }

    public void upload(String voteJson) {
        // Stored even when bookId is empty, in which case nothing is sent.
        this.voteJson = voteJson;

        if (TextUtils.isEmpty(bookId))
            return;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(listener);
        String url = buildUrl(bookId);
        String post = buildPostData();
        // The post data goes out as the request body, encoded with the platform default charset.
        channel.getUrlByteArray(url, post.getBytes());
    }

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(BaseHttpRequest absHttpChannel, int what, Object object) {
            switch (what) {
                // EVENT_ON_ERROR counts as a failure, so the payload is kept as failed votes.
                // EVENT_ON_FINISH_BYTE_ARRAY carries the body as UTF-8 bytes.
                case HttpConstants.EVENT_ON_ERROR:
                    saveFailVotes();
                    break;
                case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                    try {
                        byte[] data = (byte[]) object;
                        JSONObject json = new JSONObject(new String(data, "UTF-8"));
                        json.optString("msg", "");
                        String code = json.optString("code", "");
                        // A response that cannot be decoded or parsed falls into the catch and
                        // leaves the table unchanged, neither saving nor deleting.
                        if ("0".equals(code)) {
                            deleteFailVotes();
                        } else {
                            saveFailVotes();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 上传失败保存到数据库中失败记录
     * json格式，如：
     * {"4":"1"}
     */
    private void saveFailVotes() {
        if (!TextUtils.isEmpty(voteJson)) {
            switch (uploadType) {
                case UPLOAD_TYPE_CHAPTER:
                    ChapterVoteDB.checkDBExists2OpenDB();
                    try {
                        // Each key is a chapter and each value its vote, so {"4":"1"} inserts
                        // chapter 4 with voted "1". Malformed JSON inserts nothing.
                        JSONObject json = new JSONObject(voteJson);
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String chapter = iterator.next();
                            String voted = json.optString(chapter);
                            ChapterVoteDB.insertFailVote(bookId, chapter, voted);
                        }
                    } catch (JSONException e) {
                    }
                    break;
            }
        }
    }

    /**
     * 上传成功后删除数据库中失败记录
     */
    private void deleteFailVotes() {
        if (!TextUtils.isEmpty(voteJson)) {
            switch (uploadType) {
                case UPLOAD_TYPE_CHAPTER:
                    try {
                        JSONObject json = new JSONObject(voteJson);
                        Iterator<String> iterator = json.keys();
                        // Only the first key is deleted, so this case expects a payload for a
                        // single chapter, such as {"4":"1"}.
                        if (iterator.hasNext()) {
                            String chapter = iterator.next();
                            ChapterVoteDB.deleteFailVote(bookId, chapter);
                        }
                    } catch (JSONException e) {
                    }
                    break;
                case UPLOAD_TYPE_LOCAL_ALL:
                    try {
                        // Every chapter key is collected first and then deleted in one call.
                        List<String> chapters = new ArrayList<>();
                        JSONObject json = new JSONObject(voteJson);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            chapters.add(keys.next());
                        }
                        ChapterVoteDB.deleteFailVote(bookId, chapters);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    /**
     * 拼接上传参数：votes=投票json&bid=书籍id
     */
    private String buildPostData() {
        StringBuilder url = new StringBuilder();
        // The JSON goes into the body as is, for example votes={"4":"1"}&bid=123.
        url.append("votes=").append(voteJson);
        url.append("&bid=").append(bookId);
        return url.toString();
    }

    /**
     * 获取上传地址
     */
    private String buildUrl(String bookId) {
        StringBuilder url = new StringBuilder();
        url.append(URL.URL_CHAP_VOTE);
        // No separator is added before bid here, unlike ChapterVoteManager's buildUrl, which
        // appends &bid=.
        url.append("bid=").append(bookId);
        String appendUrl = URL.getAppendURLParams(url.toString(), true);
        url.append(appendUrl);
        return url.toString();
    }

}
