/*
 * Asks a server which message tasks to refresh and turns its reply into tasks to run. execute
 * builds a query from a one-shot push list, or else from stored task files that are due plus task
 * ids never fetched, and for task 24 adds a JSON list of plugin versions; it then sends that query
 * with the package name to the init address. The reply's "data" array is turned into Task objects
 * by createTasker and submitted to MsgChannelManager, skipping tasks whose stored version already
 * matches. The response's date header is used to record the gap between server and local clocks.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginInstallManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a task itself; the old user value goes out with every request, and the channel is kept
 * in a field so the send step after the listener setup can reach it.
 */
public class MsgTaskFetcher extends Task {
    private HttpChannel httpChannel;
    private String oldUser;

    public MsgTaskFetcher(int tasker, String oldUser) {
        super(tasker);
        this.oldUser = oldUser;
        // The enabled flag is inherited from Task and is forced on for the fetcher, while tasks
        // built from the reply take theirs from the "flag" key.
        enabled = true;
    }

    @Override
    public void execute() {
        byte[] param = null;
        try {
            String requestParam = buildRequestParam();
            // An empty query means there is no push list and no due or missing task, so the method
            // ends before any channel is created or anything is sent.
            if (StringUtil.isEmpty(requestParam)) {
                return;
            }
            String url = fetchFromUrl();
            // The old user parameter is appended straight after the query, e.g.
            // "tasks=3,7&versions=2,0" becomes "tasks=3,7&versions=2,0&oldUsr=u1"; a null oldUser
            // gives the text "null".
            requestParam += url;
            LOG.I("LOG", "Execute:" + requestParam);
            httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                public void onHttpEvent(BaseHttpRequest httpBase, int msg, Object obj) {
                    switch (msg) {
                        case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                            try {
                                // The init flag is set before parsing, so even a reply that fails
                                // to parse counts as received; parseTaskUpdate then stops forcing
                                // first-entry tasks on later fetches.
                                MsgChannelManager.getInstance().setTaskInit(true);
                                byte[] _recData = (byte[]) obj;
                                String result = new String(_recData, "UTF-8");
                                JSONObject jsonObject = new JSONObject(result);
                                LOG.I("LOG", "result:" + result);
                                JSONArray data = jsonObject.optJSONArray("data");
                                // A reply without a "data" array gives zero tasks rather than an
                                // error.
                                int length = data == null ? 0 : data.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject algorithm = data.getJSONObject(i);
                                    // Null means the stored copy already has this version or the
                                    // entry could not be read, so nothing is submitted for it.
                                    Task tasker = createTasker(algorithm);
                                    if (tasker != null) {
                                        MsgChannelManager.getInstance().submit(tasker);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure stops the loop at that entry; tasks submitted before
                                // it stay submitted.
                                e.printStackTrace();
                            }
                            break;
                        case HttpConstants.EVENT_ON_RESP_HEAD:
                            // For head events obj holds the response headers keyed by name; only
                            // "date" is used.
                            Map<String, String> dateMap = (Map<String, String>) obj;
                            if (dateMap == null || dateMap.isEmpty())
                                break;
                            String dataValue = dateMap.get("date");
                            if (!StringUtil.isEmpty(dataValue)) {
                                try {
                                    // Date(String) parses the HTTP date text; the stored offset is
                                    // server time minus local time, e.g. server 10:00:05 and
                                    // device 10:00:00 give 5000 ms, and it is negative when the
                                    // device runs ahead.
                                    Date date = new Date(dataValue);
                                    long time = date.getTime();
                                    HttpConstants.mRespServerDateLen = time
                                            - System.currentTimeMillis();
                                    // Persisted under "ServerDateLen" so the offset outlives this
                                    // process as well as being kept in the shared static.
                                    SPHelperTemp.getInstance().setLong("ServerDateLen",
                                            HttpConstants.mRespServerDateLen);
                                    LOG.I("LOG", "time:" + time);
                                } catch (Throwable e) {
                                    // An unparsable date leaves the previous offset unchanged.
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case HttpConstants.EVENT_ON_ERROR:
                            boolean taskInitResult = MsgChannelManager.getInstance().isTaskInit();
                            break;
                    }
                }
            });
            // The query is encoded as UTF-8 bytes; if any earlier step threw, param stays null and
            // nothing is sent below.
            param = requestParam.getBytes("UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Nothing is sent when there is no body. The package parameter is always present and left
        // empty if the name is null; the address already has its query, so it joins with "&".
        if (param != null && param.length != 0) {
            StringBuilder info = new StringBuilder(URL.URL_INIT_MSG_TASK);
            String packageName = APP.getAppContext().getPackageName();
            if (packageName != null) {
                info.append("&package=" + packageName);
            } else {
                info.append("&package=");
            }
            // The address carries the package name; the task query travels as the byte payload
            // handed to the channel, not in the address.
            String urlStr = URL.appendURLParam(info.toString());
            httpChannel.getUrlByteArray(urlStr, param);
        }
    }

    /**
     * Turns one reply entry into a Task, or returns null when the stored copy of that task already
     * has the same version. Absent keys fall back to defaults: task 0, interval 0, version "",
     * flag "N" so disabled, preTime 0, data "", route 0.
     */
    private Task createTasker(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        Task tasker = null;
        try {
            int task = jsonObject.optInt("task", 0);
            long interval = jsonObject.optInt("interval", 0);
            String version = jsonObject.optString("version", "");
            // Only "Y" or "y" enables the task; any other value, including a missing flag,
            // disables it.
            boolean enabled = jsonObject.optString("flag", "N").equalsIgnoreCase("Y") ? true
                    : false;
            long preStartTime = jsonObject.optLong("preTime", 0);
            String information = jsonObject.optString("data", "");
            int route = jsonObject.optInt("route", 0);
            //判断是否需要继续执行update操作
            String taskStr = TaskStorage.getInstance().open(String.valueOf(task));
            // The stored record is looked up by the task id as text; an empty or missing record
            // always leads to a new Task.
            if (!StringUtil.isEmptyNull(taskStr)) {
                JSONObject tempObject = new JSONObject(taskStr);
                String oldVersion = tempObject.optString("version", "");
                String oldMsg = tempObject.optString("data", "");
                LOG.I("LOG",
                        "TaskId:" + task + " Version:" + oldVersion + " equalsIgnoreCase:"
                                + oldVersion.equalsIgnoreCase(version));
                // Versions are compared ignoring case, so "A1" and "a1" count as equal; then only
                // the stored time is refreshed and the stored path, old data and new data are
                // forwarded instead of building a task.
                if (oldVersion.equalsIgnoreCase(version)) {
                    TaskStorage.getInstance().updateTime(String.valueOf(task));
                    MsgChannelManager.getInstance().forwardEventVersion(task, version,
                            TaskStorage.getInstance().getPath(String.valueOf(task)), oldMsg,
                            information);
                    return null;
                }
            }
            tasker = new Task(task);
            tasker.init(preStartTime, interval, enabled, version, information, route);
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed entry yields null, so the caller skips it.
            tasker = null;
        }
        return tasker;
    }

    private String fetchFromUrl() {
        // Starts with "&" because it is appended to a query that already begins with "tasks=".
        return "&oldUsr=" + oldUser;
    }

    /**
     * The push-refresh list takes precedence. When it is present, stored task files and missing
     * task IDs are not consulted, and it is used up.
     */
    private String buildRequestParam() {
        // The task id is the second underscore-separated part of each stored file name, e.g.
        // "msg_12" gives "12"; names without an underscore are ignored.
        List<File> list = TaskStorage.getInstance().dbLists();
        int length = list == null ? 0 : list.size();
        LOG.I("LOG", "FileList:" + length);
        String force = getPushRefreshParam();
        String query = "";
        if (!StringUtil.isEmpty(force)) {
            LOG.I("LOG", "force:" + force);
            // A push's list is asked for once; the next fetch is the usual one again.
            SPHelperTemp.getInstance().setString("push_refresh_pull", "");
            return force;
        }
        //如果不存在任何任务的..
        if (length == 0) {
            // 初始化所有任务
            LOG.I("LOG", "initTaskIds");
            // With no stored files the whole query comes from MsgConfig.
            query = MsgConfig.buildTaskQueryString();
        } else {
            StringBuilder str_task = new StringBuilder();
            StringBuilder str_version = new StringBuilder();
            for (int i = 0; i < length; i++) {
                File file = list.get(i);
                String name = file.getName();
                String[] split = name.split("_");
                if (split != null && split.length >= 2) {
                    String taskStr = TaskStorage.getInstance().open(split[1]);
                    String[] tasks = parseTaskUpdate(taskStr, split[1]);
                    // parseTaskUpdate returns a pair only for tasks that are due; others are left
                    // out of the query.
                    if (tasks != null && tasks.length > 1) {
                        //添加到更新处理
                        str_task.append(tasks[0]);
                        str_task.append(",");

                        // The two lists stay aligned by position: each id gets exactly one version
                        // entry, with an empty version sent as "0".
                        str_version.append(StringUtil.isEmpty(tasks[1]) ? "0" : tasks[1]);
                        str_version.append(",");
                    }
                }
            }
            /***************添加从未初始化过的任务。*********************/
            Integer[] missingTaskIds = MsgConfig.getMissingTaskIds();
            // Ids MsgConfig reports as never fetched are added with version "0", keeping both
            // lists aligned.
            length = missingTaskIds == null ? 0 : missingTaskIds.length;
            for (int i = 0; i < length; i++) {
                str_task.append(missingTaskIds[i]);
                str_task.append(",");

                str_version.append("0");
                str_version.append(",");
            }

            int taskLength = str_task.length();
            int versionLength = str_version.length();
            // Both lists end with a comma, so the last character is removed, e.g. "3,7," becomes
            // "3,7". If both are empty the result is "", which makes execute send nothing.
            if (taskLength != 0 && versionLength != 0) {
                str_task.deleteCharAt(taskLength - 1);
                str_version.deleteCharAt(versionLength - 1);

                String jsonObject = null;
                try {
                    // For task 24 the request also carries plugin versions; indexOf searches the
                    // comma-joined id text for "24".
                    if (str_task.indexOf(String.valueOf(24)) >= 0) {

                        HashMap<String, Double> newPlugins = new HashMap<String, Double>();
                        ConcurrentHashMap<String, Plug_Manifest> installed = PluginManager.getInstalledPlugin();

                        HashMap<String, Double> defaultPlugins = PluginManager.getDefaultPlugin();
                        if (defaultPlugins != null) {
                            newPlugins.putAll(defaultPlugins);
                        }

                        if (installed != null) {
                            // Installed plugins override defaults only with a higher version, e.g.
                            // default A 1.0 and installed A 1.2 give 1.2, while installed B 2.0
                            // absent from the defaults is added as 2.0.
                            for (String key : installed.keySet()) {


                                double oldVersion;
                                Double newVersion = installed.get(key).getVersion();

                                if (newPlugins.containsKey(key)) {
                                    oldVersion = newPlugins.get(key);
                                    if (oldVersion < newVersion) {
                                        newPlugins.put(key, newVersion);
                                    }
                                } else {
                                    newPlugins.put(key, newVersion);
                                }
                            }
                        }

                        //剔除强制更新的插件
                        HashMap<String, Double> startUpdatePlugins = PluginInstallManager.getInstance().getForceUpdatePlugins();
                        if (startUpdatePlugins != null) {
                            // Plugins currently being force-updated are removed, so their versions
                            // are not reported.
                            for (String key : startUpdatePlugins.keySet()) {
                                if (newPlugins.containsKey(key)) {
                                    newPlugins.remove(key);
                                }
                            }
                        }

                        if (newPlugins != null) {
                            JSONObject jo = new JSONObject();
                            JSONArray json = new JSONArray();

                            Iterator it = newPlugins.keySet().iterator();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("id", key);
                                    object.put("version", newPlugins.get(key));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                json.put(object);
                            }
                            // The list is keyed by the task id text, giving
                            // {"24":[{"id":"A","version":1.2}]}; a failure before this point
                            // leaves jsonObject null, so the query carries no data part.
                            jo.put(String.valueOf(24), json);

                            jsonObject = jo.toString();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                query = buildQuery(str_task.toString(), str_version.toString(), jsonObject);
            } else {
                query = "";
            }
        }
        return query;
    }

    /**
     * Decides whether a stored task is due and returns its id and version, or null. The second
     * argument is the id used to delete the stored file when its text cannot be parsed or lacks
     * task, version, interval or flag.
     */
    private String[] parseTaskUpdate(String jsonObject, String timePick) {
        String[] tasks = null;
        try {
            JSONObject json = new JSONObject(jsonObject);
            int taskId = json.getInt("task");
            String version = json.getString("version");
            long interval = json.getLong("interval");
            // A missing preTime counts as now, so such a task is never due by interval alone.
            long preTime = json.optLong("preTime", System.currentTimeMillis());
            String flag = json.getString("flag");
            long curTime = System.currentTimeMillis();
            // interval is in seconds: with interval 3600 and preTime two hours ago, 7,200,000 ms
            // exceeds 3,600,000 ms, so the task is due if its flag is "y" or "Y".
            if (interval > 0 && curTime - preTime > interval * 1000 && flag.equalsIgnoreCase("y")) {
                tasks = new String[] { String.valueOf(taskId), version };
            } else if (MsgConfig.isFirstEnterShouldGetMsg(taskId)
                    && !MsgChannelManager.getInstance().isTaskInit()) {
                // Otherwise tasks MsgConfig marks for first entry are included until a reply has
                // set the init flag.
                tasks = new String[] { String.valueOf(taskId), version };
            }
        } catch (Exception e) {
            tasks = null;
            // The unreadable record is removed so later fetches do not read it again.
            TaskStorage.getInstance().deleteTaskFile(timePick);
        }
        return tasks;
    }

    /**
     * Reads the push list stored under "push_refresh_pull", e.g.
     * {"refresh":[{"id":"5","ver":"3"},{"id":"9"}]} gives "tasks=5,9&versions=3,0"; a missing id
     * or ver defaults to "0".
     */
    private String getPushRefreshParam() {
        String queryString = SPHelperTemp.getInstance().getString("push_refresh_pull", "");
        String taskArray = "";
        try {
            JSONObject jsonObject = new JSONObject(queryString);
            JSONArray array = jsonObject.optJSONArray("refresh");
            int length = array == null ? 0 : array.length();
            StringBuilder tasks = new StringBuilder();
            StringBuilder versions = new StringBuilder();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                String id = object.optString("id", "0");
                String version = object.optString("ver", "0");
                tasks.append(id + ",");
                versions.append(version + ",");
            }
            // An empty or absent refresh array yields "", so the normal path is used.
            if (tasks.length() == 0 || versions.length() == 0) {
                return "";
            }
            tasks.deleteCharAt(tasks.length() - 1);
            versions.deleteCharAt(versions.length() - 1);
            return buildQuery(tasks.toString(), versions.toString(), null);
        } catch (Exception e) {
            // Empty or invalid stored text also yields "".
            return taskArray;
        }
    }

    /**
     * Joins the lists as "tasks=...&versions=..." and adds "&data=" with the JSON text when given;
     * returns "" if either list is empty.
     */
    private String buildQuery(String tasks, String versions, String object) {
        if (StringUtil.isEmpty(tasks) || StringUtil.isEmpty(versions))
            return "";
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("tasks=" + tasks);
        queryBuilder.append("&versions=" + versions);
        if (!TextUtils.isEmpty(object)) {
            queryBuilder.append("&data=" + object);
        }
        return queryBuilder.toString();
    }
}
