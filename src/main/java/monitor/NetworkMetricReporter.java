package monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络指标上报的开关与域名列表，由 DNS 配置下发
 */
public class NetworkMetricReporter {

    public static volatile boolean mEnabled = false;

    public static volatile List<String> mHosts = new ArrayList<>();
}
