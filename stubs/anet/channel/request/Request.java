// Stand-in for the network SDK's HTTP request.
package anet.channel.request;

import java.util.Map;

public interface Request {
    String getSeq();

    Map<String, String> getHeaders();
}
