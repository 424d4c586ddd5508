/*
 * Runs one OkHttp request per call and reports its outcome to an HttpEventListener as numbered
 * events. Each public get* entry point records the request mode in instance fields (post data,
 * body parameters, target file, resume and conditional flags) and then calls performRequest.
 * performRequest builds headers and body, installs an intercept listener on the per-request
 * NetRequestInfo to capture status, redirect location and response headers, then runs the call
 * synchronously or enqueues it. handleResponse sends a string, byte array, file progress, 304 or
 * error event according to the finish type, and handleError removes the target file unless
 * resuming. Fields set by one call stay on the instance and are read by later calls, and cancel()
 * nulls the call so isCanceled stays true until a new request starts.
 */
package com.torbedor.net;

import android.text.TextUtils;

import interceptor2.InterceptListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

/**
 * 单次http请求的实体类, 父类中{@link BaseRequestCore#getDefaultNetWork()}提供网络的默认实现, 子类可根据业务覆写
 * 均用OKhttp3实现
 */

public abstract class BaseHttpRequest extends BaseRequestCore {

    /**
     * Receives every outcome event; performRequest's no-network and empty-url exits call it
     * directly, so set it before starting a request.
     */
    protected HttpEventListener mHttpEventListener;

    /**
     * Per-request NetRequestInfo, attached as the OkHttp request tag and handed to
     * HttpUtils.buildHttpClient; it carries the channel id, retry count, default URL, net flags,
     * intercept listener and response code and size for this instance.
     */
    public NetRequestInfo mHttpChannelTag;
    /**
     * Default read buffer of 32768 bytes (32 KB) for file writes, replaceable through
     * setRecvBufSize.
     */
    private static final int DEFAULT_BUFFER_SIZE = 32768;
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private int mRequestType = HttpConstants.REQUEST_TYPE_GET; // 请求类型(get | post | head)
    private int mFinishType = HttpConstants.FINISH_TYPE_STRING; // 完成回调时类型(String | byte[] | file | head)
    /**
     * Copied into the channel tag on each performRequest; setMaxRetryCount keeps it at 1 or more.
     */
    private int mMaxRetryCount = 3;
    /**
     * Shared by all instances and only changed under the class lock in init, so each instance gets
     * a distinct, increasing channel id.
     */
    private static long sChannelSeq = 0L; // 请求通道唯一标识
    private HttpExceptionListener mHttpExceptionListener;
    /**
     * Written both by the intercept listener and by handleResponse; isLocaltionStatus reads it.
     */
    private int mResponseCode;
    /**
     * Holds filterUrl's result and is overwritten by a redirect Location seen in the intercept
     * listener, so getCdnUrl may return the redirect target.
     */
    private String mCdnUrl;
    private int mRecvBufSize = DEFAULT_BUFFER_SIZE;
    private Object mAddedData; // 可设置一任意数据(需要时使用)
    private boolean mUseFilePost = false; // 二进制post数据并下载文件
    private String mFilePathName;
    private boolean mFileContinue; // 是否为断点续传
    /**
     * Byte total added up across reads in writeResponseToFile and reported as fileWriteLength;
     * nothing in this class sets it back to 0.
     */
    private int mWrittenLength = 0;
    /**
     * Body length of the current download cast to int; -1 when the server gives no length, and
     * after a Range request it is only the remaining part, not the whole file.
     */
    private int mFileSize;
    /**
     * Null until performRequest creates the call and again after cancel(); isCanceled treats null
     * as canceled, which silences error events.
     */
    private Call mCall;
    /**
     * mHost and mUrlPath come from the built request and are passed to HttpUtils.reportMonitor on
     * failures.
     */
    public String mHost; // 访问的服务器域名
    public String mUrlPath;
    /**
     * Insertion order is kept and keys are case-sensitive, so the Range and Content-Type lookups
     * need that exact spelling, and two spellings of one name are both sent.
     */
    private Map<String, String> mRequestHeaders = new LinkedHashMap<String, String>();// 发送的信息头
    /**
     * Filled by saveResponseHeaders with lowercase names; entries from an earlier response on the
     * same instance stay unless a new one has the same name.
     */
    private Map<String, String> mResponseHeaders = new LinkedHashMap<String, String>();// 接受的响应头
    /**
     * The Map overloads of getUrlString, getUrlStringSync and getUrlFilePost replace this with the
     * caller's own map, so later addBodyParameter calls write into that map.
     */
    private Map<String, String> mBodyParameters = new HashMap<String, String>();// 每次请求特殊参数
    private byte[] mPostData;  // 二进制postData如不设置内部默认启动表单post以mBodyParameters传参
    /**
     * Conditional download mode: performRequest keeps the existing file, handleResponse deletes it
     * only when a 2xx body arrives, and the response's last-modified value lands in mLastModified.
     */
    private boolean mUseLastModified;
    private String mLastModified;

