package app.report;

import android.net.Uri;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.NetUtil;
import com.torbedor.iReader.tools.StorageUtil;

/** Checks that tell why a book failed to open, for the reports' user messages. */
public class ReportUtil {

    /** Whether the app's server answers a ping, i.e. the network is usable. */
    public static boolean ping() {
        String host = Uri.parse(URL.URL_BASE_PHP).getHost();
        return host != null && NetUtil.ping(host, 1, new StringBuffer());
    }

    public static boolean hasSdcard() {
        return StorageUtil.hasSdcard();
    }
}
