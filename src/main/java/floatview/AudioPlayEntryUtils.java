/*
 * Keeps one shared playback state and a list of weakly held floating play-entry views in static
 * fields, and redraws every live view whenever that state changes. Ordinary audio is reported
 * through updateAudioPlayEntry, subscription audio through updateSubscribeAudioPlayEntry, and the
 * no-argument variant pulls the current chapter from VoicePlayer; each ends in refreshViews when
 * something changed. Views join through addView, which syncs them at once, and leave through
 * removeView. Every public entry except fixViewAnim must run on the main thread and crashes
 * otherwise, and the static fields carry no synchronization. Taps on any view go to one shared
 * listener that opens the player or subscription screen for the current state.
 */
package floatview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*
 * 全局音频播放入口工具类
 *    所有入口View的状态统一在这里管理
 *    第一，总的状态数据，使用PlayEntryState
 *    第二，所有入口View集合，都弱引用
 */
public class AudioPlayEntryUtils {

    /**
     * Weak references let a registered view be collected even if removeView is never called;
     * cleared entries are skipped when redrawing and pruned by removeView. Stays null until the
     * first addView.
     */
    private static List<WeakReference<PlayTrendsView>> views;
    /**
     * Null until ensureState first creates it, and while null refreshViews hides every view; only
     * ensureState assigns it, so once created it never returns to null.
     */
    private static PlayEntryState                      state;

    /**
     * Created lazily by getClickListener and shared by every view, so all entries read the state
     * at click time rather than at registration.
     */
    private static View.OnClickListener                clickListener;

    /**
     * Kept in a field so one listener instance is attached to ThemeManager; it is created only
     * when the state is first created.
     */
    private static OnThemeChangedListener              themeListener;

    //包含的状态类
    static class PlayEntryState {
        /**
         * 代表是订阅状态
         */
        public final static int TYPE_SUBSCRIBE = 99;
        /**
         * Either a play type from the player or caller, or TYPE_SUBSCRIBE; for subscriptions
         * mBookId is left as it was and mBundle carries the data instead.
         */
        public int              mType;                                                     //类型
        public int              mBookId;
        public boolean          isPlaying;                                                 //是否播放中

        /**
         * Set only by updateSubscribeAudioPlayEntry and handed over as intent extras or route
         * arguments when a subscription entry is tapped.
         */
        public Bundle           mBundle;                                                   //订阅信息
    }

    /**
     * 根据当前播放状态，更新云播放入口
     * @param type
     * @param bookId
     */
    public static void updateAudioPlayEntry(int type, int bookId) {
        // throwISE reports the crash and then throws, so nothing below runs off the main thread.
        if (!isMainThread()) {
            throwISE();
            return;
        }
        // Maps the caller's short codes onto the player's types: type 1 with bookId 42 becomes
        // type 26, and the recommendation record for getFilePath(26, "42") is removed.
        if (type == 1) {
            type = 26;
        } else if (type == 2) {
            type = 27;
        }
        if (26 == type || 27 == type) {
            FileDownloadManager.getInstance().removeRecommedDb(FileDownloadManager
                    .getFilePath(type, String.valueOf(bookId)), type, bookId);
        }
        // A playing state belongs to refreshEntry and the subscription path, so type and book id
        // are replaced, and views refreshed, only while nothing is playing.
        ensureState();
        if (!state.isPlaying) {
            state.mType = type;
            state.mBookId = bookId;
            refreshViews();
        }
    }

    public static void updateAudioPlayEntry() {
        refreshEntry(false);
    }

