package monitor;

import com.torbedor.iReader.app.PATH;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Records the files that the monitor config names into the monitor log (topic
 * MonitorManager.TOPIC_ID_FILE_SYSTEM), one line a file, to go out with the next monitor upload.
 * The config is a JSON array of rules: {"type": 0..5 (MonitorRuleSet.MonitorFileType), "dir":
 * absolute or relative to the app's work folder, "limitSize": bytes, "limitExt": ".ext"}.
 */
public class FileSystemMonitor {

    /** Most files that counted rules (FileListCount) record together. */
    private static final int MAX_COUNTED_FILES = 1000;

    private int mCounted;

    public void monitorFileSystem(String conf) throws Exception {
        MonitorRuleSet ruleSet = new MonitorRuleSet();
        JSONArray rules = new JSONArray(conf);
        for (int i = 0; i < rules.length(); i++) {
            JSONObject json = rules.getJSONObject(i);
            MonitorRuleSet.MonitorRule rule = new MonitorRuleSet.MonitorRule();
            rule.type = MonitorRuleSet.MonitorFileType.valueOf(json.optInt("type", -1));
            rule.dir = resolve(json.optString("dir"));
            rule.limitSize = json.optInt("limitSize", Integer.MAX_VALUE);
            rule.limitExt = json.optString("limitExt", "");
            if (rule.type != null) {
                ruleSet.addRule(rule);
                if (rule.type != MonitorRuleSet.MonitorFileType.FileIgnore) {
                    record(ruleSet, rule.dir);
                }
            }
        }
    }

    private static String resolve(String dir) {
        return dir.startsWith("/") ? dir : new File(PATH.getWorkDir(), dir).getAbsolutePath();
    }

    private void record(MonitorRuleSet ruleSet, String dir) throws Exception {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        MonitorRuleSet.MonitorRule rule;
        boolean counted = false;
        int limitSize = Integer.MAX_VALUE;
        String limitExt = null;
        if ((rule = ruleSet.getMonitorFileList(dir)) != null) {
            // every file
        } else if ((rule = ruleSet.getMonitorFileListLimitSize(dir)) != null) {
            limitSize = rule.limitSize;
        } else if ((rule = ruleSet.getMonitorFileListLimitExt(dir)) != null) {
            limitExt = rule.limitExt;
        } else if ((rule = ruleSet.getMonitorFileListLimitSizeExt(dir)) != null) {
            limitSize = rule.limitSize;
            limitExt = rule.limitExt;
        } else if (ruleSet.getMonitorFileCount(dir) != null) {
            counted = true;
        } else {
            return;
        }
        for (File file : files) {
            if (counted && file.isDirectory()) {
                record(ruleSet, file.getAbsolutePath());
                continue;
            }
            if (file.length() > limitSize || limitExt != null && !file.getName().endsWith(limitExt)) {
                continue;
            }
            if (counted && ++mCounted > MAX_COUNTED_FILES) {
                return;
            }
            JSONObject line = new JSONObject();
            line.put("path", file.getAbsolutePath());
            line.put("size", file.length());
            line.put("time", file.lastModified());
            MonitorLogQueue.getInstance().add(new TopicMessage(MonitorManager.TOPIC_ID_FILE_SYSTEM, line.toString()));
        }
    }
}
