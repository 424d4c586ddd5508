package qrcode;

/**
 * The server's word on a code it can't use.
 */
public class ErrorItem {
    public String mErrorMsg;
}
