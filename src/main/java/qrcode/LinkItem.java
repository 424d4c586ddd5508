package qrcode;

/**
 * A link that a scanned code leads to: "inside" opens it in the app, else in a browser.
 */
public class LinkItem {
    public String mLinkType;
    public String mDownloadURl;
}
