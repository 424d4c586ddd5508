/*
 * Stores per-chapter vote counts for a book, renders the vote badge HTML patch shown in the
 * reader, and sends vote states to the server. parseChapterVoteJson turns a server reply into
 * ChapterVote rows in ChapterVoteDB inside transactions, keeping each chapter's locally recorded
 * voted flag. generateJNIChapterPatchItem fills a raw template with an icon path from
 * getVoteImagePath, and checkVoteIconExists asks the bookshelf manager to prepare those icon files
 * when they are absent. uploadAllFailVotes reads failed votes from the same database and resends
 * them in batches through VoteUploader.
 */
package app.chaptervote;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.TemplateRenderer;
import com.torbedor.iReader.tools.Util;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 章节投票-Manager
 */
public class ChapterVoteUtil {

    /**
     * Cap on failed votes handled in one uploadAllFailVotes call, counted across all books; on
     * reaching it the method returns at once, so entries gathered since the last full batch of the
     * current book are not sent in that call.
     */
    private static final int MAX_UPLOAD_COUNT = 2000;

    public ChapterVoteUtil() {


    }

    /**
     * Description 解析章节投票json
     */
    public static void parseChapterVoteJson(JSONObject jsonObject, String bookId) {
        // A missing expire becomes Integer.MAX_VALUE; a missing min or max becomes 0, so with
        // neither given the range is just chapter 0.
        int expire = jsonObject.optInt("expire", Integer.MAX_VALUE);
        int min = jsonObject.optInt("min");
        int max = jsonObject.optInt("max");
        // The range is capped at 51 chapters: min 10 and max 100 becomes max 60, giving chapters
        // 10 to 60.
        if (max - min > 50) {
            max = min + 50;
        }
        int isShow = jsonObject.optInt("isShow", 0);
        // Holds the chapters in range that still lack a server count; each chapter found in votes
        // is removed.
        Set<Integer> chapterIndexSet = new HashSet();
        for (int i = min; i <= max; i++) {
            chapterIndexSet.add(i);
        }

        // Called before any getDB use below.
        ChapterVoteDB.checkDBExists2OpenDB();

        try {
            JSONObject jsonVotes = jsonObject.optJSONObject("votes");
            ChapterVoteDB.getDB().beginTransaction();
            if (jsonVotes.length() > 0) {
                Iterator<String> iter = jsonVotes.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Keys are chapter indexes as decimal strings; a non-numeric key throws, which
                    // stops the remaining keys and skips setTransactionSuccessful.
                    int chapter = Integer.valueOf(key);
                    int count = jsonVotes.optInt(key);
                    // The local voted flag is read before the insert, so the row holding the
                    // server count keeps what the user did on this device.
                    boolean isVoted = ChapterVoteDB.isChapterVoted(bookId, chapter);
                    ChapterVoteDB.insertChapterVote(newChapterVote(bookId, chapter, expire, isShow, count, isVoted));
                    // A chapter outside the range may still be in votes; it is stored, and this
                    // remove then changes nothing.
                    chapterIndexSet.remove(chapter);
                }
                ChapterVoteDB.getDB().setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            ChapterVoteDB.getDB().endTransaction();
        }

        // 范围内未返回票数的章节按本地投票状态补齐
        if (chapterIndexSet.size() != 0) {
            ChapterVoteDB.getDB().beginTransaction();
            for (int chapterIndex : chapterIndexSet) {
                boolean isVoted = ChapterVoteDB.isChapterVoted(bookId, chapterIndex);
                // A chapter the user voted on gets count 1, otherwise 0; for example, range 1 to 3
                // with votes {"2":7} fills chapters 1 and 3 here.
                ChapterVoteDB.insertChapterVote(newChapterVote(bookId, chapterIndex, expire, isShow, isVoted ? 1 : 0, isVoted));
            }
            ChapterVoteDB.getDB().setTransactionSuccessful();
            ChapterVoteDB.getDB().endTransaction();
        }
    }

    /**
     * Builds one row, stamping mStartTime with the current wall-clock time in milliseconds.
     */
    private static ChapterVote newChapterVote(String bookId, int chapter, int expire, int isShow, int count, boolean isVoted) {
        ChapterVote chapterVote = new ChapterVote();
        chapterVote.mBookId = bookId;
        chapterVote.mChapterIndex = chapter;
        chapterVote.mExpire = expire;
        chapterVote.mIsShow = isShow;
        chapterVote.mStartTime = System.currentTimeMillis();
        chapterVote.mVoteCount = count;
        chapterVote.mIsVoted = isVoted;
        return chapterVote;
    }

