// Stand-in for the network SDK's statistics of a finished request.
package anetwork.channel.statist;

public class StatisticData {
    public int resultCode;
}
