/*
 * Resolves host names for OkHttp by checking sources in turn: a preset HTTP DNS map, a cache of
 * system lookups, a configured address list that flags hijacked answers, an HTTP DNS query to the
 * app's server, a base map, and finally the system resolver. All maps are static and shared by
 * every instance. The setters swap in whole maps, so callers outside this class control their
 * contents. Cached system results are refreshed in the background on TaskExecutor by
 * HostResolveTask.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;


public class HttpDns implements okhttp3.Dns {

	/**
	 * Allowed addresses per host. A system answer that is not in the list triggers the HTTP DNS
	 * path.
	 */
	private static volatile ConcurrentHashMap<String, List<InetAddress>> configDnsMap = new ConcurrentHashMap<String, List<InetAddress>>();
	/**
	 * Addresses fetched by HTTP DNS after a hijack, reused on later lookups of the same host.
	 */
	private static volatile ConcurrentHashMap<String, InetAddress> dnspodCache = new ConcurrentHashMap<String, InetAddress>();
	private static volatile ConcurrentHashMap<String, InetAddress> localDnsCache = new ConcurrentHashMap<String, InetAddress>();
	// The HTTP DNS service answers "/d?dn=host" with the IP; it is the app's server, a setting.
	private static final String DNSPOD_URL_PREFIX = com.torbedor.iReader.app.URL.URL_BASE_PHP + "/d?dn=";
    /**
     * Preset answers checked first. A host mapped here to a non-null address skips every other
     * source.
     */
    private static volatile ConcurrentHashMap<String, InetAddress> httpDnsMap = new ConcurrentHashMap<String, InetAddress>();

	/**
	 * Last resort before the system resolver, used only when no single address was found.
	 */
	private static volatile ConcurrentHashMap<String, List<InetAddress>> baseDnsMap = new ConcurrentHashMap<String, List<InetAddress>>();

	public static void setConfigDNS(
			ConcurrentHashMap<String, List<InetAddress>> configDNS) {
		configDnsMap = configDNS;
	}

	public static void setHttpDNS(ConcurrentHashMap<String, InetAddress> HTTPDNS) {
		httpDnsMap = HTTPDNS;
	}

	/**
	 * A null argument clears the current map in place rather than storing null, so lookup never
	 * reads a null map. A non-null argument replaces the map itself.
	 */
	public static void setBaseDNS(
			ConcurrentHashMap<String, List<InetAddress>> baseDNS) {

		if (baseDNS == null) {
			baseDnsMap.clear();
		} else {
			baseDnsMap = baseDNS;
		}
	}

	/**
	 * Returns null for an empty host, a non-200 status, an empty body or any exception. Connect
	 * and read time out after 10 and 20 seconds. The body text is parsed as an address by
	 * InetAddress.getByName.
	 */
	public static InetAddress getHostAddress(String host) {
		InetAddress inetAddr = null;
		if (TextUtils.isEmpty(host)) {
			return inetAddr;
		}

		try {
			String decodeUrl = DNSPOD_URL_PREFIX + host;
			URL url = new URL(decodeUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setUseCaches(false);

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				if (inputStream != null) {
					String ipStr = CommonUtils.readString(inputStream);
					if (!TextUtils.isEmpty(ipStr)) {
						inetAddr = InetAddress.getByName(ipStr);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inetAddr;
	}

	@Override
	public List<InetAddress> lookup(String host) throws UnknownHostException {
		if (host == null) {
			throw new UnknownHostException("hostname == null");
		}
		InetAddress systemHost = null;

		if (httpDnsMap.containsKey(host)) {
			systemHost = httpDnsMap.get(host);
			if (systemHost != null) {
				return Collections.singletonList(systemHost);
			}
		}

		// A cached local result is returned at once and refreshed in the background.
		if (!localDnsCache.containsKey(host)) {
			try {
				systemHost = CommonUtils.getAddressByName(host);
			} catch (Exception e) {
			}
			if (systemHost != null) {
				localDnsCache.put(host, systemHost);
			}
		} else {
			systemHost = localDnsCache.get(host);
			TaskExecutor.execute(new HostResolveTask(host));
		}

		// A local result outside the configured list is treated as hijacked.
		if (configDnsMap.containsKey(host)) {
			List<InetAddress> domainList = configDnsMap.get(host);
			// If the system lookup failed, systemHost is null, which the list cannot contain, so a
			// missing answer also takes this path. Example: list [A, B] and system answer C log a
			// hijack; the cached or freshly queried HTTP DNS address D is returned as [D].
			if (domainList != null && !domainList.contains(systemHost)) {
				if (systemHost != null) {
					HttpUtils.printLog(-1, false, "dns hijack::" + systemHost.toString());
				}

				InetAddress address = dnspodCache.get(host);
				if (address == null) {
					address = getHostAddress(host);
					if (address != null) {
						HttpUtils.printLog(-1, false, "getDnspod ip:" + address.toString());
						dnspodCache.put(host, address);
					} else {
						HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_DNSPOD_FAIL,
								host);
					}
				}

				if (address != null) {
					if (systemHost != null) {
						HttpUtils.printLog(-1, false, "fixdns:" + systemHost.toString() + "->" + address.toString());
					}
					HttpUtils.reportMonitor(
							HttpConstants.NET_ERROR_LOG_TYPE_DNS_HIJACK, host,
							systemHost, true);
					return Collections.singletonList(address);
				} else {
					HttpUtils.reportMonitor(
							HttpConstants.NET_ERROR_LOG_TYPE_DNS_HIJACK, host,
							systemHost, false);
				}
			}
		}

		// Reached when no list applies to the host, when the answer is in the list, or when the
		// hijack path found no address.
		if (systemHost != null) {
			return Collections.singletonList(systemHost);
		} else {
			InetAddress address = dnspodCache.get(host);
			if (address == null) {
				address = getHostAddress(host);
			}

			if (address != null) {
				return Collections.singletonList(address);
			} else if (baseDnsMap.containsKey(host)) {
				return baseDnsMap.get(host);
			} else{
				return Dns.SYSTEM.lookup(host);
			}
		}
	}

	/**
	 * Runs on TaskExecutor. A null result leaves the old cached entry in place, and any throwable
	 * is reported as a DNS failure instead of propagating.
	 */
	private static class HostResolveTask implements Runnable {

		private String mAddress;

		public HostResolveTask(String address) {
			mAddress = address;
		}

		@Override
		public void run() {
			if (!TextUtils.isEmpty(mAddress)) {
				try {
					InetAddress inetAddr = CommonUtils
							.getAddressByName(mAddress);
					if (inetAddr != null) {
						localDnsCache.put(mAddress, inetAddr);
					}
				} catch (Throwable e) {
					HttpUtils.reportMonitor(
							HttpConstants.NET_ERROR_LOG_TYPE_DNS_FAIL, mAddress);
				}
			}
		}
	}

}
