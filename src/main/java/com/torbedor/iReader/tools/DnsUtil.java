package com.torbedor.iReader.tools;

import java.util.List;
import java.util.Random;

public class DnsUtil {

	/** One of the active network's DNS servers, picked at random, or "" when it has none. */
	public static String getRadomDNSServer() {
		List<String> servers = NetUtil.getDnsServers();
		return servers.isEmpty() ? "" : servers.get(new Random().nextInt(servers.size()));
	}
}