    /**
     * fromTheme forces a redraw even when nothing changed; addView and the theme listener pass
     * true so new or restyled views get current colors and animation.
     */
    private static void refreshEntry(boolean fromTheme) {
        if (!isMainThread()) {
            throwISE();
            return;
        }
        ChapterBean tasker = null;
        // Only when the player reports state 3 is its current chapter used; any other state leaves
        // tasker null.
        if (VoicePlayer.getInstance().getPlayState() == 3) {
            tasker = VoicePlayer.getInstance().mPlayTasker;
            if (26 == tasker.mType
                    || 27 == tasker.mType) {
                FileDownloadManager.getInstance().removeRecommedDb(FileDownloadManager.getFilePath(tasker.mType, String.valueOf(tasker.mBookId))
                        , tasker.mType, tasker.mBookId);
            }
        }
        // Redraws when forced, when no state exists yet, or when either side is playing and they
        // disagree: no player chapter while state plays, a player chapter while state is stopped,
        // or a different type or book. Example: player on type 26 book 5 with state playing 26/5
        // gives no redraw; moving to book 6 does. With no chapter and no state, refreshViews runs
        // with a null state and hides the views.
        if (fromTheme || state == null || (tasker != null || state.isPlaying) && (tasker == null || !state.isPlaying || tasker.mType != state.mType || tasker.mBookId != state.mBookId)) {
            if (tasker != null) {
                ensureState();
                state.mType = tasker.mType;
                state.mBookId = tasker.mBookId;
                state.isPlaying = true;
            } else if (state != null) {
                // A subscription entry keeps its playing flag here; only
                // updateSubscribeAudioPlayEntry changes it.
                if (PlayEntryState.TYPE_SUBSCRIBE != state.mType) {
                    state.isPlaying = false;
                }
            }
            refreshViews();
        }
    }

    @VersionCode(720)
    public static void updateSubscribeAudioPlayEntry(boolean isPlaying, Bundle bundle) {
        if (!isMainThread()) {
            throwISE();
            return;
        }
        // Ignored when bundle is null. A playing subscription always takes over; a stopped one
        // applies only when no state exists or the state is already a subscription, so it never
        // marks ordinary audio as stopped. With no state and isPlaying false, neither branch runs
        // and refreshViews hides the views.
        if (bundle != null && (isPlaying || state == null || state.mType == PlayEntryState.TYPE_SUBSCRIBE)) {
            if (isPlaying) {
                ensureState();
                state.mType = PlayEntryState.TYPE_SUBSCRIBE;
                state.mBundle = bundle;
                state.isPlaying = true;
            } else if (state != null) {
                state.mType = PlayEntryState.TYPE_SUBSCRIBE;
                state.mBundle = bundle;
                state.isPlaying = false;
            }
            refreshViews();
        }
    }