    /**
     * Uses BaseRequestCore's getDefaultNetWork as the network source.
     */
    public BaseHttpRequest() {
        super();
        init(getDefaultNetWork());
    }

    public BaseHttpRequest(NetWork net) {
        super();
        init(net);
    }

    /**
     * Sets up logging and the network, then assigns the channel id under the class lock because
     * sChannelSeq is static; for example the first instance logs the first-channel marker and gets
     * id 1, the third gets 3.
     */
    private void init(NetWork network) {
        mLog = createLog();
        HttpUtils.setLogIfAbsent(mLog);
        mNetWork = network;
        synchronized (BaseHttpRequest.class) {
            if (mHttpChannelTag == null) {
                mHttpChannelTag = new NetRequestInfo();
            }
            if (sChannelSeq == 0) {
                HttpUtils.printLog(1L, false, "===ApplicationFirstChannel===");
            }
            sChannelSeq += 1;
            mHttpChannelTag.mChannelId = sChannelSeq;
        }
    }

    /**
     * 设置任意一个Tag, 保存在请求通道信息中
     *
     * @param tag 由具体业务方提供,一般请求之前设置
     */
    public void setHttpTag(Object tag) {
        if (mHttpChannelTag == null) {
            mHttpChannelTag = new NetRequestInfo();
        }

        // performRequest attaches this NetRequestInfo object as the OkHttp request tag, so the
        // value is reachable from code that reads that tag.
        mHttpChannelTag.mOkHttpTag = tag;
    }

    /**
     * 添加此次请求所需的单个信息头字段
     */
    public void setRequestProperty(String field, String newValue) {
        // A second value for the same field replaces the first; buildHeaders sends every entry.
        mRequestHeaders.put(field, newValue);
    }

