// Stand-in for the network SDK's per-request statistic.
package anet.channel.statist;

public class RequestStatistic {
    public long start;
    public int statusCode;
    public String msg;

    @Override
    public String toString() {
        return "RequestStatistic[statusCode=" + statusCode + ", msg=" + msg + ", start=" + start + "]";
    }
}
