/*
 * Sorts scanned text and zxing formats, and turns the server's JSON Data into BarcodeBookItem,
 * LinkItem or ErrorItem objects. The is* methods are separate static tests. The parser* methods
 * read one JSON object each, and missing keys give opt defaults rather than exceptions.
 */
package qrcode;

import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.app.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.wifi.WifiServerManager;

/**
 * Sorts what a scan read, and reads the server's answers about it ("Data" of an "Action").
 */
public class BarcodeParser {

    public static boolean is1DBarcode(BarcodeFormat format) {
        // A null format throws NullPointerException, as a switch on a null enum does. Every format
        // not listed, 2D ones included, gives false.
        switch (format) {
            case EAN_13:
            case EAN_8:
            case UPC_A:
            case UPC_E:
            case CODE_39:
            case CODE_93:
            case CODE_128:
            case ITF:
            case CODABAR:
                return true;
            default:
                return false;
        }
    }

    public static boolean is2DBarcode(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:
            case DATA_MATRIX:
            case PDF_417:
            case AZTEC:
                return true;
            default:
                return false;
        }
    }

    /** An address on the app's own server. */
    public static boolean isIreaderProtocol(String text) {
        // A plain prefix match; null or empty text gives false.
        return !TextUtils.isEmpty(text) && text.startsWith(URL.URL_BASE_PHP);
    }

    /** The address of another phone's Wi-Fi transfer server. */
    public static boolean isWifiSendBook(String text) {
        // Null and non-http text are turned away here, before Uri.parse sees them.
        if (!isHttpProtocol(text)) {
            return false;
        }
        Uri uri = Uri.parse(text);
        // Uri.getPort yields -1 for text with no explicit port, and that -1 is what gets compared.
        return uri.getPort() == WifiServerManager.wifiSendPort;
    }

    public static boolean isHttpProtocol(String text) {
        return text != null && (text.startsWith("http://") || text.startsWith("https://"));
    }

    /** Books of a "QRDownload": Data holds them as "Books", or is one book itself. */
    public static ArrayList<BarcodeBookItem> parserBookInfo(JSONObject data) {
        ArrayList<BarcodeBookItem> items = new ArrayList<>();
        JSONArray books = data.optJSONArray("Books");
        // With no "Books" array, data itself is wrapped as a one-element array, so the one loop
        // handles both shapes.
        if (books == null) {
            books = new JSONArray().put(data);
        }
        for (int i = 0; i < books.length(); i++) {
            JSONObject json = books.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array
            // or empty.
            if (json == null) {
                continue;
            }
            BarcodeBookItem item = new BarcodeBookItem();
            item.jsonBook = json;
            item.mBookID = json.optInt("BookId");
            item.mBookName = json.optString("BookName");
            // FileName falls back to BookName when absent: {"BookName":"A"} gives mFileName "A".
            item.mFileName = json.optString("FileName", item.mBookName);
            item.mDownloadURL = json.optString("DownloadUrl");
            item.mBookType = json.optInt("BookType");
            item.mDownloadType = json.optInt("DownloadType");
            item.mResourceName = json.optString("ResourceName");
            item.mResourceId = json.optString("ResourceId");
            item.mResourceType = json.optString("ResourceType");
            item.mResourceVersion = json.optString("ResourceVersion");
            items.add(item);
        }
        return items;
    }

    public static LinkItem parserLink(JSONObject data) {
        LinkItem item = new LinkItem();
        // Missing "Type" or "Url" give empty strings.
        item.mLinkType = data.optString("Type");
        item.mDownloadURl = data.optString("Url");
        return item;
    }

    public static ErrorItem parserError(JSONObject data) {
        String msg = data.optString("Msg");
        // An empty or missing "Msg" returns null, so callers must check for null.
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        ErrorItem item = new ErrorItem();
        item.mErrorMsg = msg;
        return item;
    }
}
