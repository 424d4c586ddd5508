/*
 * Records behavior events on the device as JSON lines. The public entry points turn strings, maps
 * or EventMapData into a data object. record stamps each event with time, type and id, then queues
 * it together with its target folder. flush empties the queue under the sPending lock, then
 * appends each line to events.log in that line's folder while holding the class lock. updateConfig
 * copies server settings into EventUploadConstants and deletes expired files from sLogPath.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.content.Context;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventUploadConstants;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 行为事件。Events are only recorded on the device: each one is a JSON line, e.g.
 * {"ts":1700000000000,"type":"click","id":"","data":{"page_type":"bookshelf"}}, kept in memory
 * and appended to {@value #EVENT_FILE} in the log folder once {@link #CACHE_SIZE} events wait, at
 * once for an event that is not delayed, and on {@link #exit(int)}.
 */
public class BEvent {

    public static final String EVENT_FILE = "events.log";
    /**
     * This is the queue length that triggers a write unless an EventConfig gives a positive cache
     * size.
     */
    private static final int CACHE_SIZE = 10;

    private static final String TYPE_EVENT = "event";
    private static final String TYPE_CLICK = "click";
    private static final String TYPE_SHOW = "show";

    /** 行为日志目录 */
    public static String sLogPath = PATH.getLogDir() + "behavior";

    /**
     * The two lists run in parallel: entry i of sPendingPaths is the folder for line i of
     * sPending. Both lists change only together, under sPending's lock.
     */
    private static final List<String> sPending = new ArrayList<String>();
    private static final List<String> sPendingPaths = new ArrayList<String>();

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    // ---------------------------------------------------------------- plain events

    public static void event(String eventId) {
        record(TYPE_EVENT, eventId, null, true, null);
    }

    public static void event(String eventId, String value) {
        // The text is wrapped as {"val": value}.
        record(TYPE_EVENT, eventId, singleValue(value), true, null);
    }

    /** Event of a plug-in whose data comes as one text; config gives the plug-in's log folder. */
    public static void event(String eventId, String value, EventConfig config) {
        record(TYPE_EVENT, eventId, singleValue(value), true, config);
    }

    public static void event(String eventId, int value) {
        // The number is stored as its decimal text, so 5 becomes {"val":"5"}.
        record(TYPE_EVENT, eventId, singleValue(String.valueOf(value)), true, null);
    }

    public static void event(String eventId, Map<String, String> data) {
        record(TYPE_EVENT, eventId, toJson(data), true, null);
    }

    public static void event(String eventId, Map<String, String> data, boolean isDelay) {
        // With isDelay false the event is written at once instead of waiting for the queue to
        // fill.
        record(TYPE_EVENT, eventId, toJson(data), isDelay, null);
    }

    /** Event of a plug-in: eventClass names it, config gives the plug-in's own log folder. */
    public static void event(String eventId, boolean isKept, String eventClass, Map<String, String> data,
                             boolean isDelay, EventConfig config) {
        JSONObject json = toJson(data);
        try {
            // A null map still gets an object, so the event class is always kept.
            if (json == null) {
                json = new JSONObject();
            }
            json.put("eclass", eventClass);
        } catch (Exception e) {
            // keep the event without its class
        }
        // isKept turns the record into a click type instead of a plain event.
        record(isKept ? TYPE_CLICK : TYPE_EVENT, eventId, json, isDelay, config);
    }

    public static void eventObject(String eventId, Map<String, Object> data) {
        record(TYPE_EVENT, eventId, toJsonObject(data), true, null);
    }

    /** The topic says whether it is a click or a show event. */
    public static void eventObjectNew(String topic, Map<String, Object> data) {
        // The topic becomes the type field and the id is left empty.
        record(topic, "", toJsonObject(data), true, null);
    }

    /** 用户中心事件 */
    public static void eventUc(Map<String, String> data) {
        record(TYPE_EVENT, "uc", toJson(data), true, null);
    }

    // ---------------------------------------------------------------- click and show

    public static void clickEvent(Map<String, String> data, boolean isDelay, EventConfig config) {
        record(TYPE_CLICK, "", toJson(data), isDelay, config);
    }

    public static void showEvent(Map<String, String> data, boolean isDelay, EventConfig config) {
        record(TYPE_SHOW, "", toJson(data), isDelay, config);
    }

    public static void clickEvent(EventMapData data) {
        record(TYPE_CLICK, "", toJson(data), true, null);
    }

    public static void showEvent(EventMapData data) {
        record(TYPE_SHOW, "", toJson(data), true, null);
    }

    // ---------------------------------------------------------------- settings and flushing

    /** Settings sent by the server; only how long files are kept matters while events stay here. */
    public static void updateConfig(int msgSize, int reserveDays, int uploadSpaceTime, String netType, long uploadLogInterval) {
        if (msgSize > 0) {
            // msgSize is in kilobytes, so 64 is stored as 65536 bytes. A value of zero or below,
            // like a null netType, keeps the previous setting.
            EventUploadConstants.sSingleUploadSize = msgSize * 1024L;
        }
        if (reserveDays > 0) {
            EventUploadConstants.sReserveDays = reserveDays;
        }
        if (uploadSpaceTime > 0) {
            EventUploadConstants.sUploadintervalTime = uploadSpaceTime;
        }
        if (netType != null) {
            EventUploadConstants.sAllowNetWorkType = netType;
        }
        if (uploadLogInterval > 0) {
            EventUploadConstants.sUploadTimerMillis = uploadLogInterval;
        }
        // Only the default folder is cleaned; plug-in folders given through EventConfig are left
        // alone.
        removeExpiredFiles(sLogPath);
    }

