/*
 * Keeps the reader's channel tabs in one shared instance. It builds three channel lists ("my",
 * "more" and activity) from a stored bean, a bundled asset file or a server reply, and hands them
 * out as a map. A fetch with a preference string first rebuilds the lists from disk. Every fetch
 * then requests server data, merges it with the stored bean, rebuilds the lists, saves the result
 * and, outside a first fetch, may upload it. The stored bean is read from the database at most
 * once between resets. It is cached in dbData, which the merge may edit in place.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.content.res.AssetManager;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import channelapi.ChannelService;
import channeldb.ChannelDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {
    /**
     * Created eagerly when the class loads, so the constructor reads AppConfig.sUrlType at that
     * moment; a later change to the URL type does not rebuild the native channels.
     */
    private static ChannelManager instance = new ChannelManager();
    /**
     * Holds the three lists under the KEY_CHANNEL_* keys. Null means they must be rebuilt, which
     * getFinalData does lazily after resetData.
     */
    private Map<String, ArrayList<Channel>> channelMap;
    public static final String KEY_CHANNEL_MY="channel_my";
    public static final String KEY_CHANNEL_MORE="channel_more";
    public static final String KEY_CHANNEL_ACTIVITY="channel_activity";
    /**
     * True while a fetch was started with a non-empty preference string. It stops applyChannelData
     * from taking the data's preferenceKey and keeps syncData from uploading.
     */
    public static boolean mIsFirstFetchData=false;
    /**
     * Selects the asset file in loadDefaultChannels and is the channel id looked up by
     * getPreferenceIndex. It is set from the preference string, from a parsed server reply, or
     * from applied data outside a first fetch.
     */
    private String preferenceKey;
    /**
     * Set even when the query returned null, so a missing stored bean is not queried again until
     * resetData.
     */
    private boolean dbLoaded;
    private ChannelListBean dbData;
    /**
     * Data last built for getNavList; resetData does not clear it, unlike channelMap.
     */
    private ChannelListBean navData;
    /**
     * Fallback "my" list used when neither stored nor server data yields any "my" channel.
     */
    private ArrayList<Channel> nativeChannels = new ArrayList<>();
    /**
     * Set by a merge that rewrote the stored bean, so the next syncData uploads it even if its
     * "my" string looks unchanged.
     */
    private boolean needSync;
    /**
     * Two hours in seconds (7200), matching server times that are also in seconds.
     */
    private static final long TIME_WINDOW_SECONDS = 2 * 60 * 60;
    public static ChannelManager getInstance() {
        return instance;
    }

    /**
     * Builds three native channels whose ids depend on the URL type: type 1 gives PR2999, PR3001
     * and PR3002, and types 2 and 3 give PR2688, PR2689 and PR2690. Each points at the channel
     * index page with its own key.
     */
    private ChannelManager() {
        Channel channel;
        for (int i = 0; i < 3; i++) {
            channel = new Channel();
            switch (i) {
                case 0:
                    switch (AppConfig.sUrlType) {
                        case 1:
                            channel.id = "PR2999";
                            channel.name = "精选";
                            channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=PR2999";
                            break;
                        case 2:
                        case 3:
                            channel.id = "PR2688";
                            channel.name = "精选";
                            channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=PR2688";
                            break;
                    }
                    break;
                case 1:
                    switch (AppConfig.sUrlType) {
                        case 1:
                            channel.id = "PR3001";
                            channel.name = "男生";
                            channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=PR3001";
                            break;
                        case 2:
                        case 3:
                            channel.id = "PR2689";
                            channel.name = "男生";
                            channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=PR2689";
                            break;
                    }
                    break;
                case 2:
                    switch (AppConfig.sUrlType) {
                        case 1:
                            channel.id = "PR3002";
                            channel.name = "女生";
                            channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=PR3002";
                            break;
                        case 2:
                        case 3:
                            channel.id = "PR2690";
                            channel.name = "女生";
                            channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=PR2690";
                            break;
                    }
                    break;

                case 3:
                    switch (AppConfig.sUrlType) {
                        case 1:
                        case 2:
                        case 3:
                            channel.id = "HY001";
                            channel.name = "分类";
                            channel.url = URL.URL_ONLINE_CATEGORY + "&isShowTitleBar=false";
                            break;
                    }
                    break;

                case 4:
                    switch (AppConfig.sUrlType) {
                        case 1:
                        case 2:
                        case 3:
                            channel.id = "PR2700";
                            channel.name = "排行";
                            channel.url = URL.URL_ONLINE_RANK + "&isShowTitleBar=false";
                            break;
                    }
                    break;

            }
            channel.isNative = true;
            nativeChannels.add(channel);
        }
    }

    public void fetchChannelData(String prefer) {
        fetchChannelData(prefer, null);
    }

    public void fetchChannelData(String prefer, final Runnable callback) {
        // Any non-empty preference string marks a first fetch, and an empty or null one clears the
        // flag, so later applies and syncs behave normally again.
        mIsFirstFetchData = !TextUtils.isEmpty(prefer);
        if (mIsFirstFetchData) {
            preferenceKey = resolvePreferenceKey(prefer);
            // An unrecognised preference resolves to an empty key, and then nothing is reset or
            // reloaded before the server request.
            if (!TextUtils.isEmpty(preferenceKey)) {
                resetData();
                // 先从磁盘读取一级导航栏数据
                getFinalData();
                if (Device.getNetType() != HttpConstants.NET_TYPE_INVALID) {
                    Message msg = APP.getCurrHandler().obtainMessage();
                    msg.what = 910041;
                    // getFinalData has just rebuilt channelMap, so the index is found in the fresh
                    // "my" list; called before it, the lookup would fall back to 0.
                    msg.arg1 = getChannelIndex(preferenceKey);
                    APP.sendMessage(msg);
                    SPHelper.getInstance().setInt("key_to_store_day_of_month", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                }
            }
        }
        // Sent with the same preference string whether or not the disk step above ran.
        ChannelService.getInstance().getChannelData(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int event, Object data) {
                switch (event) {
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        ChannelListBean serverData = ChannelService.getInstance().parserChannelListJsonBean((String) data);
                        if(serverData!=null){
                            // A parsed reply overrides the locally resolved key. An unparsable one
                            // leaves it, and the merge then falls back to the asset file for that
                            // key.
                            preferenceKey = serverData.preferenceKey;
                        }
                        // Returns the cached bean once loaded, so this may be the very object the
                        // merge edits and returns.
                        dbData = loadDbData();
                        ChannelListBean mergedData = mergeServerData(serverData, dbData);
                        navData = mergedData;
                        applyChannelData(mergedData);
                        syncData(mergedData);
                        // Runs only after a finished string reply; other events never reach the
                        // callback.
                        if (callback != null)
                            callback.run();
                        break;
                    default:
                        break;
                }
            }
        }, prefer);
    }

    /**
     * A comma anywhere maps to ch_feature. Otherwise only the exact strings &categories=1 to
     * &categories=5 map; for example "&categories=2" gives ch_female, and anything else gives an
     * empty string. Callers must pass a non-null string.
     */
    private String resolvePreferenceKey(String prefer) {
        String preferenceKey = "";
        if(prefer.contains(",")){
            preferenceKey = "ch_feature";
        }else {
            switch (prefer) {
                case "&categories=1":
                    preferenceKey = "ch_male";
                    break;
                case "&categories=2":
                    preferenceKey = "ch_female";
                    break;
                case "&categories=3":
                    preferenceKey = "ch_publish";
                    break;
                case "&categories=4":
                    preferenceKey = "ch_cartoon";
                    break;
                case "&categories=5":
                    preferenceKey = "ch_earclub";
                    break;
            }
        }
        return preferenceKey;
    }

    /**
     * Drops the cached database bean and tears down the fragments of all three lists, then nulls
     * the map so the next getFinalData rebuilds it; navData is kept.
     */
    public synchronized void resetData() {
        dbLoaded = false;
        dbData = null;
        if (channelMap != null) {
            // 释放各频道列表持有的 fragment
            ArrayList<Channel> myList = channelMap.get(KEY_CHANNEL_MY);
            detachFragments(myList);
            ArrayList<Channel> moreList = channelMap.get(KEY_CHANNEL_MORE);
            detachFragments(moreList);
            ArrayList<Channel> activityList = channelMap.get(KEY_CHANNEL_ACTIVITY);
            detachFragments(activityList);
        }
        channelMap = null;
    }

    private void detachFragments(ArrayList<Channel> list) {
        // A null list counts as empty, so a map missing one of the keys is handled.
        int size = (list != null) ? list.size() : 0;
        for (int i = 0; i < size; i++) {
            Channel channel = list.get(i);
            FragmentClient client = channel.mFragmentClient;
            if (client != null) {
                // 清理多余的webview监听事件
                if (client.getFragment() != null && client.getFragment() instanceof WebFragment
                        && ((WebFragment) client.getFragment()).getWebView() != null) {
                    ((WebFragment) client.getFragment()).getWebView().clearScrollContainersListener();
                }

                // Lifecycle callbacks are called directly in teardown order. The client reference
                // is dropped only when it had a fragment, so a client without one stays on the
                // channel.
                if (client.getFragment() != null) {
                    client.getFragment().onDetach();
                    client.getFragment().onPause();
                    client.getFragment().onStop();
                    client.getFragment().onDestroyView();
                    client.getFragment().onDestroy();
                    channel.mFragmentClient = null;
                }

            }
        }
    }

    /**
     * Queries the DAO once and caches the result, null included, until resetData clears dbLoaded.
     */
    private ChannelListBean loadDbData() {
        if (!dbLoaded) {
            dbLoaded = true;
            dbData = ChannelDao.getInstance().queryALL();
        }
        return dbData;
    }

    public synchronized Map<String, ArrayList<Channel>> getFinalData() {

        // Rebuilds the map only after resetData or before any data was applied; otherwise the
        // existing lists are returned.
        if (channelMap == null) {

            dbData = loadDbData();
            if (dbData == null) {
                // The asset defaults become dbData even though they never came from the database,
                // so later merges treat them as stored data.
                dbData = loadDefaultChannels(preferenceKey);
            }
            applyChannelData(dbData);
        }
        if (channelMap != null && (channelMap.get(KEY_CHANNEL_MY) == null || channelMap.get(KEY_CHANNEL_MY).isEmpty())) {
            // The native channels stand in for a "my" list that neither the stored nor the
            // server's data fills.
            channelMap.put(KEY_CHANNEL_MY, nativeChannels);
        }
        return channelMap;
    }

    public synchronized String getNavList() {
        // Builds its own data once, but still runs applyChannelData, which replaces the lists in
        // channelMap.
        if (navData == null) {
            navData = loadDbData();
            if (navData == null) {
                navData = loadDefaultChannels(preferenceKey);
            }
            applyChannelData(navData);
        }
        return navData.navList;
    }

    private synchronized void applyChannelData(ChannelListBean tempData) {
        if (tempData != null) {
            ArrayList<Channel> myChannels = ChannelService.parserChannelStrToArrayList(tempData.myChannelStr, 0);
            ArrayList<Channel> moreChannels = ChannelService.parserChannelStrToArrayList(tempData.moreChannelStr, 1);
            ArrayList<Channel> activityChannels = ChannelService.parserChannelStrToArrayList(tempData.activityChannelStr, 2);
            ArrayList<Channel> activityGarbageChannels = new ArrayList<>();
            // Hidden activities come from the cached database bean, not from tempData, so channels
            // hidden in storage stay hidden whichever data is applied.
            if (dbData != null)
                activityGarbageChannels = ChannelService.parserChannelStrToArrayList(dbData.activityGarbage, 2);

            ArrayList<String> navIds = ChannelService.parserChannelIds(tempData.navList);
            // An empty "my" list borrows the first "more" channel; for example my [] and more [C,
            // D] become my [C] and more [D].
            if (myChannels.size() == 0 && moreChannels.size() > 0 && moreChannels.get(0) != null) {
                myChannels.add(0, moreChannels.get(0));
                moreChannels.remove(0);
            }
            //将运营活动插入到mychannel表中，用于热点活动展示
            for (int i = 0; i < activityChannels.size(); i++) {
                Channel it = activityChannels.get(i);
                // Membership checks here go by Channel.equals, so a hidden or already present
                // activity is skipped.
                if (activityGarbageChannels.contains(it)) {
                    continue;
                }
                if (myChannels.contains(it)) {
                    continue;
                }
                if (navIds.contains(it.id)) {
                    // A nav position overrides the channel's own sortIndex.
                    it.sortIndex = navIds.indexOf(it.id);
                }
                // Insertion at sortIndex is allowed up to the list size. With three "my" channels,
                // index 1 lands second and shifts the rest, while 5 or a negative index appends.
                if (myChannels.size() >= it.sortIndex && it.sortIndex >= 0) {
                    myChannels.add(it.sortIndex, it);
                } else {
                    myChannels.add(it);
                }
            }
            // Hidden activities stay reachable by being appended to "more" when not already there.
            for (int i = 0; activityGarbageChannels != null && i < activityGarbageChannels.size(); i++) {
                Channel it = activityGarbageChannels.get(i);
                // 过滤掉垃圾活动在更多频道
                if (moreChannels.contains(it)) {
                    continue;
                }
                moreChannels.add(it);
            }
            if (channelMap == null) {
                // The same map instance is reused on later applies, so callers holding it see the
                // new lists.
                channelMap = new ConcurrentHashMap<>();
            }
            channelMap.put(KEY_CHANNEL_MY, myChannels);
            channelMap.put(KEY_CHANNEL_MORE, moreChannels);
            channelMap.put(KEY_CHANNEL_ACTIVITY, activityChannels);
            // During a first fetch the key resolved from the preference string is kept instead of
            // the data's.
            if (!mIsFirstFetchData) {
                preferenceKey = tempData.preferenceKey;
            }
        } else if (channelMap != null) {
            // Null data empties the map but keeps it non-null, so getFinalData won't rebuild it
            // and only substitutes the native channels.
            channelMap.clear();
        }
    }

    /**
     * 合并 导航列表
     */
    private ChannelListBean mergeServerData(ChannelListBean serverData, ChannelListBean dbData) {
        // Without a parsed reply the asset defaults win outright. Otherwise the stored garbage
        // list is carried onto the server bean. Server data is returned unchanged when its time is
        // more than two hours from now or when nothing is stored.
        if (serverData == null) {
            return loadDefaultChannels(preferenceKey);
        } else if (dbData != null) {
            serverData.activityGarbage = dbData.activityGarbage;
            if (!isWithinTimeWindow(serverData.time)) {
                return serverData;
            }
            if (serverData.timestamp == serverData.time && this.dbData == null) {
                return serverData;
            }
            if (this.dbData == null) {
                return serverData;
            }
            // 服务器返回的数据比本地的早或者 有垃圾数据
            if (serverData.timestamp < dbData.timestamp || (!TextUtils.isEmpty(this.dbData.activityGarbage) && !this.dbData.activityGarbage.equals("[]"))) {

                // 合并垃圾活动在返回的活动中
                // 1. reset activityGarbage and activityChannels in db
                ArrayList<Channel> garbage = ChannelService.parserChannelStrToArrayList(dbData.activityGarbage, 2);
                ArrayList<Channel> activities = ChannelService.parserChannelStrToArrayList(serverData.activityChannelStr, 2);
                // Step 1 keeps only the hidden activities the server still sends. For example,
                // stored garbage [X, Y] with server activities [Y, Z] leaves [Y], and the stored
                // activity list becomes [Y, Z].
                garbage.retainAll(activities);
                dbData.activityChannelStr = ChannelService.channelArrayListToJSON(activities, 2);
                dbData.activityGarbage = ChannelService.channelArrayListToJSON(garbage, 2);

                // 2. 从更多处拿取我的频道数据
                ArrayList<Channel> dbRealChannels = new ArrayList<>();
                ArrayList<Channel> serverRealChannels = new ArrayList<>();
                ArrayList<Channel> dbMyChannels = ChannelService.parserChannelStrToArrayList(dbData.myChannelStr, 0);
                ArrayList<Channel> dbMoreChannels = ChannelService.parserChannelStrToArrayList(dbData.moreChannelStr, 1);
                ArrayList<Channel> serverMyChannels = ChannelService.parserChannelStrToArrayList(serverData.myChannelStr, 0);
                ArrayList<Channel> serverMoreChannels = ChannelService.parserChannelStrToArrayList(serverData.moreChannelStr, 1);
                dbRealChannels.addAll(dbMyChannels);
                dbRealChannels.addAll(dbMoreChannels);

                serverRealChannels.addAll(serverMyChannels);
                serverRealChannels.addAll(serverMoreChannels);

                // The stored "my" and "more" lists keep the user's order but lose channels the
                // server no longer lists.
                dbMyChannels.retainAll(serverRealChannels);
                dbMoreChannels.retainAll(serverRealChannels);

                // Leaves the server channels unknown to storage, then adds the surviving stored
                // "more" channels. With stored my [A, B], more [C] and server my [A], more [B, D],
                // this gives [D]: A and B stay in "my", and C disappears.
                serverRealChannels.removeAll(dbRealChannels);
                serverRealChannels.addAll(dbMoreChannels);

                // Hidden activities already in the new "more" list leave garbage before the rest
                // are appended, so none appears twice.
                garbage.removeAll(serverRealChannels);
                serverRealChannels.addAll(garbage);
                // 3.1 把热点活动插入我的频道中
                ArrayList<String> navIds = ChannelService.parserChannelIds(serverData.navList);
                for (int i = 0; i < activities.size(); i++) {
                    Channel it = activities.get(i);
                    // Only activities named in the server's nav list and not in the remaining
                    // garbage go into "my", at their nav position; an index past the list size
                    // appends.
                    if (!navIds.contains(it.id)||garbage.contains(it)) {
                        continue;
                    }
                    if(navIds.contains(it.id)){
                        it.sortIndex = navIds.indexOf(it.id);
                    }
                    if (dbMyChannels.size() >= it.sortIndex && it.sortIndex >= 0) {
                        dbMyChannels.add(it.sortIndex, it);
                    } else {
                        dbMyChannels.add(it);
                    }
                }

                // 3.2 同步服务器的 自定义/原生 /类型  至最新的 数据中
                for (int i = 0; i < dbMyChannels.size(); i++) {
                    // Native flag and URL follow the server's "my" entry with the same non-empty
                    // id. Channels absent from the server's "my" keep their stored values.
                    Channel it = dbMyChannels.get(i);
                    if(it==null){
                        continue;
                    }
                    for (int j = 0; j < serverMyChannels.size(); j++) {
                        if(!TextUtils.isEmpty(serverMyChannels.get(j).id)&&serverMyChannels.get(j).id.equals(it.id)){
                            it.isNative = serverMyChannels.get(j).isNative;
                            it.url = serverMyChannels.get(j).url;
                        }
                    }
                }

                // 4. save data
                dbData.myChannelStr = ChannelService.channelArrayListToJSON(dbMyChannels, 0);
                // The result is written into the stored bean itself, keeping its timestamp, with
                // nav list and preference key from the server. needSync forces the upload because
                // that bean's "my" string now equals the cached one.
                dbData.moreChannelStr = ChannelService.channelArrayListToJSON(serverRealChannels, 1);
                dbData.navList = serverData.navList;
                dbData.preferenceKey = serverData.preferenceKey;
                needSync = true;
                return dbData;

            }

        }
        return serverData;
    }

    private boolean isWithinTimeWindow(long timeStamp) {
        // Both sides are in seconds, and the window works in either direction. A time 3600 seconds
        // away passes; one 10000 seconds away fails.
        long currentTimeStamp = System.currentTimeMillis() / 1000;
        return Math.abs(timeStamp - currentTimeStamp) < TIME_WINDOW_SECONDS;
    }

    public void syncData(ChannelListBean bean) {

        if (bean == null) {
            ChannelDao.getInstance().delete(bean);
        } else {
            // 非 第一进该页面 同步 用户的数据到服务器
            if ((dbData == null || !bean.myChannelStr.equals(dbData.myChannelStr) || needSync) && !mIsFirstFetchData && bean.timestamp != bean.time) {
                // An upload needs a non-first fetch, a timestamp unequal to time, and a cause: no
                // cached bean, a changed "my" string, or needSync. The bean is stamped with the
                // current time in seconds, which the insert below also stores.
                bean.timestamp = System.currentTimeMillis() / 1000;
                // Cleared before the request, so one merge causes one upload.
                needSync = false;
                ChannelService.getInstance().postChannelList(bean, new HttpEventListener() {

                    @Override
                    public void onHttpEvent(BaseHttpRequest httpService, int event, Object data) {
                        // 上传结果无需处理
                    }
                });
            }
            // Saved locally whether or not an upload was sent.
            ChannelDao.getInstance().insert(bean);
        }
    }

    private ChannelListBean loadDefaultChannels(String preferenceKey) {
        // An empty or unknown key falls back to the general channel file.
        String filePath = "channel.txt";
        if (!TextUtils.isEmpty(preferenceKey)) {
            switch (preferenceKey) {
                case "ch_male":
                    filePath = "channel_male.txt";
                    break;
                case "ch_female":
                    filePath = "channel_female.txt";
                    break;
                case "ch_publish":
                    filePath = "channel_publish.txt";
                    break;
                case "ch_cartoon":
                    filePath = "channel_cartoon.txt";
                    break;
                case "ch_earclub":
                    filePath = "channel_voice.txt";
                    break;
            }
        }
        StringBuilder response = new StringBuilder();
        AssetManager am = APP.getAppContext().getAssets();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(am.open(filePath)));
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are joined without separators, which the JSON parser tolerates as long as
                // no line break falls inside a string.
                response.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A failed read discards partial text, so the parser gets an empty string instead of
            // truncated JSON.
            response.delete(0, response.length());
        }
        return ChannelService.getInstance().parserChannelListJsonBean(response.toString().trim());
    }

    public int getPreferenceIndex() {
        // For a first fetch this is a resolved key such as ch_male, matched against channel ids.
        return getChannelIndex(preferenceKey);
    }

    /**
     * Returns the position of the channel with this id in the "my" list. It also returns 0 for an
     * empty key, a missing map or list, or no match, so callers can't tell those from a match at
     * the front.
     */
    public synchronized int getChannelIndex(String key) {
        checkReadClubKey(key);
        if (!TextUtils.isEmpty(key) && channelMap != null) {
            ArrayList<Channel> channels = channelMap.get(KEY_CHANNEL_MY);
            if (channels == null)
                return 0;
            for (int i = 0, size = channels.size(); i < size; i++) {
                if (key.equals(channels.get(i).id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void checkReadClubKey(String key) {
        if ("ch_readClub".equals(key)) {

        }
    }

}
