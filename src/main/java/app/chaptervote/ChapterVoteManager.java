/*
 * Fetches and caches vote counts per chapter for one book, and turns a cached row into the patch
 * item shown for a chapter. Every request goes through requestVoteCount, which keeps one
 * HttpChannel and cancels the previous one before starting the next. The listener writes a
 * successful response into the database through ChapterVoteUtil and sets voteEnabled from the
 * server's isShow flag. Once a response turns voteEnabled off, requestVoteCount sends nothing
 * more, so the flag stays off for this manager and loadJNIChapterPatchItem returns null. Toggling
 * a vote writes the local row first, then uploads the new state and logs an event.
 */
package app.chaptervote;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * 章节投票信息管理类
 */
public class ChapterVoteManager {

    /**
     * Page size sent as limit on every request; buildUrl adds limit only when it is positive.
     */
    private static final int VOTE_LIMIT = 20;
    public static final int OFFSET_VOTE_DEFAULT = 0;
    /**
     * Last chapter passed to check2LoadNextVoteCount. It starts at 0, so the first call for any
     * chapter other than 0 runs the cache check.
     */
    private int lastChapter = 0;

    private boolean voteEnabled = true;

    private String bookId;

    public ChapterVoteManager(String bookId) {
        this.bookId = bookId;
    }

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(BaseHttpRequest absHttpChannel, int what, Object object) {
            switch (what) {
                // EVENT_ON_FINISH_STRING carries the response body as a String. Other events,
                // and parse errors, are ignored.
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    JSONObject json;
                    if (object != null)
                        try {
                            json = new JSONObject((String) object);
                            String code = json.optString("code", "");
                            if ("0".equals(code)) {
                                // A missing isShow counts as 0 and turns voting off for this
                                // manager.
                                voteEnabled = json.optInt("isShow", 0) != 0;
                                ChapterVoteUtil.parseChapterVoteJson(json, bookId);
                                ChapterVoteUtil.checkVoteIconExists();
                            }
                        } catch (Exception e) {
                        }
                    break;
            }
        }

    };

    private HttpChannel channel;


    public void requestVoteCount(int _chapterIndex, int offset) {
        if (!voteEnabled)
            return;

        if (TextUtils.isEmpty(bookId))
            return;

        // Only one request is kept pending; a new request cancels the older one, so only the
        // newest response is wanted.
        if (channel != null) {
            channel.cancel();
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(listener);
        String url = buildUrl(String.valueOf(_chapterIndex), VOTE_LIMIT, offset);
        channel.getUrlString(url);
    }

    /**
     * 请求当前章节和前面两章的投票信息
     *
     * @param _chapterIndex 当前章节
     */
    public void requestChapterVoteOnCurrentChapter(int _chapterIndex) {
        // For example, chapter 5 requests chapter=5 with offset=3. Chapter 0 requests chapter=1
        // with offset=0, because the offset is clamped at OFFSET_VOTE_DEFAULT.
        int cur = Math.max(1, _chapterIndex);
        int preOff = Math.max(OFFSET_VOTE_DEFAULT, _chapterIndex - 2);
        requestVoteCount(cur, preOff);
    }

    /**
     * 检查当前章节及前后两章是否有缓存，没有就请求更新
     *
     * @param _chapterIndex
     */
    public void check2LoadNextVoteCount(int _chapterIndex) {
        // A call that repeats the last chapter returns at once, without querying the database.
        if (lastChapter != _chapterIndex) {
            lastChapter = _chapterIndex;

            // A request is sent only when the window of ±2 chapters is not fully cached. It uses
            // the same clamped offset of chapter minus 2.
            if (!ChapterVoteDB.containsVoteCountOnRange(bookId, _chapterIndex)) {
                requestVoteCount(_chapterIndex, Math.max(OFFSET_VOTE_DEFAULT, _chapterIndex - 2));
            }
        }
    }

    private String buildUrl(String sParam, int limit, int offset) {
        StringBuilder url = new StringBuilder();
        url.append(URL.URL_GET_CHAP_VOTE_COUNT);
        url.append("&bid=").append(bookId);
        url.append("&chapter=").append(sParam);
        if (limit > 0) {
            url.append("&limit=").append(String.valueOf(limit));
        }
        url.append("&offset=").append(String.valueOf(offset));
        String appendUrl = URL.getAppendURLParams(url.toString(), true);
        url.append(appendUrl);

        return url.toString();
    }

    public JNIChapterPatchItem loadJNIChapterPatchItem(int chapterIndex) {
        if (!voteEnabled) {
            return null;
        }
        JNIChapterPatchItem item = null;
        try {
            ChapterVote chapterVote = ChapterVoteDB.getChapterVoteCount(bookId, String.valueOf(chapterIndex));
            if (chapterVote == null || chapterVote.mIsShow == 0) {
                return null;
            }
            String count = "";
            // The count text is empty for a count of 0 or less and the plain number below 10000.
            // From 10000 on it shows whole ten-thousands followed by W+, so 25300 gives 2W+. At
            // 9990000 or more it is capped at 999W+.
            if (chapterVote.mVoteCount <= 0) {
                count = "";
            } else if (chapterVote.mVoteCount < 10000) {
                count += (chapterVote.mVoteCount);
            } else if (chapterVote.mVoteCount < 9990000) {
                count = chapterVote.mVoteCount / 10000 + "W+";
            } else {
                count = "999W+";
            }
            long cur_time = System.currentTimeMillis();

            // mStartTime is in milliseconds and mExpire in seconds, so the age is converted to
            // seconds before comparing. A stale row still yields an item from the cached values,
            // while a refresh of this chapter with offset 0 is requested.
            long diff = (cur_time - chapterVote.mStartTime) / 1000;//秒
            if (diff > chapterVote.mExpire) {
                requestVoteCount(chapterIndex, OFFSET_VOTE_DEFAULT);
            }
            boolean isVoted = chapterVote.mIsVoted;
            item = ChapterVoteUtil.generateJNIChapterPatchItem(count, isVoted);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return item;
    }

    private void uploadVoteState(int cid, boolean vote) {
        // Builds a JSON object with one entry, mapping the chapter id to "1" for a vote or "-1"
        // for a withdrawn vote, for example {"7":"1"}.
        String voteJson = "{" + "\"" + cid + "\"" + ":" + "\"" + (vote ? "1" : "-1") + "\"" + "}";
        ChapterVoteUtil.uploadChapterVoteState(bookId, voteJson, VoteUploader.UPLOAD_TYPE_CHAPTER);

    }

    public void updateChapterVoted(int chapterIndex) {
        // Nothing happens when the chapter has no cached row, so a toggle needs the count to have
        // been fetched first.
        ChapterVote chapterVote = ChapterVoteDB.getChapterVoteCount(bookId, String.valueOf(chapterIndex));
        if (chapterVote != null) {
            // The new state is the inverse of the cached one. The count moves by one and is
            // floored at 0, so a withdrawn vote on a cached count of 0 stays at 0.
            boolean vote = !chapterVote.mIsVoted;
            if (vote) {
                chapterVote.mVoteCount++;
                chapterVote.mIsVoted = true;
            } else {
                chapterVote.mVoteCount--;
                chapterVote.mIsVoted = false;
            }
            if (chapterVote.mVoteCount < 0) {
                chapterVote.mVoteCount = 0;
            }
            // The local row is written before the upload starts and does not depend on the
            // upload's outcome.
            ChapterVoteDB.checkDBExists2OpenDB();
            ChapterVoteDB.insertChapterVote(chapterVote);

            uploadVoteState(chapterIndex, vote);

            ArrayMap<String, String> params = new ArrayMap<>();
            // The event sends tg as 1 for a new vote and 0 for a withdrawn one, whereas the upload
            // uses "-1" for a withdrawn vote.
            params.put("tg", vote ? "1" : "0");
            params.put("bid", bookId);
            params.put("cid", String.valueOf(chapterIndex));
            BEvent.event("chaLike", params);
        }
    }
}
