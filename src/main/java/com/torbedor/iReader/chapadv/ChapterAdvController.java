/*
 * Chooses and tracks per-chapter advertisements for one book. check2LoadNextChapAdv asks
 * requestChapAdvertise for ad schedules near the reader's chapter. The shared httpListener stores
 * each returned ad through ChapterAdvHelper, stages its chapters in advData, and merges them in
 * onChaptersLoaded once the cache has loaded. loadJNIChapterAdvertise picks a stored ad that
 * passes isChapterValid, and updateShowTimes records each display so the show limits can apply.
 * Handler message 411 is sent when merged data covers the current chapter.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import app.gift.GiftResponse.AuthorRankTag;
import app.gift.GiftResponse.GiftAuthor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterAdvController {
    private static final int NONE_TYPE = 0;
    private ChapterAdvData advData;
    /**
     * Chapters covered by a successful response's min_chapter..max_chapter range. The set is never
     * cleared, so findFirstUnloadedChapter skips these chapters from then on.
     */
    private Set<Integer> loadedChapters = new HashSet<>();
    /**
     * Chapter index to the first ad id counted on it, so showing that ad again on the same chapter
     * is not counted twice.
     */
    private SparseArray<String> pageShowAdvIds = new SparseArray<>();
    /**
     * Ad id to the number of chapters it was counted on while this controller exists. Having a key
     * at all means the ad has already been shown.
     */
    private Map<String, Integer> showTimesMap = new HashMap<>();

    private AuthorRankTag authorRankTag;
    private GiftAuthor chapGiftAuthor;
    private core reader;
    private HttpChannel httpChannel;
    private String bookId = "";
    /**
     * Last chapter given to check2LoadNextChapAdv. It starts at -1, so the first call is never
     * skipped as a repeat.
     */
    private int currentChapter = -1;

    public ChapterAdvController(String bookId) {
        this.bookId = bookId;
        advData = new ChapterAdvData();
    }

    public void loadCache() {
        advData.loadCache(bookId);
    }

    public void setCore(core iCore) {
        this.reader = iCore;
    }

    /**
     * clearChapAdvDir runs when the ad directory has no entries, or when file.list() returns null,
     * as it does for a missing directory.
     */
    public void checkToClearDir() {
        if (!TextUtils.isEmpty(bookId)) {
            File file = new File(ChapterAdvHelper.getAdvDir(bookId));
            String[] fileStrings = file.list();
            if (fileStrings == null || fileStrings.length == 0) {
                ChapterAdvHelper.clearChapAdvDir(bookId);
            }
        }
    }

    public void setAuthorRankTag(AuthorRankTag authorRankTag, GiftAuthor chapGiftAuthor) {
        this.authorRankTag = authorRankTag;
        this.chapGiftAuthor = chapGiftAuthor;
    }

    /**
     * Example: chapterIndex 5 scans chapters 4 to 6, while chapterIndex 1 scans 1 to 2 because the
     * start is floored at 1. Calling again with the same chapter returns without a request.
     */
    public void check2LoadNextChapAdv(int chapterIndex) {
        if (TextUtils.isEmpty(bookId))
            return;
        if (currentChapter == chapterIndex) {
            return;
        }
        currentChapter = chapterIndex;
        int startChapter = Math.max(chapterIndex - 1, 1);
        int endChapter = chapterIndex + 1;
        int requestChapterIndex = findFirstUnloadedChapter(startChapter, endChapter);
        if (requestChapterIndex != -1) {
            requestChapAdvertise(requestChapterIndex);
        }
    }

    /**
     * Returns one more than the first unloaded chapter in the inclusive range, or -1 if every
     * chapter is loaded. Example: for range 4..6 with only 6 unloaded, it returns 7.
     */
    private int findFirstUnloadedChapter(int startChapter, int endChapter) {
        for (int chapter = startChapter; chapter <= endChapter; chapter++) {
            if (!loadedChapters.contains(chapter)) {
                return chapter + 1;
            }
        }
        return -1;
    }

    /**
     * Cancels any earlier channel before creating a new one that shares httpListener. An index
     * below 1 is raised to 1.
     */
    public void requestChapAdvertise(int requestChapterIndex) {
        if (TextUtils.isEmpty(bookId))
            return;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        requestChapterIndex = Math.max(requestChapterIndex, 1);
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(httpListener);
        String url = ChapterAdvHelper.getRequestUrl(URL.URL_CHAP_ADVERTISE, bookId, String.valueOf(requestChapterIndex));
        httpChannel.getUrlString(url);
    }

    /**
     * Runs after a failed request. It posts 411 only when the cache has loaded and the merged map
     * already lists the current chapter.
     */
    private void refreshAdvertiseState() {
        int currentChapter = getCurrentChapterIndex();
        if (advData.isCacheLoadFinished() && advData.hasAdvertiseOnChapter(currentChapter)) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    /**
     * This check uses the currentChapter field, not the reader's chapter. Example: range 3..8
     * posts for currentChapter 5 but not for 9.
     */
    private void onChaptersLoaded(int minChapter, int maxChapter) {
        advData.update(minChapter, maxChapter);
        advData.setFirstRequestFinished(true);
        if (currentChapter >= minChapter && currentChapter <= maxChapter) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    /**
     * chapter_type 0 covers every chapter in the response range. Type 1 takes the comma list as
     * given, without clipping it to the range. Type 2 accepts single chapters and a-b spans, and
     * clips each span to the range. Any other type registers nothing.
     */
    private void registerAdvertiseChapters(int minChapter, int maxChapter, JSONObject json) {
        String advId = json.optString("ad_id", "");
        int version = json.optInt("schedule_version", -1);
        int chapterType = json.optInt("chapter_type", -1);
        String chapters = json.optString("chapters", "");
        switch (chapterType) {
            case 0:
                for (int chapter = minChapter; chapter <= maxChapter; chapter++) {
                    ChapterAdvHelper.addChapInMap(advData, String.valueOf(chapter), advId, version);
                }
                break;
            case 1:
                if (!TextUtils.isEmpty(chapters)) {
                    String[] chapterArray = chapters.split(",");
                    for (String chapter : chapterArray) {
                        ChapterAdvHelper.addChapInMap(advData, chapter, advId, version);
                    }
                }
                break;
            case 2:
                if (TextUtils.isEmpty(chapters)) {
                    return;
                }
                String[] chapterSectionArray = chapters.split(",");
                for (String chapterSection : chapterSectionArray) {
                    if (chapterSection.contains("-")) {
                        String[] chapterBeginEnd = chapterSection.split("-");
                        // Example: span 2-9 with range 5..12 registers 5 to 9. A span such as 3-
                        // or x-4 throws, and only that section is skipped.
                        try {
                            int chapterSectionStart = Integer.parseInt(chapterBeginEnd[0]);
                            int chapterSectionEnd = Integer.parseInt(chapterBeginEnd[1]);
                            int min = Math.max(minChapter, chapterSectionStart);
                            int max = Math.min(maxChapter, chapterSectionEnd);
                            for (int chapter = min; chapter <= max; chapter++) {
                                ChapterAdvHelper.addChapInMap(advData, String.valueOf(chapter), advId, version);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    } else {
                        // Single entries are passed on as raw strings, without parsing or range
                        // checks.
                        String chapter = chapterSection;
                        ChapterAdvHelper.addChapInMap(advData, chapter, advId, version);
                    }
                }
                break;
        }
    }

    /**
     * An error still marks the first request finished, so a cached ad can be announced. A success
     * is used only when code is "0", a body exists and min_chapter is not above max_chapter.
     */
    private HttpEventListener httpListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(BaseHttpRequest httpClient, int eventCode, Object message) {
            switch (eventCode) {
                case HttpConstants.EVENT_ON_ERROR: {
                    advData.setFirstRequestFinished(true);
                    refreshAdvertiseState();
                }
                break;
                case HttpConstants.EVENT_ON_FINISH_STRING: {
                    if (message == null)
                        return;
                    try {
                        String jsonString = (String) message;
                        JSONObject json = new JSONObject(jsonString);
                        String code = json.getString("code");
                        if (!"0".equals(code)) {
                            return;
                        }
                        JSONObject body = json.optJSONObject("body");
                        if (body == null)
                            return;
                        final int minChapter = body.optInt("min_chapter");
                        final int maxChapter = body.optInt("max_chapter");
                        if (minChapter > maxChapter) {
                            return;
                        }
                        // The range is marked loaded before ad_list is checked, so a response with
                        // no ads still counts as loaded.
                        for (int chapter = minChapter; chapter <= maxChapter; chapter++) {
                            loadedChapters.add(chapter);
                        }
                        JSONArray jsonArray = body.optJSONArray("ad_list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // When an entry throws, the steps after the failing call are
                                // skipped for that entry only.
                                try {
                                    JSONObject advJson = jsonArray.getJSONObject(i);
                                    ChapterAdvHelper.updateAdvertise(bookId, advData, advJson);
                                    ChapterAdvHelper.downloadMaterial(bookId, advJson);
                                    registerAdvertiseChapters(minChapter, maxChapter, advJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            ChapterAdvHelper.copyAdImg();

                            // If the cache is still loading, the merge and notify are retried
                            // after 2000 ms.
                            if (!advData.isCacheLoadFinished()) {
                                APP.getCurrHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onChaptersLoaded(minChapter, maxChapter);
                                    }
                                }, 2000);  // wait for cache load
                            } else {
                                onChaptersLoaded(minChapter, maxChapter);
                            }
                        }
                    } catch (JSONException e) {
                        LOG.E("chapAdv", e.toString());
                    }
                }
                break;
            }
        }
    };

    /**
     * Returns null when the chapter has no ads, when none passes isChapterValid, or when anything
     * throws; the error is logged.
     */
    public ChapterAdvertise loadJNIChapterAdvertise(int chapterIndex) {
        ChapterAdvertise advertise = null;
        try {
            List<ChapterAdvertise> advertiseList = advData.queryChapAdvertises(this.bookId, chapterIndex);
            if (advertiseList != null && advertiseList.size() != 0) {
                advertise = selectBestAdvertise(advertiseList, chapterIndex);
            }
        } catch (Throwable e) {
            LOG.E("chapAdvertise", e.toString());
        }
        return advertise;
    }

    public JNIChapterPatchItem loadJNIChapterPatchItem(ChapterAdvertise chapAdvertise) {
        JNIChapterPatchItem item = null;
        try {
            item = ChapterAdvHelper.generateJNIChapterPatchItem(this.bookId, chapAdvertise, authorRankTag, chapGiftAuthor);
        } catch (Throwable e) {
            LOG.E("chapAdv", e.toString());
        }
        return item;
    }

    /**
     * The lowest mPriority wins, a tie goes to the larger mTimestamp, and on a full tie the
     * earlier entry stays. Example: priorities 2,1,1 with timestamps 5,3,7 select the third.
     * isChapterValid runs for every entry, so its deletions and downloads also happen for ads that
     * lose.
     */
    private ChapterAdvertise selectBestAdvertise(List<ChapterAdvertise> advertises, int chaptrIndex) {
        ChapterAdvertise selectAdv = null;
        for (int i = 0; i < advertises.size(); i++) {
            ChapterAdvertise advertise = advertises.get(i);

            if (!isChapterValid(advertise, chaptrIndex)) {
                continue;
            }
            if (selectAdv == null) {
                selectAdv = advertise;
            } else if (advertise.mPriority < selectAdv.mPriority) {
                selectAdv = advertise;
            } else if (advertise.mPriority == selectAdv.mPriority && advertise.mTimestamp > selectAdv.mTimestamp) {
                selectAdv = advertise;
            }
        }
        return selectAdv;
    }

    /**
     * The first display of an ad sets its count to 1 and adds one to its persisted session count.
     * Later displays count only on a chapter that has no recorded ad yet. Example: ad A shown on
     * chapters 3, 3, 4 reaches a count of 2.
     */
    public void updateShowTimes(String advId) {
        int currentPage = getCurrentChapterIndex();
        if (showTimesMap.containsKey(advId)) {
            if (pageShowAdvIds.indexOfKey(currentPage) < 0) {
                pageShowAdvIds.put(currentPage, advId);
                int showCount = showTimesMap.get(advId);
                showTimesMap.put(String.valueOf(advId), ++showCount);
            }
        } else {
            showTimesMap.put(String.valueOf(advId), 1);
            pageShowAdvIds.put(currentPage, advId);
            advData.updateSessionCountAddOne(advId);
        }
    }

    /**
     * Expired ads are deleted along with their material. A missing material file starts a download
     * and rejects the ad for this call. An empty material URL is never valid.
     */
    public boolean isChapterValid(ChapterAdvertise advertise, int chapterIndex) {
        boolean isValid = false;
        if (ChapterAdvHelper.isOutOfDate(advertise)) {
            ChapterAdvHelper.deleteAdvertise(bookId, advertise);
            ChapterAdvHelper.deleteMaterial(bookId, advertise);
        } else if (ChapterAdvHelper.isPremature(advertise)) {
        } else if (isShowLimitReached(advertise, chapterIndex)) {
        } else {
            String materialUrl = ChapterAdvHelper.getMaterialUrl(advertise);
            if (!TextUtils.isEmpty(materialUrl)) {
                String filePathName = ChapterAdvHelper.getMaterialPath(bookId, materialUrl);
                if (FILE.isExist(filePathName)) {
                    isValid = true;
                } else {
                    ChapterAdvHelper.downloadSourceFile(materialUrl, filePathName);
                }
            }
        }
        return isValid;
    }


    /**
     * An ad already counted is limited by mShowTimes across chapters. An ad not yet counted is
     * limited by its persisted session count against mSessionNum. A limit of zero means no limit.
     * Example: with mShowTimes 3 and the ad counted on chapters 2, 3, 4, chapter 5 is blocked but
     * chapter 3 is still allowed.
     */
    private boolean isShowLimitReached(ChapterAdvertise advertise, int chapter) {
        String advId = String.valueOf(advertise.mAdvId);
        if (showTimesMap.containsKey(advId)) {
            if (advertise.mShowTimes == 0) {
                return false;
            }

            if (pageShowAdvIds.indexOfKey(chapter) >= 0) {
                String showedAdvId = pageShowAdvIds.get(chapter);
                if (advId.equals(showedAdvId)) {
                    return false;
                }
            }

            int count = showTimesMap.get(advId);
            if (count >= advertise.mShowTimes) {
                return true;
            }
        } else {
            if (advertise.mSessionNum == 0) {
                return false;
            }

            int sessionCount = advData.getSessionCount(String.valueOf(advertise.mAdvId));
            if (sessionCount >= advertise.mSessionNum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one to the reader's chapter index. For EBK3 books it instead maps that chapter through
     * getChapterCatalogIndex and adds one back. Without a reader it uses the last checked chapter.
     */
    private int getCurrentChapterIndex() {
        int chapter = reader == null ? currentChapter : reader.getChapIndexCur() + 1;
        boolean isFromEBK3Book = reader == null ? false : (reader.getBookInfo() == null ? false : reader.getBookInfo().mIsFromEBK3Book);
        if (isFromEBK3Book) {
            chapter = reader.getChapterCatalogIndex(chapter - 1) + 1;
        }
        return chapter;
    }

    public void saveChapAdvMap() {
        advData.save(bookId);
    }
}
