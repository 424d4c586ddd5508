// Stand-in for the network SDK's error codes: the message of each code that its callers use.
package anet.channel.util;

public class ErrorConstant {

    public static String getErrMsg(int code) {
        switch (code) {
            case -202:
                return "request timed out";
            case -204:
                return "request cancelled";
            default:
                return "unknown error " + code;
        }
    }
}
