/*
 * Fetches a signed backup-host config on a background thread and answers URL-rewriting queries
 * from it. startDnsCheck runs only in the main app process and starts StartCheckTask, which resets
 * the retry budget and calls fetchBackupDns. That method requests the config address
 * synchronously. On success it stores the parsed DnsBackupConfig and builds backupDnsMap with one
 * randomly picked backup per replaceable domain. getFixedUrl and getFixedCdnUrl swap an original
 * host for a backup, getOriginHost and getOriginCdnUrl map a backup back to its original, and
 * isBackupUrl tests for one. Every lookup returns its input unchanged until a fetch has succeeded.
 */
package app.dns;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.torbedor.iReader.app.BackgroundThread;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.dns.model.DnsBackupConfig;
import app.dns.model.DnsBackupConfig.DnsDomainConfig;
import app.dns.parse.DnsConfigParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 拉取线上备用域名配置，提供 API 域名与 CDN 地址的备用替换
 */
public class DnsManager {

    private static final String HTTP_PREFIX = "http://";
    public static final String TAG = "DnsManager";
    private static DnsManager instance = null;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Last config that parsed and passed its signature check; it is null until the first
     * successful fetch and is replaced whole by each later one.
     */
    private DnsBackupConfig backupBean;
    // 原域名 -> 备用域名
    private ConcurrentHashMap<String, String> backupDnsMap;
    /**
     * Config addresses; the constructor adds the only entry, so every index taken modulo its size
     * maps to it.
     */
    private ArrayList<String> urls = new ArrayList<>();
    /**
     * Failed attempts in the current run; StartCheckTask resets it and it is capped at
     * MAX_RETRY_COUNT, so one run makes at most four requests.
     */
    private int retryCount = 0;
    private Handler handler = new Handler(Looper.getMainLooper());

    private DnsManager() {
        // The mirrors of the backup config: the server setting's address.
        urls.add(URL.URL_BASE_PHP + "/cloudconf/confs");
    }

