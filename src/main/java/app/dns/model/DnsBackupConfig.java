/*
 * Plain holder for the parsed backup-host config that DnsConfigParser fills and DnsManager reads.
 */
package app.dns.model;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsBackupConfig {

    public String sign;
    /**
     * Keyed by each entry's domain string.
     */
    public ConcurrentHashMap<String, DnsDomainConfig> mDnsDomain;
    /**
     * File type, then original host (with :port when present), then its ordered backup hosts.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> mDnsCdn;
    public HttpsConf mHttpsConf;

    public static class DnsDomainConfig {

        public int replace_type;
        public String domain;
        public CopyOnWriteArrayList<String> backups;

    }

    public static class DnsCdnConfig {
        public String file_type;
        public String domain;
        public CopyOnWriteArrayList<String> backups;
    }

    public static class HttpsConf{
        public boolean enabled;
        public ArrayList<String> domains;
    }
}
