package qrcode;

import org.json.JSONObject;

/**
 * A book that a scanned code offers for the shelf, with the JSON it came in.
 */
public class BarcodeBookItem {
    public int mBookID;
    public String mBookName;
    public String mFileName;
    public String mDownloadURL;
    public int mBookType;
    public int mDownloadType;
    public String mResourceName;
    public String mResourceId;
    public String mResourceType;
    public String mResourceVersion;
    public JSONObject jsonBook;
}
