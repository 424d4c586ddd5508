/*
 * Process-wide record of whether each download URL supports HTTP Range, kept as a Java-serialized
 * map in the file PATH.getDownloadAtt(). The file is read once when the singleton is created, and
 * changes reach disk only when write is called. The map keeps insertion order so the oldest entry
 * can be evicted first.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.PATH;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * - desc : 保存书籍下载过程中，是否支持Range
 */
public class RangeSupportCache {
    private static RangeSupportCache sharedInstance;
    private LinkedHashMap<String, Boolean> rangeMap;

    private RangeSupportCache() {
        this.rangeMap = new LinkedHashMap<>();
        rangeMap.putAll(read());
    }

    /**
     * Double-checked locking creates the single instance on first call.
     */
    public static RangeSupportCache instance() {
        if (sharedInstance == null) {
            synchronized (RangeSupportCache.class) {
                if (sharedInstance == null)
                    sharedInstance = new RangeSupportCache();
            }
        }
        return sharedInstance;
    }

    /**
     * Returns an empty map when the file is missing or cannot be deserialized, so the constructor
     * always receives a map.
     */
    public LinkedHashMap<String, Boolean> read() {
        ObjectInputStream ois = null;
        LinkedHashMap<String, Boolean> map = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(PATH.getDownloadAtt()));
            map = (LinkedHashMap<String, Boolean>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e1) {

                }
            }
        }
        if (map == null){
            map = new LinkedHashMap<>();
        }
        return map;
    }

    /**
     * Overwrites the file with the whole map; errors are printed and dropped.
     */
    public void write() {

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(PATH.getDownloadAtt()));
            oos.writeObject(rangeMap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    public void setSupportRange(final String url, boolean isSuppport) {
        // Eviction runs only when more than ten entries exist, so the map holds up to eleven after
        // the put; a put for an existing key keeps that key's original position.
        if (rangeMap.size() > 10) {
            // 移除最早记录的一条
            rangeMap.remove(rangeMap.keySet().iterator().next());
        }
        rangeMap.put(url, isSuppport);
    }

    public boolean supportRange(String url) {
        // Unknown URLs are assumed to support Range.
        return rangeMap.containsKey(url) ? rangeMap.get(url) : true;
    }

}
