/*
 * Constant tables for the HTTP layer: request types, header names, error names and numeric codes,
 * listener event ids, finish types, network types, and the keys and types used in network error
 * reports. CachedHttpClient reacts to EVENT_ON_FINISH_STRING, EVENT_ON_ERROR and
 * EVENT_ON_CACHE_STRING. HttpDns passes the DNS report types to HttpUtils.reportMonitor.
 */
package com.torbedor.net;

public class HttpConstants {

    /**
     * Request method selectors, held as ints rather than method strings.
     */
    public static final int REQUEST_TYPE_GET = 0;
    public static final int REQUEST_TYPE_POST = 1;
    public static final int REQUEST_TYPE_HEAD = 2;


    /**
     * Request header names.
     */
    public static final String HTTP_UA = "User-Agent";
    public static final String HTTP_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_CONTENT_ENCODING = "Accept-Encoding";
    public static final String HTTP_ACCEPT = "Accept";


    /**
     * Response header names. HTTP_HEAD_RESP_CONTENTTYPE holds the same value as HTTP_CONTENT_TYPE.
     */
    public static final String HTTP_HEAD_RESP_CONTENTLENGTH = "Content-Length";
    public static final String HTTP_HEAD_RESP_CONTENTTYPE = "Content-Type";
    public static final String HTTP_HEAD_RESP_DATE = "Date";
    public static final String HTTP_HEAD_RESP_LASTMODIFIED = "Last-Modified";
    public static final String HTTP_HEAD_RESP_SERVER = "Server";
    public static final String HTTP_HEAD_RESP_CONTENTENCODING = "Content-Encoding";
    public static final String HTTP_HEAD_RESP_CONTENTRANGE = "Content-Range";

    public static final String HTTP_HEAD_RESP_CACHECONTROL = "Cache-Control";
    public static final String HTTP_HEAD_RESP_EXPIRES = "Expires";
    public static final String HTTP_HEAD_RESP_ETAG = "Etag";


    /**
     * Readable error names. They are not paired one to one with the ERROR_CODE_ ints below:
     * ERROR_STATUS_304 has no code, and ERROR_CODE_LOCATION has no name.
     */
    public static final String ERROR_URL = "url error";
    public static final String ERROR_CONNECT_TIMEOUT = "connect timeout";
    public static final String ERROR_RECV_TIMEOUT = "recv timeout";
    public static final String ERROR_STATUS_304 = "status 304 error";
    public static final String ERROR_STATUS_UNKNOW = "status unknow error";
    public static final String ERROR_STATUS_481 = "status 481 error";
    public static final String ERROR_STATUS_4XX = "status 4xx error";
    public static final String ERROR_STATUS_5XX = "status 5xx error";
    public static final String ERROR_STATUS = "status parse error";
    public static final String ERROR_REQUEST_HEADER = "requst header error";
    public static final String ERROR_RESPONSE_HEADER = "response header error";
    public static final String ERROR_RECV_BODY = "recv body error";
    public static final String ERROR_FILE_WRITE = "file write error";
    public static final String ERROR_WML = "wml error";
    public static final String ERROR_CHUNKED = "chunked error";
    public static final String ERROR_NET_INVALID = "net invalid";
    public static final String ERROR_GZIP_FAIL = "gzip fail";
    public static final String ERROR_LOCATION_MAX = "location max";
    public static final String ERROR_DNS_FAIL = "dns fail";


    /**
     * Event ids passed as the message argument of listener callbacks; they run from 0 to 13 with 2
     * unused. In CachedHttpClient, EVENT_ON_FINISH_STRING with a String payload triggers a cache
     * save, and EVENT_ON_ERROR closes the entry.
     */
    public static final int EVENT_ON_ERROR = 0;
    @Deprecated
    public static final int EVENT_ON_CONNECT = 1;
    @Deprecated
    public static final int EVENT_ON_SEND = 3;
    public static final int EVENT_ON_RECV = 4;
    public static final int EVENT_ON_FINISH_STRING = 5;
    public static final int EVENT_ON_FINISH_BYTE_ARRAY = 6;
    public static final int EVENT_ON_FINISH_FILE = 7;
    public static final int EVENT_ON_FILE_WRITE = 8;
    public static final int EVENT_ON_FINISH_304 = 9;
    public static final int EVENT_ON_RESP_HEAD = 10;
    public static final int EVENT_ON_HTTPS_ERR_STATUS = 11;
    /**
     * CachedHttpClient.onPost emits this with the stored body before it sends the network request.
     */
    public static final int EVENT_ON_CACHE_STRING = 12;
    public static final int EVENT_ON_FINISH_OBJECT = 13;


    /**
     * Result form selectors, numbered from 0.
     */
    public static final int FINISH_TYPE_STRING = 0;
    public static final int FINISH_TYPE_BYTE_ARRAY = 1;
    public static final int FINISH_TYPE_FILE = 2;
    public static final int FINISH_TYPE_HEAD = 3;


    public static final int STATUS_CODE_699 = 699;


