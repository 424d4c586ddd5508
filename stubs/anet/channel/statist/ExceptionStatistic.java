// Stand-in for the network SDK's statistic of a failed request.
package anet.channel.statist;

public class ExceptionStatistic {
    public final int resultCode;
    public final String msg;
    public final RequestStatistic requestStatistic;
    public final Throwable exception;

    public ExceptionStatistic(int resultCode, String msg, RequestStatistic requestStatistic, Throwable exception) {
        this.resultCode = resultCode;
        this.msg = msg;
        this.requestStatistic = requestStatistic;
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "ExceptionStatistic[resultCode=" + resultCode + ", msg=" + msg + ", " + requestStatistic + "]";
    }
}
