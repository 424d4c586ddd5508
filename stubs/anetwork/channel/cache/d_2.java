// Stand-in for the network SDK's cache lookup: no HTTP cache is installed, so none is found.
package anetwork.channel.cache;

import java.util.Map;

public class d_2 {

    public static Cache getCache(String url, Map<String, String> headers) {
        return null;
    }
}
