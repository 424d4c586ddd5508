/*
 * Requests an order URL once per execute and reports the outcome to observers at most once per
 * run. Success carries the response body; failure is reported on no network, an error event, a
 * redirect handed to ExternalIntentHandler, cancel or pause. The key is derived from the URL after
 * params are appended, and the book id is parsed from its bid parameter.
 */
package app.serialepub.task;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.Entrance.ExternalIntentHandler;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;

class FeeTask extends BaseTask {
    private String url;
    private HttpChannel channel;
    /**
     * Response string taken from event 5 and sent as the success argument.
     */
    protected String result;
    /**
     * Set by whichever of notifyTaskFail or notifyTaskFinish runs first, so later calls in the
     * same run are ignored; execute clears it.
     */
    private boolean finished;

    public FeeTask(String orderUrl) {
        if (StringUtil.isEmptyNull(orderUrl)) {
            throw new RuntimeException("orderUrl can not be null");
        }
        // getKey and getBookId both read this appended form, not the orderUrl that was passed in.
        this.url = URL.appendURLParam(orderUrl);
    }

    @Override
    public String getKey() {
        return "FeeTask_" + url;
    }

    @Override
    protected int getBookId() {
        // Example: "...?bid=123&p=1" gives 123. The result stays 0 when "bid=" is missing or sits
        // at index 0, when no '&' follows it (bid is the last param), or when the text between is
        // not an int.
        int bookId = 0;
        String bid = "bid=";
        int startIndex = url.indexOf(bid);
        if (startIndex > 0) {
            startIndex += bid.length();
            int endIndex = url.indexOf("&", startIndex);
            if (endIndex > startIndex) {
                try {
                    bookId = Integer.parseInt(url.substring(startIndex, endIndex));
                } catch (Exception e) {
                }
            }
        }
        return bookId;
    }

    @Override
    public void execute() {
        // Cleared before anything can notify, so a re-run can report again.
        finished = false;
        super.execute();
        // Drops a channel left from a previous run before a new one replaces it.
        if (channel != null) {
            channel.cancel();
        }
        // 无网
        if (Device.getNetType() == -1) {
            notifyTaskFail();
            return;
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest client, int eventId, Object param) {
                switch (eventId) {
                    case 0:
                        notifyTaskFail();
                        break;
                    case 5:
                        result = (String) param;
                        notifyTaskFinish();
                        break;
                    case 10: {
                        try {
                            // The param is read as a header map only when the channel reports a
                            // location status. A location containing "hybrid" is opened as an
                            // intent, and the task then fails and cancels; any other location is
                            // ignored.
                            if (channel != null && channel.isLocaltionStatus()) {
                                HashMap<String, String> map = (HashMap<String, String>) param;
                                String location = map.get("location");
                                if (!StringUtil.isEmptyNull(location)
                                        && location.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    Uri uri = Uri.parse(location);
                                    intent.setData(uri);
                                    ExternalIntentHandler.onNewHandler(null, intent, LauncherByType.ORDER);
                                    APP.hideProgressDialog();
                                    // Failing first sets finished, so the notifyTaskFail inside
                                    // cancel does nothing.
                                    notifyTaskFail();
                                    cancel();
                                }
                            }
                        } catch (Exception exp) {
                            // Any exception here, for example a param that is not a HashMap, fails
                            // the task and is reported to CrashHandler.
                            notifyTaskFail();
                            if (exp != null) {
                                CrashHandler.throwCustomCrash(exp);
                                exp.printStackTrace();
                            }
                        }
                    }
                    break;

                }
            }
        });
        channel.getUrlString(url);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Failure is notified only when a channel exists, and nulling it makes a second cancel or
        // pause silent; pause fails the task the same way cancel does.
        if (channel != null) {
            channel.cancel();
            notifyTaskFail();
            channel = null;
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (channel != null) {
            channel.cancel();
            notifyTaskFail();
            channel = null;
        }
    }

    @Override
    protected void notifyTaskFail() {
        if (!finished) {
            finished = true;
            super.notifyTaskFail();
        }
    }

    @Override
    public void notifyTaskFinish() {
        if (!finished) {
            finished = true;
            setChanged();
            notifyObservers(true, result);
        }
    }
}
