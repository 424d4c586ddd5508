// Stand-in for the network SDK's finish event: the result code, its description and the statistics.
package anetwork.channel.aidl;

import anetwork.channel.statist.StatisticData;

public class DefaultFinishEvent {
    public final int code;
    public final String desc;
    public final StatisticData statisticData;

    public DefaultFinishEvent(int code, String desc, StatisticData statisticData) {
        this.code = code;
        this.desc = desc;
        this.statisticData = statisticData;
    }
}
