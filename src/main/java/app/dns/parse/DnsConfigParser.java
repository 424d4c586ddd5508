/*
 * Turns the config response into a DnsBackupConfig after checking its signature, and applies
 * several sections directly to shared network state as it goes. parseBackupDns requires code 0,
 * decodes the Base64 data in body as UTF-8, and verifies it against sign with RsaUtil.doCheck and
 * the embedded key before reading any field. Domain, CDN and HTTPS sections are stored on the
 * config. The http_dns, anti_hijack and base_dns sections are pushed into HttpDns, and the
 * anti_hijack JSON is saved to preferences. The upload_network_metric section sets static fields
 * of NetworkMetricReporter. parseDnsConfig turns an enabled domain-to-addresses object into lists
 * of InetAddress.
 */
package app.dns.parse;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpDns;

import app.dns.model.DnsBackupConfig;
import app.dns.model.DnsBackupConfig.DnsDomainConfig;
import app.dns.model.DnsBackupConfig.HttpsConf;
import monitor.NetworkMetricReporter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfigParser {

    /**
     * 解析备用域名配置，body 中的 data 为 Base64 编码并带签名，
     * 返回码非 0、验签失败或解析出错时返回 null
     */
    public static DnsBackupConfig parseBackupDns(String jsonData) {
        // Null or empty input returns null before any parsing.
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        DnsBackupConfig config = null;
        try {
            JSONObject ret = new JSONObject(jsonData);
            // getInt and getJSONObject throw when code or body is missing; the catch at the end
            // then returns null.
            int resultCode = ret.getInt("code");
            if (resultCode == 0) {
                JSONObject jsonObject = ret.getJSONObject("body");
                config = new DnsBackupConfig();
                config.sign = jsonObject.optString("sign");
                String data = new String(BASE64.decode(jsonObject.optString("data")), "utf-8");
                // The check covers the decoded text, so the inner JSON is parsed only once the
                // signature matches; a mismatch leaves config null.
                if (RsaUtil.doCheck(data, config.sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBNvTayGw5jbceWmO6cZRc41qdk5Q9no4zJvS293GJ/FmxbQvPltFuDJ72zHMxW2KBJHArcSYepzfSYOfmKIgAsF8BBzCWetnwDZb+uKE3QF4cPw1nsqHkpar7cGRQcHyyGANdO+cqNKii0CMFx+5/K4FL3J0qIFI2/NDi9yY0/wIDAQAB")) {
                    JSONObject dataObj = new JSONObject(data);
                    // dns
                    {
                        // mDnsDomain and mDnsCdn are created before their sections are read, so
                        // any returned config has both non-null, possibly empty.
                        config.mDnsDomain = new ConcurrentHashMap<>();
                        // Key spelled as the server sends it; a missing array leaves mDnsDomain
                        // empty.
                        JSONArray domains = dataObj.optJSONArray("replacd_domains");
                        if (domains != null) {
                            for (int i = 0; i < domains.length(); i++) {
                                JSONObject object = domains.getJSONObject(i);
                                DnsDomainConfig domainConfig = new DnsBackupConfig.DnsDomainConfig();
                                domainConfig.backups = new CopyOnWriteArrayList<>();
                                domainConfig.domain = object.optString("domain");
                                // optInt gives 0 when replace_type is absent, which DnsManager
                                // treats as replaceable.
                                domainConfig.replace_type = object.optInt("replace_type");
                                JSONArray array = object.optJSONArray("backups");
                                for (int j = 0; array != null && j < array.length(); j++) {
                                    domainConfig.backups.add(array.optString(j));
                                }
                                // A repeated domain overwrites the earlier entry, and an entry
                                // without a domain is stored under the empty string.
                                config.mDnsDomain.put(domainConfig.domain, domainConfig);
                            }
                        }
                    }
                    // Cdn
                    {
                        config.mDnsCdn = new ConcurrentHashMap<>();
                        JSONObject cdnBackups = dataObj.optJSONObject("cdn_backups");
                        if (cdnBackups != null) {
                            JSONArray cdnDatas = cdnBackups.optJSONArray("items");
                            if (cdnDatas != null) {
                                for (int i = 0; i < cdnDatas.length(); i++) {
                                    JSONObject object = cdnDatas.getJSONObject(i);
                                    CopyOnWriteArrayList<String> backups = new CopyOnWriteArrayList<>();
                                    String domain = object.optString("domain");
                                    String file_type = object.optString("file_type");
                                    // Items are grouped by file_type, with the inner map created
                                    // on first use; a domain repeated within one file type keeps
                                    // only its last backups list.
                                    ConcurrentHashMap<String, CopyOnWriteArrayList<String>> map = config.mDnsCdn.get(file_type);
                                    if (map == null) {
                                        map = new ConcurrentHashMap<>();
                                        config.mDnsCdn.put(file_type, map);
                                    }
                                    JSONArray array = object.optJSONArray("backups");
                                    for (int j = 0; array != null && j < array.length(); j++) {
                                        backups.add(array.optString(j));
                                    }
                                    map.put(domain, backups);
                                }
                            }
                        }
                    }
                    // https conf
                    {
                        JSONObject object = dataObj.optJSONObject("https_conf");
                        if (object != null) {
                            HttpsConf httpsConf = new HttpsConf();
                            // enabled defaults to true when the key is absent, and domains stays
                            // null when its array is missing.
                            httpsConf.enabled = object.optBoolean("enabled", true);
                            JSONArray array = object.optJSONArray("domains");
                            if (array != null) {
                                ArrayList<String> list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    list.add(array.optString(i));
                                }
                                httpsConf.domains = list;
                            }
                            config.mHttpsConf = httpsConf;
                        }
                    }
                    // httpDns
                    try {
                        JSONObject settingObj = dataObj.optJSONObject("http_dns");
                        // optBoolean defaults to false, so http_dns is applied only when enabled
                        // is present and true.
                        if (settingObj != null && settingObj.optBoolean("enabled")) {
                            JSONArray dnsConfig = settingObj.optJSONArray("items");
                            ConcurrentHashMap<String, InetAddress> map = new ConcurrentHashMap<>();
                            for (int i = 0; i < dnsConfig.length(); i++) {
                                JSONObject obj = dnsConfig.optJSONObject(i);
                                if (obj != null) {
                                    String key = obj.optString("domain");
                                    String valueStr = obj.optString("addr");
                                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(valueStr)) {
                                        // getByName parses a literal address without a lookup; a
                                        // hostname here would be resolved over DNS.
                                        InetAddress value = InetAddress.getByName(valueStr);
                                        map.put(key, value);
                                    }
                                }
                            }
                            HttpDns.setHttpDNS(map);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // anti hijack dns
                    {
                        JSONObject dnsObj = dataObj.optJSONObject("anti_hijack");
                        // Anti-hijack addresses keep their listed order, while base_dns below is
                        // shuffled.
                        ConcurrentHashMap<String, List<InetAddress>> data2 = parseDnsConfig(dnsObj, false);
                        if (data2 != null) {
                            HttpDns.setConfigDNS(data2);
                            // The raw section is saved under dns_config only when it was enabled
                            // and parsed.
                            SPHelper.getInstance().setString("dns_config", dnsObj.toString());
                        }
                    }
                    // baseDNS
                    {
                        JSONObject dnsObj = dataObj.optJSONObject("base_dns");
                        ConcurrentHashMap<String, List<InetAddress>> data2 = parseDnsConfig(dnsObj, true);
                        if (data2 != null) {
                            HttpDns.setBaseDNS(data2);
                        }
                    }
                    //network metric
                    {
                        JSONObject dnsObj = dataObj.optJSONObject("upload_network_metric");
                        if (dnsObj != null) {
                            // When the section is disabled, mHosts is left as it was; when
                            // enabled, it is rebuilt from domains.
                            NetworkMetricReporter.mEnabled = dnsObj.optBoolean("enabled", false);
                            if (NetworkMetricReporter.mEnabled) {
                                NetworkMetricReporter.mHosts = new ArrayList<>();
                                JSONArray domains = dnsObj.optJSONArray("domains");
                                if( domains != null ) {
                                    for (int i = 0; i < domains.length(); i++) {
                                        String host = domains.optString(i);
                                        if (host != null) {
                                            NetworkMetricReporter.mHosts.add(host);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    config = null;
                }
            }
        } catch (Exception e) {
            // Reached for any parse error; settings already pushed to HttpDns, preferences or
            // NetworkMetricReporter before the error stay in place.
            config = null;
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Returns null for a null object, when enabled is false or absent, and when any step throws,
     * such as a missing items array or an item that is not an object; otherwise returns a map from
     * domain to addresses.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(JSONObject jsonArray, boolean needShuffle) {
        try {
            if (jsonArray == null) {
                return null;
            }
            boolean enabled = jsonArray.optBoolean("enabled");
            if (enabled) {
                ConcurrentHashMap<String, List<InetAddress>> config = new ConcurrentHashMap<>();
                JSONArray _dnsConfig = jsonArray.getJSONArray("items");

                for (int i = 0; i < _dnsConfig.length(); i++) {
                    JSONObject obj = _dnsConfig.getJSONObject(i);
                    if (obj != null) {
                        String key = obj.optString("domain");
                        JSONArray valueList = obj.optJSONArray("addrs");
                        // Items without a domain or an addrs array are skipped; an item whose
                        // addresses are all rejected still maps to an empty list.
                        if (!TextUtils.isEmpty(key) && valueList != null) {
                            ArrayList<InetAddress> ips = new ArrayList<>();
                            for (int index = 0; index < valueList.length(); index++) {
                                String valueStr = valueList.optString(index);
                                if (!TextUtils.isEmpty(valueStr)) {
                                    // 非Ip 规则跳过 判断是IP才处理
                                    if (!StringUtil.isIpAddress(valueStr)) {
                                        continue;
                                    }
                                    // A single bad address is logged and dropped without losing
                                    // the rest of the item.
                                    try {
                                        InetAddress value 
                                                = InetAddress.getByName(valueStr);
                                        ips.add(value);
                                    } catch (Exception e) {
                                        LOG.E("http", "DNSConfig error:" + valueStr + "|" + e.getMessage());
                                    }
                                }
                            }
                            if (needShuffle) {
                                // Randomizes the order on each parse, e.g. [a, b, c] may become
                                // [c, a, b].
                                Collections.shuffle(ips);
                            }
                            config.put(key, ips);
                        }
                    }
                }
                return config;
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

}
