/*
 * Holds a book's chapter-to-ad-id map and its per-ad session counts, both persisted as key:value|
 * text. loadCache reads both files on a background thread and then sets the cacheLoaded flag.
 * Response entries are staged in responseMap, which getResponseMap returns directly, and update
 * merges them one chapter range at a time. save writes both maps back, and queryChapAdvertises
 * turns a chapter's comma-separated ad ids into ads parsed from per-ad files.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ChapterAdvData {
    /**
     * Chapter number string to a comma-separated list of ad ids.
     */
    private AdvHashMap<String, String> chapterAdvMap = new AdvHashMap<>();
    /**
     * Staging for the current response; update clears it.
     */
    private HashMap<String, String> responseMap = new HashMap<>();
    /**
     * Ad id to a decimal count string.
     */
    private AdvHashMap<String, String> sessionCountMap = new AdvHashMap<>();

    private boolean cacheLoaded = false;
    private boolean firstRequestFinished = false;

    /**
     * When the directory is missing, it is created and nothing is read. Message 411 is posted here
     * only if the first request finished before the read completed.
     */
    public void loadCache(final String bookId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(ChapterAdvHelper.getAdvDir(bookId));
                if (!dir.exists()) {
                    dir.mkdirs();
                } else {
                    String path = ChapterAdvHelper.getChapterAdvMapPath(bookId);
                    String content = FILE.read(path);
                    if (!TextUtils.isEmpty(content)) {
                        chapterAdvMap.parseContent(content);
                    }
                    String sessionCountPath = ChapterAdvHelper.getSessionCountPath(bookId);
                    String sessionCountContent = FILE.read(sessionCountPath);
                    if (!TextUtils.isEmpty(sessionCountContent)) {
                        sessionCountMap.parseContent(sessionCountContent);
                    }
                    if (firstRequestFinished) {
                        APP.getCurrHandler().sendEmptyMessage(411);
                    }
                }
                // Set even when the directory was just created, so an absent cache never blocks
                // merging.
                cacheLoaded = true;
            }
        });
        thread.start();
    }

    public boolean hasAdvertiseOnChapter(int currentChapter) {
        return chapterAdvMap.containsKey(String.valueOf(currentChapter));
    }

    public boolean isCacheLoadFinished() {
        return cacheLoaded;
    }

    public void setFirstRequestFinished(boolean isRequestFinished) {
        this.firstRequestFinished = isRequestFinished;
    }

    /**
     * Returns null when the chapter has no entry. It may return an empty list when every ad file
     * is missing or fails to parse. Empty ids from stray commas are skipped.
     */
    public List<ChapterAdvertise> queryChapAdvertises(String mBookId, int chapterIndex) {
        List<ChapterAdvertise> advertiseList = null;
        if (chapterAdvMap.containsKey(String.valueOf(chapterIndex))) {
            advertiseList = new ArrayList<ChapterAdvertise>();

            String adIdsContent = chapterAdvMap.get(String.valueOf(chapterIndex));
            String[] advIdArray = adIdsContent.split(",");
            for (String advId : advIdArray) {
                if (TextUtils.isEmpty(advId))
                    continue;
                String path = ChapterAdvHelper.getAdvrtisePath(mBookId, advId);
                String content = FILE.read(path);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject json = new JSONObject(content);
                        ChapterAdvertise advertise = ChapterAdvHelper.parseAdvJson(mBookId, json);
                        ChapterAdvHelper.check2LoadMaterial(mBookId, advertise);
                        advertiseList.add(advertise);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
        return advertiseList;
    }

    /**
     * Staged values replace the chapter's entry, and chapters in the range without a staged value
     * lose any old entry. Example: range 3..5 with staged {4:"a"} sets 4 to "a" and removes 3 and
     * 5. Staged entries outside the range are dropped by the clear.
     */
    public void update(int minChapter, int maxChapter) {
        for (int chapter = minChapter; chapter <= maxChapter; chapter++) {
            String strChapter = String.valueOf(chapter);
            if (responseMap.containsKey(strChapter)) {
                String value = responseMap.get(strChapter);
                chapterAdvMap.put(strChapter, value);
            } else if (chapterAdvMap.containsKey(strChapter)) {
                chapterAdvMap.remove(strChapter);
            }
        }
        responseMap.clear();
    }

    public int size() {
        return chapterAdvMap.size();
    }

    public Map<String, String> getResponseMap() {
        return responseMap;
    }

    public void save(String bookId) {
        String path = ChapterAdvHelper.getChapterAdvMapPath(bookId);
        saveMap(chapterAdvMap, path);
        String sessionCountPath = ChapterAdvHelper.getSessionCountPath(bookId);
        saveMap(sessionCountMap, sessionCountPath);
    }

    /**
     * An empty map deletes its file, so loadCache cannot reload stale entries.
     */
    private void saveMap(AdvHashMap map, String path) {
        if (map.size() == 0) {
            FILE.delete(path);
        } else {
            String content = map.getContent();
            if (!TextUtils.isEmpty(content)) {
                FILE.writeFile(content.getBytes(), path);
            }
        }
    }

    /**
     * A missing or unparsable stored value restarts the count at 1.
     */
    public void updateSessionCountAddOne(String advId) {
        int count = 1;
        if (sessionCountMap.containsKey(advId)) {
            try {
                String value = sessionCountMap.get(advId);
                count = Integer.parseInt(value) + 1;
            } catch (Exception e) {
                // do nothing
            }
        }
        sessionCountMap.put(advId, String.valueOf(count));
    }

    /**
     * A missing or unparsable value counts as 0.
     */
    public int getSessionCount(String advId) {
        int count = 0;
        try {
            count = Integer.parseInt(sessionCountMap.containsKey(advId) ? sessionCountMap.get(advId) : "0");
        } catch (Exception e) {
            // do nothing
        }
        return count;
    }

    public void removeSessionCount(String advId) {
        if (sessionCountMap.containsKey(advId)) {
            sessionCountMap.remove(advId);
        }
    }

    /**
     * Writes key:value| entries in the map's iteration order. parseContent keeps only pieces with
     * exactly one colon, so a key or value containing ':' or '|' does not survive a save and
     * reload intact.
     */
    public class AdvHashMap<T, S> extends ConcurrentHashMap<String, S> {
        public AdvHashMap() {
        }

        public String getContent() {
            String content;
            if (this.size() == 0) {
                content = "";
            } else {
                Iterator<String> iterator = this.keySet().iterator();
                StringBuilder sb = new StringBuilder();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    S value = this.get(key);
                    sb.append(key).append(":").append(value).append("|");
                }
                content = sb.toString();
            }
            return content;
        }

        public void parseContent(String content) {
            if (!TextUtils.isEmpty(content)) {
                String[] strings = content.split("\\|");
                if (strings.length == 0)
                    return;
                for (String str : strings) {
                    if (TextUtils.isEmpty(str))
                        continue;
                    String[] keyvalues = str.split(":");
                    if (keyvalues.length != 2)
                        continue;
                    String key = keyvalues[0];
                    String value = keyvalues[1];
                    this.put(key, (S) value);
                }
            }
        }
    }
}