    public static DnsManager getInstance() {
        // Created lazily under the class lock; the second null check stops two threads that both
        // passed the first check from building two instances.
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    public void startDnsCheck() {
        try {
            //只接受主进程请求
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
            String pkgName = IreaderApplication.getInstance().getPackageName();
            int myPid = Process.myPid();
            // The loop returns early only when this pid's entry names a process other than the
            // package, such as a secondary process of the same app; if no entry matches, the fetch
            // still starts.
            for (ActivityManager.RunningAppProcessInfo process : run) {
                if (process.pid == myPid) {
                    if (!process.processName.equals(pkgName)) {
                        LOG.d("not UI or nocket process... " + pkgName);
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(" get process info::", e);
        }
        // 后台线程拉取备用域名配置
        BackgroundThread thread = new BackgroundThread(new StartCheckTask());
        // fetchBackupDns blocks on a synchronous request, so it runs on this background thread
        // rather than the caller's.
        thread.start();
    }

    public DnsBackupConfig getBackupBean() {
        return backupBean;
    }

    private void fetchBackupDns(final int randomIndex) {

        String random = UUID.randomUUID().toString();
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpRequest, int eventType, Object obj) {
                switch (eventType) {
                    case HttpConstants.EVENT_ON_ERROR:
                        // 失败时换下一个地址重试
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            fetchBackupDns(randomIndex + 1);
                        }
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (obj instanceof String) {
                            DnsBackupConfig config = DnsConfigParser.parseBackupDns((String) obj);
                            if (config != null) {
                                backupBean = config;
                                backupDnsMap = new ConcurrentHashMap<>();
                                Iterator<String> iterator = backupBean.mDnsDomain.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    DnsDomainConfig config1 = backupBean.mDnsDomain.get(key);
                                    // Only entries with replace_type 0 and at least one backup go
                                    // into the map; other entries are reachable only through
                                    // getBackupBean.
                                    if (config1 != null && config1.replace_type == 0 && config1.backups != null && config1.backups.size() > 0) {
                                        // One backup is picked per domain at parse time, e.g.
                                        // three backups give index 0, 1 or 2, and that choice
                                        // holds until the next successful fetch.
                                        String backDns = config1.backups.get(randomIndex(config1.backups.size()));
                                        if (!TextUtils.isEmpty(backDns)) {
                                            backupDnsMap.put(key, backDns);
                                        }
                                    }
                                }
                            }
                        }
                    default:
                        break;
                }
            }
        });
        // With a single configured address, randomIndex + 1 on a retry still maps to index 0.
        String dnsUrl = urls.get(randomIndex % urls.size());
        // A fresh UUID per attempt makes each request URL distinct; p2 and p3 carry
        // Device.CUSTOMER_ID and Device.APP_UPDATE_VERSION.
        dnsUrl = dnsUrl + "?random=" + random + "&p2=" + Device.CUSTOMER_ID + "&p3=" + Device.APP_UPDATE_VERSION;
        // The channel itself does not retry; retries come only from the error branch of the
        // listener above.
        httpChannel.setMaxRetryCount(0);
        httpChannel.getUrlStringSync(dnsUrl);
    }

    public String getFixedUrl(String origin) {
        // Without a successful fetch, or with no replaceable domains, the URL is returned as is.
        if (TextUtils.isEmpty(origin) || backupDnsMap == null || backupDnsMap.size() == 0) {
            return origin;
        }
        String newUrl = null;
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();
        if (!TextUtils.isEmpty(host) && backupDnsMap.containsKey(host)) {
            String backDns = backupDnsMap.get(host);
            if (!TextUtils.isEmpty(backDns)) {
                newUrl = origin.replace(host, backDns);
                LOG.e(newUrl);
            }
        }
        if (!TextUtils.isEmpty(newUrl)) {
            return newUrl;
        }
        return origin;
    }

    public String getFixedCdnUrl(String origin, String type, int backupIndex) {
        // A backupIndex above 2 is refused, so callers can ask for at most the first, second or
        // third CDN backup of a host.
        if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(type) || backupIndex > 2 || backupBean == null || backupBean.mDnsCdn == null || backupBean.mDnsCdn.size() == 0) {
            return origin;
        }
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();

        int port = uri.getPort();
        // Uri.getPort gives -1 when no port is written; otherwise the port is appended, because
        // CDN keys are matched as host:port.
        if (-1 != port) {
            host += ":" + port;
        }

        String newUrl = null;
        if (!TextUtils.isEmpty(host) && backupBean.mDnsCdn.containsKey(type)) {
            ConcurrentHashMap<String, CopyOnWriteArrayList<String>> dnsCdnMap = backupBean.mDnsCdn.get(type);
            if (dnsCdnMap != null && dnsCdnMap.containsKey(host)) {
                CopyOnWriteArrayList<String> list = dnsCdnMap.get(host);
                // The index must exist in the list, e.g. two backups serve backupIndex 0 and 1,
                // while 2 falls back to the origin.
                if (list != null && list.size() >= backupIndex + 1) {
                    String backUrl = list.get(backupIndex);
                    if (!TextUtils.isEmpty(backUrl)) {
                        newUrl = origin.replace(host, backUrl);
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(newUrl)) {
            return newUrl;
        }
        return origin;
    }

    public String getHost(String url) {
        String host = null;
        try {
            Uri uri = Uri.parse(url);
            int port = uri.getPort();
            // Builds host, or host:port when a port is present, in the same form getFixedCdnUrl
            // uses as a CDN key.
            if (port > 0) {
                host = uri.getHost() + ":" + port;
            } else {
                host = uri.getHost();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    public String getOriginCdnUrl(String origin, String type) {
        String newUrl = null;
        if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(type) || backupBean == null || backupBean.mDnsCdn == null || backupBean.mDnsCdn.size() == 0) {
            return origin;
        }
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();

        // Reverse lookup: the first original host whose backup list holds this host wins. Map
        // iteration order is unspecified, so a backup listed under two originals may map to
        // either. The host is compared without its port.
        if (backupBean.mDnsCdn.containsKey(type)) {
            ConcurrentHashMap<String, CopyOnWriteArrayList<String>> dnsCdnMap = backupBean.mDnsCdn.get(type);
            Iterator<String> iterator = dnsCdnMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                CopyOnWriteArrayList<String> list = dnsCdnMap.get(key);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        if (host.equals(list.get(i))) {
                            newUrl = origin.replace(host, key);
                            return newUrl;
                        }
                    }
                }
            }
        }
        return origin;
    }


    public String getOriginHost(String host) {
        String newHost = host;
        if (TextUtils.isEmpty(host) || backupDnsMap == null) {
            return host;
        }
        // The containsValue gate needs an exact match, while the loop that follows compares
        // ignoring case.
        if (backupDnsMap.containsValue(host)) {
            Iterator<String> iterator = backupDnsMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (host.equalsIgnoreCase(backupDnsMap.get(key))) {
                    newHost = key;
                    break;
                }
            }
        }
        return newHost;
    }

    public boolean isBackupUrl(String origin) {
        if (TextUtils.isEmpty(origin) || backupDnsMap == null) {
            return false;
        }
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();
        // True only when the host is one of the backups chosen into backupDnsMap, not any backup
        // merely listed in the config.
        if (!TextUtils.isEmpty(host) && backupDnsMap.containsValue(host)) {
            return true;
        }
        return false;
    }

    private int randomIndex(int count) {
        // Math.random is in [0, 1), so the result lies in 0..count-1; a count of 0 gives 0.
        return (int) (Math.random() * count);
    }

    private class StartCheckTask implements Runnable {

        @Override
        public void run() {
            LOG.v("startCheck");
            // Reset here so each startDnsCheck gets a fresh retry budget.
            retryCount = 0;
            fetchBackupDns(randomIndex(urls.size()));
        }
    }

}
