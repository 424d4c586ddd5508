package neterror;

import com.torbedor.iReader.tools.NetUtil;

/** Pings a host a given number of times, for the network error report. */
public class NetPinger {

    private final int mCount;

    public NetPinger(int count) {
        mCount = count;
    }

    /** The ping's output for the host. */
    public String exec(String host) {
        StringBuffer out = new StringBuffer();
        NetUtil.ping(host, mCount, out);
        return out.toString();
    }
}