    /**
     * 添加此次请求所需的信息头字段集合
     */
    public void setRequestProperty(Map<String, String> reqHeaders) {
        if (reqHeaders != null) {
            for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
                mRequestHeaders.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 每次请求单个key-value
     */
    public void addBodyParameter(String key, String value) {
        mBodyParameters.put(key, value);
    }

    /**
     * 每次请求key-value集合 无则为null
     */
    public void addBodyParameter(HashMap<String, String> queryParameter) {
        if (queryParameter != null) {
            for (Map.Entry<String, String> entry : queryParameter.entrySet()) {
                mBodyParameters.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 获取当前Response返回的响应头字段
     *
     * @param field 大小写不敏感
     * @return 当前Response返回的field对应的value
     */
    public String getResponseProperty(String field) {
        // Lowercased to match the keys saveResponseHeaders writes; a null field throws
        // NullPointerException.
        String responsePropertyStr = mResponseHeaders.get(field.toLowerCase());
        return responsePropertyStr;
    }

    /**
     * 供业务层解析返回信息,如cookie的获取等
     */
    public Map<String, String> getResponseProperty() {
        // Returns the live map, not a copy; the intercept listener fills it only when an
        // HttpEventListener is set.
        return mResponseHeaders;
    }

    /**
     * 接收business返回消息
     */
    public void setOnHttpEventListener(HttpEventListener httpEventListener) {
        mHttpEventListener = httpEventListener;
    }
    
    public void setOnHttpExceptionListener(HttpExceptionListener listener) {
        mHttpExceptionListener = listener;
    }
    
    /**
     * 白名单内的域名保留证书校验
     */
    protected boolean isTrustedHost(String host) {
        // The default answer comes from HttpUtils; subclasses may override it.
        return HttpUtils.isTrustedHost(host);
    }

    /**
     * 默认GET直连不读取文件异步方式
     */
    public void getUrlString(String url) {
        // The result arrives asynchronously as EVENT_ON_FINISH_STRING with the whole body as a
        // String.
        performRequest(false, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_STRING);
    }

    /**
     * 默认POST直连不读取文件异步方式
     */
    public void getUrlString(String url, byte[] postData) {
        // buildRequestBody sends mPostData ahead of any body parameters; without a Content-Type
        // header it is labelled application/x-www-form-urlencoded. The array stays set for later
        // requests on this instance.
        mPostData = postData;
        performRequest(false, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_STRING);
    }

    /**
     * 默认POST直连不读取文件异步方式
     */
    public void getUrlString(String url, Map<String, String> bodyParameterMap) {
        // Sent as a url-encoded form unless mPostData is already set on this instance, which takes
        // precedence.
        mBodyParameters = bodyParameterMap;
        performRequest(false, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_STRING);
    }

    /**
     * 默认GET直连不读取文件同步方式(结果走HttpEventListener)
     */
    public void getUrlStringSync(String url) {
        // Runs mCall.execute on the calling thread, so listener events fire on that thread before
        // this method returns.
        performRequest(true, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_STRING);
    }

    /**
     * 默认POST直连不读取文件同步方式(结果走HttpEventListener)
     */
    public void getUrlStringSync(String url, byte[] postData) {
        mPostData = postData;
        performRequest(true, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_STRING);
    }

    /**
     * 默认POST直连不读取文件同步方式(结果走HttpEventListener)
     */
    public void getUrlStringSync(String url, Map<String, String> bodyParameterMap) {
        mBodyParameters = bodyParameterMap;
        performRequest(true, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_STRING);
    }

    /**
     * 默认GET直连不读取文件方式(不压缩)
     */
    @Deprecated
    public void getUrlByteArray(String url) {
        // Asking for identity encoding requests an uncompressed body; the header stays in
        // mRequestHeaders for later calls on this instance.
        mRequestHeaders.put("Accept-Encoding", "identity");
        performRequest(false, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_BYTE_ARRAY);
    }

    /**
     * 默认GET直连不读取文件方式
     */
    public void getUrlByteArrayNew(String url) {
        // Leaves Accept-Encoding to OkHttp's defaults, unlike the deprecated getUrlByteArray.
        performRequest(false, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_BYTE_ARRAY);
    }

    /**
     * 二进制post示例(不压缩)
     */
    @Deprecated
    public void getUrlByteArray(String url, byte[] postData) {
        mPostData = postData;
        mRequestHeaders.put("Accept-Encoding", "identity");
        performRequest(false, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_BYTE_ARRAY);
    }

    /**
     * 二进制post示例
     */
    public void getUrlByteArrayNew(String url, byte[] postData) {
        mPostData = postData;
        performRequest(false, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_BYTE_ARRAY);
    }

    /**
     * 默认HEAD直连不读取文件方式
     */
    public void getUrlHead(String url) {
        // handleResponse has no branch written for FINISH_TYPE_HEAD, so the headers reach the
        // listener through EVENT_ON_RESP_HEAD from the intercept listener.
        performRequest(false, url, HttpConstants.REQUEST_TYPE_HEAD, HttpConstants.FINISH_TYPE_HEAD);
    }

    /**
     * 默认GET方式直连文件
     * 目录不存在自动创建
     * 不进行断点续传,先删除原有文件
     */
    public void getUrlFile(String url, String filePathName) {
        // With resume off, performRequest deletes any existing file first; writeResponseToFile
        // appends, so this yields a fresh copy.
        mFilePathName = filePathName;
        mFileContinue = false;
        performRequest(false, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_FILE);
    }

    /**
     * 默认GET方式直连文件
     * 目录不存在自动创建
     * 不进行断点续传强制重下文件
     */
    public void getUrlFileLastModified(String url, String filePathName, String lastModifiedFlag) {
        mFilePathName = filePathName;
        mFileContinue = false;
        mUseLastModified = true;
        // The header is only added for a non-empty flag; a 304 reply then leaves the local file
        // untouched and sends EVENT_ON_FINISH_304.
        if (lastModifiedFlag != null && lastModifiedFlag.length() > 0)
            setRequestProperty("If-Modified-Since", lastModifiedFlag);
        performRequest(false, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_FILE);
    }

    /**
     * 默认GET方式直连文件
     * 目录不存在自动创建
     * 断点默认从文件末尾开始
     */
    public void getUrlFileContinue(String url, String filePathName) {
        mFilePathName = filePathName;
        mFileContinue = true;
        // File.length gives 0 for a missing file, so no Range is sent and the download starts at
        // byte 0; with 1000 bytes on disk the header is bytes=1000- and new bytes are appended.
        long existLength = new File(filePathName).length();
        if (existLength > 0 && !mRequestHeaders.containsKey("Range")) { // 调用方已给出的区间不改
            setRequestProperty("Range", "bytes=" + existLength + "-");
        }
        performRequest(false, url, HttpConstants.REQUEST_TYPE_GET, HttpConstants.FINISH_TYPE_FILE);
    }

    /**
     * 默认POST方式二进制post数据直连文件,无断点续传
     */

    public void getUrlFilePost(String url, byte[] postData, String filePathName) {
        mPostData = postData;
        mFilePathName = filePathName;
        mFileContinue = false;
        // Marks the POST as a download, not a form upload: the target is deleted first and the
        // body is written to filePathName.
        mUseFilePost = true;
        performRequest(false, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_FILE);
    }

    /**
     * 文件上传post,参数以表单key value形式提交
     *
     * @param isDel 出错时是否删除该文件
     */
    public void getUrlFilePost(String url, Map<String, String> queryParameter, String filePathName, boolean isDel) {
        mBodyParameters = queryParameter;
        mFilePathName = filePathName;//上传的图片
        // isDel true clears mFileContinue so handleError and write failures delete the local file;
        // false keeps it. The file is sent as the pic part and the reply comes back as a string
        // event.
        mFileContinue = (!isDel);
        performRequest(false, url, HttpConstants.REQUEST_TYPE_POST, HttpConstants.FINISH_TYPE_FILE);
    }

    /**
     * 取消请求
     */
    public void cancel() {
        // isCanceled is true when mCall is null, so calling before any request or a second time
        // does nothing; nulling mCall makes later isCanceled checks true, so in-flight callbacks
        // send no error event.
        if (!isCanceled()) {
            mCall.cancel();
            mCall = null;
            HttpUtils.printLog(mHttpChannelTag.mChannelId, false, "cancel ");
        }
    }

    /**
     * 此处接口设置无效
     */
    @Deprecated
    public void enableGZip() {
    }

    /**
     * 获取响应头中内容长度
     */
    public int getContentLength() {
        // Returns 0 when the header is missing, empty or not an int; for example a length of
        // 3000000000 overflows parseInt and also yields 0.
        int contentLen = 0;
        String lenStr = mResponseHeaders.get("content-length");
        try {
            if (!TextUtils.isEmpty(lenStr)) {
                contentLen = Integer.parseInt(lenStr);
            }
        } catch (Exception e) {
            HttpUtils.printLog(mHttpChannelTag.mChannelId, true, "parse content-length err:" + e.getMessage());
        }

        return contentLen;
    }

    /**
     * 根据响应码判定当前状态,以支持302 301跳转
     */
    public boolean isLocaltionStatus() {
        // Covers 301, 302 and 303; the intercept listener checks this to pick up the Location
        // header.
        return ((mResponseCode == HttpURLConnection.HTTP_MOVED_PERM)
                || (mResponseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                || (mResponseCode == HttpURLConnection.HTTP_SEE_OTHER));
    }

    /**
     * 提供单文件删除(外层控制或内部调用)
     */
    public void deleteFile() {
        // No-op without a path, so handleError can call it for string and byte requests too.
        if (mFilePathName == null || mFilePathName.length() == 0) {
            return;
        }

        FileHelper.deleteFile(mFilePathName);
    }

    public String getCdnUrl() {
        return mCdnUrl;
    }

    public Object getAddedData() {
        return mAddedData;
    }

    public void setAddedData(Object addedData) {
        this.mAddedData = addedData;
    }

    public void setRecvBufSize(int size) {
        // Zero or negative sizes are ignored; the new size takes effect when the next file write
        // allocates its buffer.
        if (size > 0) mRecvBufSize = size;
    }

    /**
     * Validates, builds and runs one request. No network or an empty url each send EVENT_ON_ERROR
     * and return before any field changes. Exceptions thrown here, including a failure of the sync
     * execute, go first to the HttpExceptionListener; a true return consumes them, otherwise a
     * not-canceled call logs, reports to HttpUtils.reportMonitor, sets flag 2 and prints the net
     * status.
     */
    private void performRequest(boolean isSync, String url, int requestType, int finishType) {
        try {
            if (mNetWork != null && mNetWork.getNetWorkType() == HttpConstants.NET_TYPE_INVALID) { // 优先无网络事件回调
                mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_ERROR, "net invalid");
                return;
            }

            if (FileHelper.isEmptyNull(url)) {
                mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_ERROR, "url is null");
                return;
            }

            // filterUrl's result is what gets requested; the untouched url is kept as mDefUrl on
            // the tag.
            mCdnUrl = filterUrl(url);  // url转换
            mRequestType = requestType;
            mFinishType = finishType;
            // 表单上传文件时不删除本地文件
            if (mRequestType != HttpConstants.REQUEST_TYPE_POST || mUseFilePost) {
                // A GET from getUrlFile deletes here, while getUrlFileContinue and
                // getUrlFileLastModified keep the file; form uploads never reach this check.
                if (finishType == HttpConstants.FINISH_TYPE_FILE && !mFileContinue && !mUseLastModified) { // 文件请求非断点续传且非条件请求时删除原有文件
                    deleteFile();
                }
            }

            Request.Builder requestBuilder = new Request.Builder().url(mCdnUrl).tag(mHttpChannelTag);
            mHttpChannelTag.mMaxRetryCount = mMaxRetryCount;
            mHttpChannelTag.mDefUrl = url;
            // Bit value 1 of mNetFlags marks a WiFi network; bit value 2 is set on each failure
            // path below.
            if (mNetWork != null && mNetWork.getNetWorkType() == HttpConstants.NET_TYPE_WIFI)
                mHttpChannelTag.mNetFlags |= 1;

            // Replaces the builder's header set wholesale with mRequestHeaders.
            Headers headers = buildHeaders();
            if (headers != null) {
                requestBuilder.headers(headers);
            }

            switch (mRequestType) {
                case HttpConstants.REQUEST_TYPE_GET:
                    requestBuilder = requestBuilder.get();
                    break;
                case HttpConstants.REQUEST_TYPE_POST:
                    requestBuilder = requestBuilder.post(buildRequestBody());
                    break;
                case HttpConstants.REQUEST_TYPE_HEAD:
                    requestBuilder = requestBuilder.head();
                    break;
            }

            // 设置各种响应拦截器
            mHttpChannelTag.mInterceptorListener = new InterceptListener() {
                @Override
                public void onInterceptRequest(Request request) {
                }

                // Runs on the response before its body is read: records the status, for
                // 301/302/303 takes the Location as the new mCdnUrl, then saves headers and sends
                // EVENT_ON_RESP_HEAD. Headers and last-modified are only saved when an
                // HttpEventListener is set.
                @Override
                public void onInterceptResponse(Response response) {
                    if (response != null) {
                        mResponseCode = response.code();
                        if (isLocaltionStatus()) { // 优先判断跳转
                            if (response.body() != null) {
                                try {
                                    // Reads the private headers field of RealResponseBody by
                                    // reflection; if the body is another type or the field is
                                    // absent, the cast or the get call throws and the exception is
                                    // only printed.
                                    Headers headers = (Headers) BaseHttpRequest.getField((RealResponseBody) response.body(), "headers");
                                    String location = headers.get("location");
                                    if (!TextUtils.isEmpty(location)) {
                                        mCdnUrl = location;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (mHttpEventListener != null) {
                            saveResponseHeaders(response.headers());
                            if (mUseLastModified)
                                mLastModified = mResponseHeaders.get("last-modified");
                            mHttpEventListener.onHttpEvent(BaseHttpRequest.this, HttpConstants.EVENT_ON_RESP_HEAD,
                                    mResponseHeaders);
                        }
                    }
                }
            };

            Request request = requestBuilder.build();
            HttpUrl httpUrl = request.url();
            // Taken from the built request so monitoring reports the filtered host and encoded
            // path.
            mHost = httpUrl.host();
            mUrlPath = httpUrl.encodedPath();
            // The client is built from the tag, so the tag's fields are set before this point.
            OkHttpClient client = HttpUtils.buildHttpClient(mHttpChannelTag);

            mCall = client.newCall(request);
            if (isSync) {
                // Sync mode: a thrown exception falls to the catch blocks below, where a
                // SocketTimeoutException gets its own timeout report type.
                Response response = mCall.execute();
                handleResponse(response);
            } else {
                // Async mode: OkHttp runs these callbacks on its own threads. A canceled call also
                // arrives in onFailure, where the isCanceled check stops any error event.
                mCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (mHttpExceptionListener == null || !mHttpExceptionListener.onHttpException(BaseHttpRequest.this, e)) {
                            if (!isCanceled()) {
                                handleError("call error:" + e);
                                HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_OTHER, mHttpChannelTag.mHostIp, e.toString(), mHost, mUrlPath, e);
                                mHttpChannelTag.mNetFlags |= 2;
                                HttpUtils.printNetStatus(mHttpChannelTag);
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResponse(response);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            if (mHttpExceptionListener == null || !mHttpExceptionListener.onHttpException(this, e)) {
                if (!isCanceled()) {
                    handleError("performRequest error:" + e);
                    HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_CONN_TIMEOUT, mHost, mHttpChannelTag.mHostIp,
                            mUrlPath, e.getMessage());
                    mHttpChannelTag.mNetFlags |= 2;
                    HttpUtils.printNetStatus(mHttpChannelTag);
                }
            }
        } catch (Throwable e) {
            if (mHttpExceptionListener == null || !mHttpExceptionListener.onHttpException(this, e)) {
                if (!isCanceled()) {
                    handleError("performRequest error:" + e);
                    HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_OTHER, mHttpChannelTag.mHostIp, e.toString(), mHost, mUrlPath, e);
                    mHttpChannelTag.mNetFlags |= 2;
                    HttpUtils.printNetStatus(mHttpChannelTag);
                }
            }
        }
    }

    /**
     * Names are lowercased and put overwrites, so repeated headers keep only the last value; two
     * Set-Cookie lines leave one set-cookie entry.
     */
    private void saveResponseHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            mResponseHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
        }
    }

    /**
     * True when no call exists, when OkHttp reports it canceled, or when the check throws; false
     * only for a live, uncanceled call.
     */
    private boolean isCanceled() {
        boolean isCanceled = true;
        try {
            if (mCall != null && !mCall.isCanceled()) {
                isCanceled = false;
            }
        } catch (Throwable e) {
        }

        return isCanceled;
    }

    /**
     * Turns one response into listener events and always closes it in finally, so the body cannot
     * be read after return. 2xx codes are handled by finish type; 304 sends EVENT_ON_FINISH_304,
     * codes 400 and up send an error, and other codes send no event from here.
     */
    private void handleResponse(Response response) {
        try {
            // A call canceled before its response arrives still goes through handleError, which
            // deletes a non-resumed file but sends no event.
            if (isCanceled()) {
                handleError("call is canceled");
                return;
            }

            mResponseCode = response.code();
            mHttpChannelTag.mResponseCode = mResponseCode;
            if (response.isSuccessful()) { // response所有的方法,实际只能被调用一次,stream不能重复读
                switch (mFinishType) {
                    case HttpConstants.FINISH_TYPE_STRING:
                        if (!isCanceled()) {
                            if (mHttpEventListener != null) {
                                // string() reads the whole body into memory; mResponseSize counts
                                // chars, so a UTF-8 body of one 2-byte character records 1.
                                String responseStr = response.body().string();
                                if (responseStr != null) {
                                    mHttpChannelTag.mResponseSize = responseStr.length();
                                }

                                mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_FINISH_STRING, responseStr);
                            }
                        }
                        break;
                    case HttpConstants.FINISH_TYPE_BYTE_ARRAY:
                        if (!isCanceled()) {
                            if (mHttpEventListener != null) {
                                byte[] responseByte = response.body().bytes();
                                if (responseByte != null) {
                                    mHttpChannelTag.mResponseSize = responseByte.length;
                                }

                                mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY, responseByte);
                            }
                        }
                        break;
                    case HttpConstants.FINISH_TYPE_FILE:
                        if (!mUseFilePost && mRequestType == HttpConstants.REQUEST_TYPE_POST && mFinishType == HttpConstants.FINISH_TYPE_FILE) { // 表单上传文件,响应为字符串
                            if (!isCanceled()) {
                                if (mHttpEventListener != null) {
                                    mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_FINISH_STRING, response.body().string());
                                }
                            }
                        } else {
                            // 写入文件
                            try {
                                if (!isCanceled()) {
                                    // contentLength is -1 when the server sends no length.
                                    mHttpChannelTag.mResponseSize = response.body().contentLength();
                                    // Because writeResponseToFile appends, the old copy has to go
                                    // before new content is written.
                                    if (mUseLastModified) { // 条件请求返回新内容时删除原有文件
                                        deleteFile();
                                    }
                                    // False means the call was canceled mid-write: no finish event
                                    // is sent and the partial file is left in place.
                                    boolean isFinish = writeResponseToFile(response);
                                    if (isFinish) {
                                        dispatchEvent(HttpConstants.EVENT_ON_FINISH_FILE);
                                    }
                                }
                            } catch (IOException e) {
                                // Resumed downloads keep the bytes already written so a later
                                // Range request can continue from them.
                                if (!mFileContinue) {
                                    deleteFile();
                                }

                                if (mHttpExceptionListener == null || !mHttpExceptionListener.onHttpException(this, e)) {
                                    if (!isCanceled()) {
                                        handleError("file write error");
                                        if (!isCanceled()) {
                                            HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_OTHER, mHttpChannelTag.mHostIp, e.toString(), mHost, mUrlPath,
                                                    e);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            } else {
                // 特殊处理304响应码
                if (mResponseCode == 304) {
                    // 304 is not treated as an error and never reaches the 400-and-up branch.
                    if (!isCanceled()) {
                        if (mHttpEventListener != null) {
                            mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_FINISH_304, null);
                        }
                    }
                }

                if (mResponseCode >= 400) { // 事件上报
                    // 699 skips monitoring but still produces the error event below.
                    if (mResponseCode != HttpConstants.STATUS_CODE_699) {
                        HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_STATUS_CODE, mResponseCode, mUrlPath, mHttpChannelTag.mHostIp,
                                mHost);
                    }

                    handleError("status error:" + mResponseCode);
                }
            }
        } catch (Exception e) {
            // Flag 2 is set before the exception listener is asked, so it is recorded even when
            // the listener consumes the error.
            mHttpChannelTag.mNetFlags |= 2;
            if (mHttpExceptionListener != null && mHttpExceptionListener.onHttpException(this, e))
                return;
            if (!isCanceled()) {
                handleError("handleResponse error:" + e);
                if (!isCanceled()) {
                    HttpUtils.reportMonitor(HttpConstants.NET_ERROR_LOG_TYPE_OTHER, mHttpChannelTag.mHostIp, e.toString(), mHost, mUrlPath, e);
                }
            }
        } finally {
            Util.closeQuietly(response);
            HttpUtils.printNetStatus(mHttpChannelTag);
        }
    }

    /**
     * OkHttp throws on a null or illegal header name or value; the error goes to handleError and
     * the headers added before it are still returned.
     */
    private Headers buildHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        try {
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                headerBuilder.add(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            handleError("getHeaders error:" + e);
        }

        Headers headers = headerBuilder.build();
        return headers;
    }

    /**
     * The Content-Type lookup needs that exact key spelling. In the multipart branch each
     * parameter becomes a part without a media type, and the file, if it exists, is the pic part
     * with its full path as file name; the form branch skips null keys or values, and a null
     * parameter map ends in the catch and returns null.
     */
    private RequestBody buildRequestBody() {
        // 二进制数据优先,其次表单上传文件,否则为键值对表单
        RequestBody requestBodyStr = null;
        if (mPostData != null) {
            String content_type = mRequestHeaders.get("Content-Type");
            if (FileHelper.isEmptyNull(content_type)) { // 未指定类型时默认为表单类型
                requestBodyStr = RequestBody.create(FORM_MEDIA_TYPE, mPostData);
            } else { // 业务层指定类型
                requestBodyStr = RequestBody.create(MediaType.parse(content_type), mPostData);
            }
        } else if (!mUseFilePost && mRequestType == HttpConstants.REQUEST_TYPE_POST && mFinishType == HttpConstants.FINISH_TYPE_FILE) { // 表单上传文件
            MultipartBody.Builder multiBuilder = new MultipartBody.Builder();
            multiBuilder.setType(MultipartBody.FORM);
            if (mBodyParameters != null && mBodyParameters.size() > 0) {
                for (Map.Entry<String, String> entry : mBodyParameters.entrySet()) {
                    multiBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""),
                            RequestBody.create(null, entry.getValue()));
                }
            }

            File uploadFile = new File(mFilePathName);
            if (uploadFile.exists()) {
                RequestBody fileBody = RequestBody.create(MediaType.parse(FileHelper.guessMimeType(mFilePathName)),
                        uploadFile);
                multiBuilder.addFormDataPart("pic", mFilePathName, fileBody);
            }

            requestBodyStr = multiBuilder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            try {
                for (Map.Entry<String, String> entry : mBodyParameters.entrySet()) {
                    if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                        // 跳过空key或空value
                        builder.add(entry.getKey(), entry.getValue());
                    }
                }
                requestBodyStr = builder.build();
            } catch (Exception e) {
                handleError("getRequestBody error:" + e);
            }
        }

        return requestBodyStr;
    }


    /**
     * Wraps the body in ProgressResponseBody, opens the target in append mode and copies it in
     * mRecvBufSize chunks, sending EVENT_ON_FILE_WRITE after each chunk. The cancel check runs
     * after each read, so the chunk just read is dropped. Returns false when canceled; all streams
     * close in finally.
     */
    private boolean writeResponseToFile(Response response) throws IOException {
        // 包装一个response,统一管理进度条
        Response newResponse = response.newBuilder()
                .body(new ProgressResponseBody(response.body(), mHttpEventListener, this)).build();
        byte[] buf = new byte[mRecvBufSize];
        boolean isFinish = true;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = newResponse.body().byteStream();
            // The long length is cast to int: 3000000000 bytes becomes -1294967296, and an unknown
            // length stays -1.
            mFileSize = (int) newResponse.body().contentLength();
            if (!FileHelper.isFileExist(mFilePathName))
                FileHelper.createDirWithFile(mFilePathName);

            fos = new FileOutputStream(mFilePathName, true); // 续传此处一定要加true标记否则会覆盖已存在文件
            int len;
            while ((len = is.read(buf)) != -1) {
                if (isCanceled()) {
                    isFinish = false;
                    break;
                }

                mWrittenLength += len;
                fos.write(buf, 0, len);
                dispatchEvent(HttpConstants.EVENT_ON_FILE_WRITE);
            }

            // Reached on normal end or cancel; an exception skips the flush, but finally still
            // closes the stream.
            fos.flush();
        } finally {
            Util.closeQuietly(is);
            Util.closeQuietly(fos);
            Util.closeQuietly(newResponse);
        }

        return isFinish;
    }

    /**
     * Each event gets a new FileDownloadInfo snapshot of path, size, bytes written and
     * last-modified.
     */
    private void dispatchEvent(int event) {
        if (mHttpEventListener != null) {
            FileDownloadInfo downloadInfo = new FileDownloadInfo();
            downloadInfo.filePathName = mFilePathName;
            downloadInfo.fileSize = mFileSize;
            downloadInfo.fileWriteLength = mWrittenLength;
            downloadInfo.lastModified = mLastModified;
            mHttpEventListener.onHttpEvent(this, event, downloadInfo);
        }
    }

    /**
     * Logs and notifies only while the call is live, but deletes the target file whenever not
     * resuming, so a canceled plain download loses its partial file without any event.
     */
    private void handleError(String error) {
        if (!isCanceled()) {
            HttpUtils.printLog(mHttpChannelTag.mChannelId, true, error);
        }

        if (!mFileContinue) { // 非断点续传删除原始文件
            deleteFile();
        }

        if (!isCanceled()) { // 已取消时不回调
            if (mHttpEventListener != null) {
                mHttpEventListener.onHttpEvent(this, HttpConstants.EVENT_ON_ERROR, error);
            }
        }
    }

    /**
     * 已废弃,设置无效
     */
    @Deprecated
    public void setFileContinueBaseRange(long rangeStartSize, long rangeEndSize) {

    }

    public void setMaxRetryCount(int maxCount) {
        // Values below 1 are raised to 1, so setMaxRetryCount(0) stores 1; the value reaches the
        // tag at the next performRequest.
        mMaxRetryCount = Math.max(maxCount, 1);
    }

    /**
     * Hook for subclasses to rewrite the request URL; the default returns it unchanged.
     */
    protected String filterUrl(String name) {
        return name;
    }


    /**
     * Walks from the object's class up through its superclasses calling getDeclaredField until the
     * name is found, makes it accessible and reads it; returns null for a null object, a name
     * found nowhere or a failed read.
     */
    public static Object getField(Object paramClass, String paramString) {
        if (paramClass == null) {
            return null;
        } else {
            Object localObject = null;
            Field localField = null;

            // 沿继承链向上查找字段
            for (Class<?> cls = paramClass.getClass(); localField == null && cls != null; ) {
                try {
                    localField = cls.getDeclaredField(paramString);
                    if (localField != null) {
                        localField.setAccessible(true);
                    }
                } catch (Exception e) {
                    //ignore
                }

                if (localField == null) {
                    cls = cls.getSuperclass();
                }
            }

            if (localField != null) {
                try {
                    localObject = localField.get(paramClass);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return localObject;
        }
    }
}