    /**
     * Description 生成章节投票html内容对象
     */
    public static JNIChapterPatchItem generateJNIChapterPatchItem(String count, boolean isVoted) {
        // Stays null when the template is empty or any step throws, so callers must handle a null
        // result.
        JNIChapterPatchItem item = null;
        InputStream in = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_template);
        if (in != null) {
            try {
                String tmplate = Util.readString(in);
                if (!TextUtils.isEmpty(tmplate)) {

                    // A file path under the chapter vote directory, chosen by screen density and
                    // voted state.
                    String certHandlerImage = getVoteImagePath(isVoted);
                    ArrayMap<String, String> labels = new ArrayMap<String, String>();
                    // The three dz- labels are the placeholders the template renderer replaces;
                    // count is inserted as given, without formatting.
                    labels.put("dz-href", "iReaderDianZhan://");
                    labels.put("dz-image", certHandlerImage);
                    labels.put("dz-text", count);

                    byte[] data = TemplateRenderer.render(tmplate, labels).getBytes("utf-8");
                    if (data != null) {
                        // Built with two empty strings and the rendered template as UTF-8 bytes.
                        item = new JNIChapterPatchItem("", "", data);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs on every path, including after an exception.
                FILE.close(in);
            }
        }
        return item;
    }

    public static void checkVoteIconExists() {
        String voteIP = getVoteImagePath(false);
        String voteIP3 = getVoteImagePath(true);
        // Only the two images for the current density are checked; if either is missing, the icons
        // are initialised again.
        if (!FILE.isExist(voteIP) || !FILE.isExist(voteIP3)) {
            BookshelfManager.getInstance().initChapterVoteIcon();
        }
    }

    private static String getVoteImagePath(boolean isVoted) {
        DisplayMetrics displayMetrics = APP.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        String imageName = null;
        // Density 2.75 picks the 3x images, 2.0 and 1.5 pick 2x, and 1.0 picks 1x.
        if (density >= 2.4) {//3.x
            imageName = isVoted ? "chap_vote_after_3x" : "chap_vote_before_3x";
        } else if (density >= 1.4) {//2.x
            imageName = isVoted ? "chap_vote_after_2x" : "chap_vote_before_2x";
        } else {//1.x
            imageName = isVoted ? "chap_vote_after_1x" : "chap_vote_before_1x";
        }
        return PATH.getChapterVoteDir() + imageName;
    }

    /**
     * Each call makes a new uploader for this book; uploadAllFailVotes always passes stat 2.
     */
    public static void uploadChapterVoteState(String bookId, String voteJson, int stat) {
        VoteUploader uploader = new VoteUploader(bookId, stat);
        uploader.upload(voteJson);
    }

    /**
     * Number of chapters sent per upload request when resending failed votes.
     */
    private static final int DEFAULT_COUNT = 20;

    public static void uploadAllFailVotes() {
        boolean canUploadVote = false;
        // Failed votes are resent only on wifi or a fast mobile network; otherwise the call does
        // nothing.
        if (NetworkUtil.isWifiNetWork(APP.getAppContext()) || NetworkUtil.isFastMobileNetwork(APP.getAppContext())) {
            canUploadVote = true;
        }
        if (canUploadVote) {
            Map<String, List<FailVote>> map = ChapterVoteDB.getAllFailVote();
            if (map == null || map.size() == 0) {
                return;
            }
            Iterator<String> bookIds = map.keySet().iterator();
            int total_count = 0;
            while (bookIds.hasNext()) {
                String bookId = bookIds.next();
                List<FailVote> chapterCounts = map.get(bookId);
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < chapterCounts.size(); i++) {

                    FailVote failVote = chapterCounts.get(i);
                    try {
                        // Maps the chapter index to its voted flag; a repeated chapter overwrites
                        // its entry, so the batch does not grow.
                        jsonObject.put(String.valueOf(failVote.mChapter), failVote.mIsVoted);
                    } catch (JSONException e) {

                    }
                    // A full batch is sent and a fresh one started; for example, 45 failed votes
                    // for one book go out as 20, 20 and then 5 after the loop.
                    if (jsonObject.length() == DEFAULT_COUNT) {
                        uploadChapterVoteState(bookId, jsonObject.toString(), 2);
                        jsonObject = new JSONObject();
                    }
                    // Counts every entry, across all books, toward MAX_UPLOAD_COUNT.
                    total_count++;
                    if (total_count >= MAX_UPLOAD_COUNT) {
                        return;
                    }
                }
                if (jsonObject.length() != 0) {
                    uploadChapterVoteState(bookId, jsonObject.toString(), 2);
                }
            }
        }
    }
}