    /** Events are not sent anywhere; a full file only makes room by writing out what waits. */
    public static void trigUploadTimer(long delayMillis, int reason, EventConfig config) {
        // The delay, reason and config are ignored, and every waiting event is written.
        flush();
    }

    /** Writes what waits before the process ends. */
    public static void exit(int code) {
        flush();
    }

    private static JSONObject singleValue(String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("val", value);
        } catch (Exception e) {
            // With null data, record writes the event without a data field.
            return null;
        }
        return json;
    }

    private static JSONObject toJson(Map<String, String> data) {
        if (data == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            // A failure on any entry drops the whole data object, but the event is still recorded.
            return null;
        }
        return json;
    }

    private static JSONObject toJsonObject(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // wrap turns nested maps, collections and arrays into JSON values.
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    static JSONObject toJson(EventMapData data) {
        if (data == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so fields that were never set do not appear.
            json.putOpt("page_type", data.page_type);
            json.putOpt("page_name", data.page_name);
            json.putOpt("page_key", data.page_key);
            json.putOpt("cli_res_type", data.cli_res_type);
            json.putOpt("cli_res_name", data.cli_res_name);
            json.putOpt("cli_res_id", data.cli_res_id);
            json.putOpt("cli_res_pos", data.cli_res_pos);
            json.putOpt("block_type", data.block_type);
            json.putOpt("block_name", data.block_name);
            json.putOpt("block_id", data.block_id);
            json.putOpt("block_pos", data.block_pos);
            json.putOpt("biz_type", data.biz_type);
            if (data.blocks != null) {
                JSONArray blocks = new JSONArray();
                for (ExposeBlock block : data.blocks) {
                    JSONObject item = new JSONObject();
                    item.putOpt("type", block.type);
                    item.putOpt("id", block.id);
                    item.putOpt("name", block.name);
                    item.putOpt("pos", block.pos);
                    blocks.put(item);
                }
                json.put("blocks", blocks);
            }
            if (data.ext != null) {
                // ext becomes its own nested object of text values.
                json.put("ext", toJson(data.ext));
            }
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    private static void record(String type, String eventId, JSONObject data, boolean isDelay, EventConfig config) {
        JSONObject line = new JSONObject();
        try {
            // The timestamp is in milliseconds since the epoch.
            line.put("ts", System.currentTimeMillis());
            line.put("type", type);
            // A null id is stored as "" so every line has the id key.
            line.put("id", eventId == null ? "" : eventId);
            if (data != null) {
                line.put("data", data);
            }
        } catch (Exception e) {
            // If the line cannot be built, the event is dropped.
            return;
        }
        // A config path is used only when it is non-empty; otherwise the event goes to sLogPath.
        String path = config != null && config.getLogPath() != null && config.getLogPath().length() > 0
                ? config.getLogPath() : sLogPath;
        // A config cache size of 0 or below falls back to 10.
        int cacheSize = config != null && config.getCacheSize() > 0 ? config.getCacheSize() : CACHE_SIZE;
        boolean full;
        synchronized (sPending) {
            sPending.add(line.toString());
            sPendingPaths.add(path);
            // The threshold counts all queued events, including those bound for other folders. For
            // example, with the default of 10, nine delayed events wait and the tenth triggers a
            // write of all ten.
            full = sPending.size() >= cacheSize;
        }
        if (!isDelay || full) {
            // flush is called outside the lock because it takes the lock itself and does file I/O.
            flush();
        }
    }

    /** Appends the waiting events to their files. */
    private static void flush() {
        List<String> lines;
        List<String> paths;
        synchronized (sPending) {
            if (sPending.isEmpty()) {
                return;
            }
            // The queue is copied and cleared inside the lock, so new events can queue while these
            // lines are being written.
            lines = new ArrayList<String>(sPending);
            paths = new ArrayList<String>(sPendingPaths);
            sPending.clear();
            sPendingPaths.clear();
        }
        // The class lock keeps two concurrent flushes from interleaving their appends, and the
        // lines of one flush are written in queue order.
        synchronized (BEvent.class) {
            for (int i = 0; i < lines.size(); i++) {
                File dir = new File(paths.get(i));
                // If the folder cannot be created, only that line is dropped.
                if (!dir.exists() && !dir.mkdirs()) {
                    continue;
                }
                Writer writer = null;
                try {
                    // The true flag opens the file for appending. Each line opens and closes the
                    // file on its own.
                    writer = new OutputStreamWriter(new FileOutputStream(new File(dir, EVENT_FILE), true), "UTF-8");
                    writer.write(lines.get(i));
                    writer.write('\n');
                } catch (Exception e) {
                    // the event is lost, the app goes on
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    /** Deletes event files older than the days they are to be kept. */
    private static void removeExpiredFiles(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        // The cutoff is sReserveDays back from now; 7 days is 604,800,000 ms. The 24L keeps the
        // product in long arithmetic so it cannot overflow int.
        long oldest = System.currentTimeMillis() - EventUploadConstants.sReserveDays * 24L * 60 * 60 * 1000;
        for (File file : files) {
            // Only plain files directly in the folder are deleted, judged by their last
            // modification time; subfolders are skipped.
            if (file.isFile() && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