    /**
     * Compares by identity and is only reached from addView after views has been created.
     */
    private static boolean containsView(PlayTrendsView view) {
        for (WeakReference<PlayTrendsView> viewItem : views) {
            if (viewItem != null && viewItem.get() == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adding the same view twice is ignored; a newly added view is synced at once through
     * refreshEntry(true), which hides it when no state exists.
     */
    public static void addView(PlayTrendsView view) {
        if (!isMainThread()) {
            throwISE();
            return;
        }
        if (view != null) {
            if (views == null) {
                views = new ArrayList<WeakReference<PlayTrendsView>>();
            }
            if (!containsView(view)) {
                views.add(new WeakReference<PlayTrendsView>(view));
                refreshEntry(true);
            }
        }
    }

    public static void removeView(PlayTrendsView view) {
        if (!isMainThread()) {
            // Same report-then-throw as throwISE, with a message naming this method.
            RuntimeException e = new RuntimeException("AudioPlayEntryUtils.removeView method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }
        if (view != null && views != null && views.size() >= 1) {
            // Walking backwards keeps unvisited indices stable as entries are removed; the same
            // pass also prunes null entries and references whose view was collected.
            for (int i = views.size() - 1; i >= 0; i--) {                                       //从尾部遍历
                if (views.get(i) == null || views.get(i).get() == null || views.get(i).get() == view) {
                    views.remove(i);
                }
            }
        }
    }

    /**
     * Acts only while the state is playing: true stops animation on views currently animating,
     * false restarts it on views that have no animation.
     */
    public static void fixViewAnim(boolean newAnimStart) {
        if (views != null && views.size() >= 1 && state != null && state.isPlaying) {
            for (WeakReference<PlayTrendsView> view : views) {
                if (view != null && view.get() != null) {
                    if (newAnimStart) {
                        if (view.get().getAnimation() != null && view.get().getIsAniming()) {
                            view.get().endAnim();
                        }
                    } else {
                        if (view.get().getAnimation() == null) {
                            view.get().startAnim();
                        }
                    }
                }
            }
        }
    }

    //更新界面显示
    private static void refreshViews() {
        // With a state, each live view is made visible, recolored, animated or stopped per
        // isPlaying, and given the shared listener; a null state sets every view to GONE.
        if (views != null && views.size() >= 1) {
            for (WeakReference<PlayTrendsView> view : views) {
                if (view.get() != null) {
                    if (state == null) {
                        view.get().setVisibility(View.GONE);
                    } else {
                        view.get().setVisible();
                        view.get().updateThemeColor();
                        if (state.isPlaying) {
                            view.get().startAnim();
                        } else {
                            view.get().endAnim();
                        }
                        view.get().setOnClickListener(getClickListener());
                    }
                }
            }
        }
    }

    private static View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Rapid repeated taps are dropped before any event or navigation happens.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (v instanceof PlayTrendsView) {
                        // The view's own event listener is notified first, and navigation
                        // continues after it.
                        PlayTrendsView.ShareEditListener listener = ((PlayTrendsView) v).getEventListener();
                        if (listener != null) {
                            listener.onClick();
                        }
                    }
                    // Prefers the app's current activity and falls back to the view's context; if
                    // neither yields an activity the tap goes no further.
                    Activity act = null;
                    if (APP.getCurrActivity() != null) {
                        act = APP.getCurrActivity();
                    } else if (v.getContext() instanceof Activity) {
                        act = (Activity) v.getContext();
                    }
                    if (act == null) {                        //容错处理
                        return;
                    }
                    // Views tagged with playentryview_jump_activity open an activity directly,
                    // untagged ones go through UrlRouter. Subscription state passes its bundle as
                    // intent extras, or routes to its "url" value, skipped when the bundle is null
                    // or the url empty.
                    if (PlayEntryState.TYPE_SUBSCRIBE == state.mType) {
                        if (v.getTag(R.id.playentryview_jump_activity) != null) {
                            Intent intent = new Intent(act, SubscribeDetailActivity.class);
                            intent.putExtras(state.mBundle);
                            act.startActivityForResult(intent, 8452);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, 0);
                        } else {
                            if (state.mBundle != null) {
                                String url = state.mBundle.getString("url");
                                if (!StringUtil.isEmptyNull(url)) {
                                    UrlRouter.startActivityOrFragment(act, url, state.mBundle);
                                }
                            }
                        }
                    } else {
                        // Ordinary audio opens ClubPlayerActivity with type and book id as reqType
                        // and albumId, or routes to the plugin's ClubPlayerFragment with the same
                        // values in a bundle plus plugin_version 0.
                        if (v.getTag(R.id.playentryview_jump_activity) != null) {
                            Intent intent = new Intent(act, ClubPlayerActivity.class);
                            intent.putExtra("reqType", state.mType);
                            intent.putExtra("albumId", state.mBookId);
                            act.startActivityForResult(intent, 8452);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, 0);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt(PlayConstants.DATA_ALBUM_ID, state.mBookId);
                            bundle.putInt(PlayConstants.DATA_REQTYPE, state.mType);
                            bundle.putInt("plugin_version", 0);
                            UrlRouter.startActivityOrFragment(act, UrlRouter.makePluginUrl
                                    ("pluginwebdiff_freebookstore") + "/ClubPlayerFragment", bundle);
                        }
                    }
                }
            };
        }
        return clickListener;
    }


    /**
     * Creates the state once and attaches the theme listener at that moment, so theme changes
     * trigger refreshEntry(true) only after some state exists.
     */
    private static void ensureState() {
        if (state == null) {
            state = new PlayEntryState();
            if(themeListener == null){
                themeListener = new OnThemeChangedListener() {
                    @Override
                    public void onThemeChanged(boolean isDayNightChange) {
                        refreshEntry(true);
                    }
                };
            }
            ThemeManager.getInstance().attach(themeListener);
        }
    }

    private static void throwISE() {
        RuntimeException e = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
        CrashHandler.throwCustomCrash(e);
        throw e;
    }

    /**
     * True only when the calling thread's looper is the main looper; a thread without a looper
     * gets null and fails.
     */
    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
    
}
