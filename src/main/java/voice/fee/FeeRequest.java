package voice.fee;

import java.util.ArrayList;

import action.ActionCallback;

/**
 * One question to the server: may the user play (or download, or buy) these chapters of this
 * book? key names the request in the server's answer and the order page's reply; action is the
 * caller's open type (2, 6 and 9 never open the order page, 4 never buys automatically, 7 asks
 * for a preview).
 */
public class FeeRequest {
    public final String key;
    public final int type;
    public final int bookId;
    public final ArrayList<Integer> chapterId;
    public final String mFromPage;
    public final int action;
    public final boolean isBatch;
    public final int continueNextChapterId;
    public final ActionCallback<ChapterAsset> callback;
    public volatile boolean isCanceled;
    public boolean isPreview;

    public FeeRequest(String key, int type, int bookId, ArrayList<Integer> chapterId, String fromPage,
                      int action, boolean isBatch, int continueNextChapterId,
                      ActionCallback<ChapterAsset> callback) {
        this.key = key;
        this.type = type;
        this.bookId = bookId;
        this.chapterId = chapterId == null ? new ArrayList<Integer>() : chapterId;
        this.mFromPage = fromPage;
        this.action = action;
        this.isBatch = isBatch;
        this.continueNextChapterId = continueNextChapterId;
        this.callback = callback;
    }

    public int getFirstChapterId() {
        return chapterId.isEmpty() ? 0 : chapterId.get(0);
    }
}
