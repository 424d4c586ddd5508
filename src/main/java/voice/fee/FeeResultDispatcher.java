package voice.fee;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import action.ActionCallback;

/**
 * Runs the audio books' fee requests (FeeQueryTask, one at a time off the main thread) and hands
 * each outcome to the request's callback on the main thread, and to the callbacks of the book
 * club page. An asset not bought opens the server's order page; paying happens there, and only
 * the page's reply (PaymentOrderHandler) reports it bought. A user not logged in is sent to the
 * login screen and the request runs again after a login.
 */
public class FeeResultDispatcher {

    private static volatile FeeResultDispatcher sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final HashMap<String, FeeRequest> mRequests = new HashMap<>();
    private final HashSet<ActionCallback<ChapterAsset>> mClubFeeCallbacks = new HashSet<>();

    /** Requests whose order page reported the album bought; their results are on the way. */
    private final HashSet<String> mOrderedKeys = new HashSet<>();
    /** The request that waits for the login screen. */
    private FeeRequest mWaitingRequest;
    private int mRecentBookId;
    private int mRecentChapterId = -1;
    private int mResumeBookId;

    public static FeeResultDispatcher getInstance() {
        if (sInstance == null) {
            synchronized (FeeResultDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new FeeResultDispatcher();
                }
            }
        }
        return sInstance;
    }

    private static String makeKey(String from, int bookId, int chapterId) {
        String kind = (from != null && from.contains("buy")) ? "buy" : "play";
        return kind + "_" + chapterId + "_" + bookId;
    }

    public void feeAsync(int type, int bookId, int chapterId, String from, int openType, int nextId,
                         ActionCallback<ChapterAsset> callback) {
        ArrayList<Integer> chapters = new ArrayList<>(1);
        chapters.add(chapterId);
        feeAsync(type, bookId, chapters, from, openType, false, nextId, callback);
    }

    public void feeAsync(int type, int bookId, ArrayList<Integer> chapterIds, String from, int openType,
                         boolean isBatch, int continueNextChapterId, ActionCallback<ChapterAsset> callback) {
        int first = (chapterIds == null || chapterIds.isEmpty()) ? 0 : chapterIds.get(0);
        FeeRequest request = new FeeRequest(makeKey(from, bookId, first), type, bookId, chapterIds, from,
                openType, isBatch, continueNextChapterId, callback);
        start(request);
    }

    private void start(FeeRequest request) {
        synchronized (mRequests) {
            FeeRequest old = mRequests.put(request.key, request);
            if (old != null && old != request) {
                old.isCanceled = true;
            }
        }
        mExecutor.execute(new FeeQueryTask(request));
    }

    private FeeRequest take(String key) {
        synchronized (mRequests) {
            return key == null ? null : mRequests.remove(key);
        }
    }

    private FeeRequest peek(String key) {
        synchronized (mRequests) {
            return key == null ? null : mRequests.get(key);
        }
    }

    private ChapterAsset newAsset(FeeRequest request) {
        ChapterAsset asset = new ChapterAsset();
        asset.mBookId = request.bookId;
        asset.mChapterId = new ArrayList<>(request.chapterId);
        asset.mType = request.type;
        return asset;
    }

    public void onSuccess(String key, String url, String token, String tokenType, boolean isBuy,
                          Runnable autoBuyCallback, int quality) {
        onSuccess(key, url, token, tokenType, isBuy, autoBuyCallback, false, AssetFlags.ASSET_YES, quality);
    }

    public void onSuccess(String key, String url, String token, String tokenType, boolean isBuy,
                          final Runnable autoBuyCallback, boolean isCacheAsset, int status, int quality) {
        final FeeRequest request = take(key);
        if (request == null || request.isCanceled) {
            return;
        }
        final ChapterAsset asset = newAsset(request);
        asset.mMediaUrl = url;
        asset.mToken = token;
        asset.mTokenType = tokenType;
        asset.mIsBuy = isBuy;
        asset.mIsCacheAsset = isCacheAsset;
        asset.mStatus = status;
        asset.mQuality = quality;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (autoBuyCallback != null) {
                    autoBuyCallback.run();
                }
                if (request.callback != null) {
                    request.callback.onActionSuccess(asset);
                }
                for (ActionCallback<ChapterAsset> club : copyClubCallbacks()) {
                    if (club != request.callback) {
                        club.onActionSuccess(asset);
                    }
                }
            }
        });
    }

    /**
     * The order page reports the album bought: its request gets its result from the page's
     * handler, and no longer waits for the login screen.
     */
    public void onFeeSuccess(int bookId, String key, String url, String token, String tokenType,
                             boolean isBuy, Runnable autoBuyCallback) {
        synchronized (this) {
            if (key != null) {
                mOrderedKeys.add(key);
            }
            if (mWaitingRequest != null && mWaitingRequest.bookId == bookId) {
                mWaitingRequest = null;
            }
        }
    }

    /** The order page closed: a request it did not report bought is cancelled. */
    public void onOrderPageClosed(String key) {
        boolean ordered;
        synchronized (this) {
            ordered = mOrderedKeys.remove(key);
        }
        if (!ordered) {
            onCancel(key);
        }
    }

    public void onFail(String key, Exception error) {
        final FeeRequest request = take(key);
        if (request == null || request.isCanceled) {
            return;
        }
        final ChapterAsset asset = newAsset(request);
        asset.mError = error;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.callback != null) {
                    request.callback.onActionFailed(asset);
                }
                for (ActionCallback<ChapterAsset> club : copyClubCallbacks()) {
                    if (club != request.callback) {
                        club.onActionFailed(asset);
                    }
                }
            }
        });
    }

    public void onCancel(String key) {
        final FeeRequest request = take(key);
        if (request == null) {
            return;
        }
        final ChapterAsset asset = newAsset(request);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.callback != null) {
                    request.callback.onActionCancel(asset);
                }
                for (ActionCallback<ChapterAsset> club : copyClubCallbacks()) {
                    if (club != request.callback) {
                        club.onActionCancel(asset);
                    }
                }
            }
        });
    }

    /**
     * The asset is not bought: the order page opens for the chapter the user waits for; a
     * request for another chapter is cancelled. The request stays open until the page replies.
     */
    public void jumpOrder(final FeeRequest request, final String orderUrl, final String orderInfo) {
        if (request.isCanceled) {
            return;
        }
        if (!request.isBatch && request.bookId == mRecentBookId && mRecentChapterId >= 0
                && request.getFirstChapterId() != mRecentChapterId) {
            onCancel(request.key);
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = APP.getCurrActivity();
                if (activity == null || TextUtils.isEmpty(orderUrl)) {
                    onCancel(request.key);
                    return;
                }
                Intent intent = new Intent(activity, ActivityFee.class);
                intent.putExtra("feeKey", request.key);
                intent.putExtra("feeUrl", orderUrl);
                intent.putExtra("feeInfo", orderInfo);
                intent.putExtra("start_from", 2);
                activity.startActivityForResult(intent, 4096);
            }
        });
    }

    /** The server wants a logged-in user: the login screen opens, and a login runs the request again. */
    public void jumpLogin(final FeeRequest request) {
        synchronized (this) {
            mWaitingRequest = request;
        }
        take(request.key);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = APP.getCurrActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra(LoginActivity.INTENT_EXTRAS_LAUNCHER_BY, LauncherByType.ORDER);
                intent.putExtra("feeKey", request.key);
                activity.startActivity(intent);
            }
        });
    }

    /** After a login: the request that waited for it runs again. */
    public void resetWaiting() {
        FeeRequest waiting;
        synchronized (this) {
            waiting = mWaitingRequest;
            mWaitingRequest = null;
        }
        if (waiting != null && !waiting.isCanceled) {
            start(new FeeRequest(waiting.key, waiting.type, waiting.bookId, waiting.chapterId, waiting.mFromPage,
                    waiting.action, waiting.isBatch, waiting.continueNextChapterId, waiting.callback));
        }
    }

    /** The chapter the player is about to play; older requests of the book don't open the order page. */
    public synchronized void updateRecentKey(int bookId, int chapterId) {
        mRecentBookId = bookId;
        mRecentChapterId = chapterId;
    }

    public synchronized boolean isPlayerResume(int bookId) {
        return mResumeBookId != 0 && mResumeBookId == bookId;
    }

    /** The book club page stops the player. */
    public void onPause() {
        synchronized (this) {
            mResumeBookId = 0;
        }
        VoicePlayer.getInstance().pause();
    }

    /**
     * The book club page plays the book again: the given chapter, or with -1 the one last played
     * of that book. updateUI is the page's own concern; the player tells its listeners anyway.
     */
    public void onResume(int bookId, int chapterId, int type, boolean updateUI) {
        int chapter;
        synchronized (this) {
            mResumeBookId = bookId;
            chapter = chapterId >= 0 ? chapterId : (mRecentBookId == bookId ? mRecentChapterId : -1);
        }
        if (chapter >= 0) {
            VoicePlayer.getInstance().play(bookId, chapter, type);
        }
    }

    public void addClubFeeCallback(ActionCallback<ChapterAsset> callback) {
        if (callback != null) {
            synchronized (mClubFeeCallbacks) {
                mClubFeeCallbacks.add(callback);
            }
        }
    }

    private ArrayList<ActionCallback<ChapterAsset>> copyClubCallbacks() {
        synchronized (mClubFeeCallbacks) {
            return new ArrayList<>(mClubFeeCallbacks);
        }
    }
}