    /**
     * Network type ids: -1 marks no usable network, and the others run from 0 to 11.
     */
    public static final int NET_TYPE_INVALID = -1;
    public static final int NET_TYPE_CMWAP = 0;
    public static final int NET_TYPE_CMNET = 1;
    public static final int NET_TYPE_UNIWAP = 2;
    public static final int NET_TYPE_WIFI = 3;
    public static final int NET_TYPE_3G_CMWAP = 4;
    public static final int NET_TYPE_3G_CMNET = 5;
    public static final int NET_TYPE_4G_CMWAP = 6;
    public static final int NET_TYPE_4G_CMNET = 7;
    public static final int NET_TYPE_UNINET = 8;
    public static final int NET_TYPE_CTWAP = 9;
    public static final int NET_TYPE_CTNET = 10;
    public static final int NET_TYPE_CTLTE = 11;

    public static final String HTTP_CMWAP_GATEWAY_IP = "10.0.0.172";
    public static final String HTTP_CTWAP_GATEWAY_IP = "10.0.0.200";

    /**
     * Numeric error codes start at 1, so 0 never stands for an error here.
     */
    public static final int ERROR_CODE_URL = 1;
    public static final int ERROR_CODE_REQUEST_HEADER = 2;
    public static final int ERROR_CODE_CONNECT_TIMEOUT = 3;
    public static final int ERROR_CODE_RECV_TIMEOUT = 4;
    public static final int ERROR_CODE_STATUS = 5;
    public static final int ERROR_CODE_STATUS_4XX = 6;
    public static final int ERROR_CODE_STATUS_5XX = 7;
    public static final int ERROR_CODE_STATUS_UNKNOW = 8;
    public static final int ERROR_CODE_STATUS_481 = 9;
    public static final int ERROR_CODE_RECV_BODY = 10;
    public static final int ERROR_CODE_RESPONSE_HEADER = 11;
    public static final int ERROR_CODE_FILE_WRITE = 12;
    public static final int ERROR_CODE_WML = 13;
    public static final int ERROR_CODE_CHUNKED = 14;
    public static final int ERROR_CODE_LOCATION_MAX = 15;
    public static final int ERROR_CODE_GZIP_FAIL = 16;
    public static final int ERROR_CODE_LOCATION = 17;
    public static final int ERROR_CODE_DNS_FAIL = 18;

    /**
     * Field keys for a network error report.
     */
    public static final String NET_ERROR_LOG_PARAM_TYPE = "type";
    public static final String NET_ERROR_LOG_PARAM_ERROR_NAME = "error_name";
    public static final String NET_ERROR_LOG_PARAM_ERROR_DETAIL = "error_detail";
    public static final String NET_ERROR_LOG_PARAM_FIXED = "fixed";
    public static final String NET_ERROR_LOG_PARAM_HOST = "host";
    public static final String NET_ERROR_LOG_PARAM_IP = "ip";
    public static final String NET_ERROR_LOG_PARAM_API = "api";
    public static final String NET_ERROR_LOG_PARAM_QUERY = "query";
    public static final String NET_ERROR_LOG_PARAM_STATUS_CODE = "code";
    public static final String NET_ERROR_LOG_PARAM_STATUS_PING = "ping";
    public static final String NET_ERROR_LOG_PARAM_STATUS_LOCALIP = "localIP";
    public static final String NET_ERROR_LOG_PARAM_STATUS_LOCALDNS = "localDNS";
    public static final String NET_ERROR_LOG_PARAM_STATUS_TRACEROUTE = "traceroute";
    public static final String NET_ERROR_LOG_PARAM_STATUS_LOCALGATEWAY = "localGateway";
    public static final String NET_ERROR_LOG_PARAM_MORE = "more";

    /**
     * Report type ids. HttpDns sends DNS_HIJACK when a system answer is outside the configured
     * list, DNSPOD_FAIL when the HTTP DNS query yields no address, and DNS_FAIL when a background
     * re-resolve throws.
     */
    public static final int NET_ERROR_LOG_TYPE_DNS_HIJACK = 1;
    public static final int NET_ERROR_LOG_TYPE_CONN_TIMEOUT = 2;
    public static final int NET_ERROR_LOG_TYPE_UNGZIP_ERROR = 3;
    public static final int NET_ERROR_LOG_TYPE_STATUS_CODE = 4;
    public static final int NET_ERROR_LOG_TYPE_DNS_FAIL = 5;
    public static final int NET_ERROR_LOG_TYPE_DNSPOD_FAIL = 6;
    public static final int NET_ERROR_LOG_TYPE_HTTPS_STATUS_CODE = 7;

    /**
     * Catch-all report types, kept apart from the 1 to 7 range above.
     */
    public static final int NET_ERROR_LOG_TYPE_HTTPS_ORTHER = 998;
    public static final int NET_ERROR_LOG_TYPE_OTHER = 999;
    /**
     * The only non-final member: mutable static state shared by every user of the class.
     */
    public static long mRespServerDateLen;
}
