/*
 * Gathers facts about the local network: connectivity, ping output, the wifi address and gateway,
 * an IPv4 address from the interfaces and the DNS servers of the active network. Most lookups fall
 * back to "" or an empty list instead of throwing, so a report can be built field by field.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.torbedor.iReader.app.APP;

/** Facts about the local network, for the network error reports. */
public class NetUtil {

	public static boolean isNetInvalid() {
		// Connectivity comes from NetworkUtil's active-network check.
		return !NetworkUtil.isNetworkAvailable();
	}

	/** Pings the host count times and appends ping's output to out; true when it answered. */
	public static boolean ping(String host, int count, StringBuffer out) {
		BufferedReader reader = null;
		try {
			// Passing an array runs ping directly without a shell, so the host stays one argument.
			Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(count), host});
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// The output is read to its end before waitFor, so a full output pipe can't stall the
			// process.
			while ((line = reader.readLine()) != null) {
				out.append(line).append('\n');
			}
			// Exit status 0 means ping got replies; any other status, or an exception whose text
			// is appended instead, gives false.
			return process.waitFor() == 0;
		} catch (Exception e) {
			out.append(e.toString());
			return false;
		} finally {
			FILE.close(reader);
		}
	}

	/** The wifi address of this device in dotted form. */
	public static String getLocalIpByWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The address int holds the first octet in its lowest byte, which intToIp reads first.
		return wifi == null ? "" : intToIp(wifi.getConnectionInfo().getIpAddress());
	}

	public static String getGateWayInWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi == null ? "" : intToIp(wifi.getDhcpInfo().gateway);
	}

	/** The first IPv4 address of a network interface that is not the loopback. */
	public static String getLocalIpByMobile() {
		try {
			// Interfaces and their addresses are walked in the order the system lists them and the
			// first match wins, so with several links up any of them may be the one returned.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return "";
	}

	/** "dns1" or "dns2": the first or second DNS server of the active network, or "". */
	public static String getLocalDNS(String name) {
		List<String> servers = getDnsServers();
		// Any name other than "dns2", null included, selects the first server.
		int index = "dns2".equals(name) ? 1 : 0;
		return index < servers.size() ? servers.get(index) : "";
	}

	static List<String> getDnsServers() {
		List<String> servers = new ArrayList<String>();
		// getActiveNetwork needs API 23 (M); older systems get an empty list and so "".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return servers;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = cm.getActiveNetwork();
			LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
			if (properties != null) {
				for (InetAddress address : properties.getDnsServers()) {
					servers.add(address.getHostAddress());
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return servers;
	}

	private static String intToIp(int ip) {
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}
}
