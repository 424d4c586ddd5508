// Stand-in for the network SDK's request settings.
package anetwork.channel.entity;

import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;

import java.util.Map;

public interface j_2 {
    String getSeqNo();

    RequestStatistic getStatistic();

    String getUrlString();

    Map<String, String> getHeaders();

    int getWaitTimeout();

    Request getAwcnRequest();

    void setAwcnRequest(Request request);
}
