/*
 * A process-wide cache that maps each cartoon id to its chapter ids and head URLs. Each cartoon is
 * saved as its own text file, named with the cartoon id and the account name, under
 * PATH.getPaintHeadURLDir(). init loads that file and skips chapters whose paint path already
 * exists. addChapter and clear(cartoonid, chapterid) change only memory, while save and
 * clear(cartoonid) write the file back. Each line holds "chapterid###url", in the insertion order
 * of the LinkedHashMap, and an absent or empty map deletes the file.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringChecks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 绘本章节头文件地址缓存
 */
public class CartoonHeadCache {

    private ConcurrentHashMap<String, LinkedHashMap<Integer, String>> mChapterUrls;

    private static final String SEPARATOR = "###";

    private static CartoonHeadCache sInstance = null;

    private CartoonHeadCache()
    {
        mChapterUrls = new ConcurrentHashMap<String, LinkedHashMap<Integer, String>>();
    }

    /**
     * Creates the instance lazily, checking again under the class lock.
     */
    public static CartoonHeadCache getInstance()
    {
        if (sInstance == null)
        {
            synchronized (CartoonHeadCache.class)
            {
                if (sInstance == null)
                    sInstance = new CartoonHeadCache();
            }
        }
        return sInstance;
    }

    public void init(String cartoonid)
    {
        readFile(cartoonid);
    }

    public void clear(String cartoonid)
    {
        // With the entry removed, wirteFile finds no map and deletes the file.
        mChapterUrls.remove(cartoonid);
        wirteFile(cartoonid);
    }

    public void clear(String cartoonid, int chapterid)
    {
        LinkedHashMap<Integer, String> mURLs = null;
        if (mChapterUrls.containsKey(cartoonid))
        {
            mURLs = mChapterUrls.get(cartoonid);
        }
        if (mURLs != null)
        {
            mURLs.remove(chapterid);
        }
    }

    public void addChapter(String cartoonid, int chapterid, String headURL)
    {
        // Null or empty URLs are never stored.
        if (StringChecks.isEmptyNull(headURL))
            return;
        LinkedHashMap<Integer, String> mURLs = null;
        if (!mChapterUrls.containsKey(cartoonid))
        {
            mURLs = new LinkedHashMap<Integer, String>();
            mChapterUrls.put(cartoonid, mURLs);
        }
        else
        {
            mURLs = mChapterUrls.get(cartoonid);
        }
        // A chapter already present keeps its first URL, so entries in memory win over later adds,
        // including those read from file.
        if (!mURLs.containsKey(chapterid))
            mURLs.put(chapterid, headURL);
    }

    public void save(String cartoonid)
    {
        wirteFile(cartoonid);
    }

    /**
     * Returns null when the cartoon is known but the chapter is not, and "" when the cartoon is
     * unknown.
     */
    public String hasChapter(String cartoonid, int chapterid)
    {
        if (mChapterUrls.containsKey(cartoonid))
        {
            LinkedHashMap<Integer, String> mURLs = mChapterUrls.get(cartoonid);
            return mURLs.get(chapterid);
        }
        return "";
    }

    public LinkedHashMap<Integer, String> getChapters(String cartoonid)
    {
        // Returns the live map, or null for an unknown cartoon.
        return mChapterUrls.get(cartoonid);
    }

    public void wirteFile(String cartoonid)
    {
        String fileDir = PATH.getPaintHeadURLDir();
        // For cartoon 123 and user "u", the path is the directory plus "icu_123_u".
        String url_path = fileDir + "icu_" + cartoonid + "_" + Account.getInstance().getUserName();
        if (!FILE.isDirExist(fileDir))
        {
            FILE.createDir(fileDir);
        }
        LinkedHashMap<Integer, String> mURLs = mChapterUrls.get(cartoonid);
        if (mURLs != null && mURLs.size() > 0)
        {
            BufferedWriter bw = null;
            File file = new File(url_path);
            try
            {
                // FileWriter creates or truncates the file, so the createNewFile that follows
                // finds it already present.
                bw = new BufferedWriter(new FileWriter(file));
                file.createNewFile();
                Iterator<Map.Entry<Integer, String>> ite = mURLs.entrySet().iterator();
                while (ite.hasNext())
                {
                    Map.Entry<Integer, String> entry = ite.next();
                    //保存文件格式是:chapterid###url 
                    bw.write(entry.getKey() + SEPARATOR + entry.getValue());
                    bw.newLine();
                }
            }
            catch (IOException e)
            {
                // Write errors end the save without reporting, and finally still closes the
                // writer.
                return;
            }
            finally
            {
                FILE.close(bw);
            }
        }
        else
        {
            FILE.delete(url_path);
        }
    }

    public void readFile(String cartoonid)
    {
        String fileDir = PATH.getPaintHeadURLDir();
        String url_path = fileDir + "icu_" + cartoonid + "_" + Account.getInstance().getUserName();
        // A missing file raises FileNotFoundException, an IOException caught below, and leaves the
        // cache unchanged. The reader is closed automatically.
        try (BufferedReader reader = new BufferedReader(new FileReader(url_path)))
        {
            String record = null;//行记录 
            while ((record = reader.readLine()) != null)
            {
                if (StringChecks.isEmptyNull(record))
                    continue;
                String[] strs = record.split(SEPARATOR);
                //保存格式:chapterid###url 
                if (strs.length == 2)
                {
                    // A non-numeric id throws NumberFormatException, which the IOException handler
                    // does not catch.
                    int chapterid = Integer.parseInt(strs[0]);
                    String headURL = strs[1];
                    String paintPath = PATH.getPaintPath(cartoonid, String.valueOf(chapterid));
                    //绘本已经下载，则不需要记录了 
                    if (FILE.isExist(paintPath))
                        continue;
                    // Uses addChapter, so a chapter already in memory is not overwritten by the
                    // file.
                    addChapter(cartoonid, chapterid, headURL);
                }
            }
        }
        catch (IOException e)
        {
            // 文件不存在或读取失败时忽略
        }
    }
}
