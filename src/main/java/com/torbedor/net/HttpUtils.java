/*
 * Builds and caches one shared OkHttpClient whose event listener times each phase of a call and
 * writes the results into the NetRequestInfo object carried as the request tag. Timing fields on
 * that tag first hold a System.nanoTime start mark and are later overwritten with elapsed
 * milliseconds, so each "start" callback must run before its "end" partner. The same callbacks
 * drive header logging and the tag's optional InterceptListener, and printNetStatus later turns
 * the filled tag into one tab-separated status line. Helpers also cover canceling calls by tag,
 * building TLS socket factories from key stores or certificates, and sending JSON monitor reports
 * through the shared HttpLogger.
 */
package com.torbedor.net;

import android.text.TextUtils;

import interceptor2.InterceptListener;
import interceptor2.ReportInterceptor;
import interceptor2.RetryInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RequestLine;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONObject;

public final class HttpUtils {

    //http网络状态，http_monitor监控状态 http普通状态日志
    public static final String TAG_HTTP = "http";
    /**
     * Log tags passed to HttpLogger: printLog writes under TAG_HTTP, printNetStatus under
     * TAG_HTTP_NET_STATUS and reportMonitor under TAG_HTTP_MONITOR.
     */
    public static final String TAG_HTTP_NET_STATUS = "http_net_status";
    public static final String TAG_HTTP_MONITOR = "http_monitor";

    //网络框架 域名
    public static final String HOST_TORBEDOR_COM = "torbedor.com";
    public static final String HOST_IREADER_COM = "ireader.com";

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Set once by buildHttpClient on its first call and reused by every later call and by
     * cancelTag(Object).
     */
    public static OkHttpClient sHttpClient;

    /**
     * Shared by every request; logRequest and logResponse print headers only when this is HEADERS,
     * so NONE and BASIC give the same output there.
     */
    private static volatile Level level = Level.HEADERS;
    private static HttpLogger logger;
    /**
     * Read only when buildHttpClient first creates sHttpClient; changing it afterwards has no
     * effect on the client already cached.
     */
    private static boolean safeVerify = true;

    /**
     * Although it is an instance method, it writes the static level, so the change applies to all
     * logging from this class.
     */
    public void setLevel(Level lvl) {
        if (lvl == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        level = lvl;
    }

    public static void setSafeVerify(boolean safeVerify) {
        HttpUtils.safeVerify = safeVerify;
    }

    /**
     * The client is created only while sHttpClient is null; later calls return the cached instance
     * whatever tag is passed.
     */
    protected static OkHttpClient buildHttpClient(NetRequestInfo httpChannelTag) {
        if (sHttpClient == null) {
            HttpDnsResolver dns = new HttpDnsResolver();
            // Starts from getDefaultClient's timeouts, then adds the DNS resolver, a pool keeping
            // up to 15 idle connections for 5 minutes, RetryInterceptor as an application
            // interceptor (once per call) and ReportInterceptor as a network interceptor (once per
            // network request).
            OkHttpClient.Builder originBuilder = getDefaultClient().newBuilder()
                    .dns(dns)
                    .connectionPool(new ConnectionPool(15, 5, TimeUnit.MINUTES))
                    .addInterceptor(new RetryInterceptor())
                    .addNetworkInterceptor(new ReportInterceptor())
                    .eventListener(new EventListener() {

                        // Each callback casts the request tag to NetRequestInfo; if the tag is
                        // missing or of another type the exception is swallowed, and the call goes
                        // on without timing or logging.
                        @Override
                        public void callStart(Call call) {
                            super.callStart(call);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // Holds the raw nanoTime start until callEnd replaces it with the
                                // whole call's duration in milliseconds.
                                channelParams.mTotalLatency = System.nanoTime();
                                printLog(channelParams.mChannelId, false, "--> START HTTP " + call.request().url().toString());
                            } catch (Throwable throwable) {

                            }

                        }

                        @Override
                        public void dnsStart(Call call, String domainName) {
                            super.dnsStart(call, domainName);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                channelParams.mDnsLatency = System.nanoTime();
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                            // Only the first resolved address is kept in mDNS; an empty or null
                            // list leaves mDNS untouched but still ends the timer.
                            super.dnsEnd(call, domainName, inetAddressList);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                if (inetAddressList != null && inetAddressList.size() > 0) {
                                    channelParams.mDNS = inetAddressList.get(0).getHostAddress();
                                }
                                // Converts the start mark from dnsStart into elapsed milliseconds,
                                // e.g. start 1,000,000,000 ns and end 1,045,000,000 ns give 45 ms.
                                channelParams.mDnsLatency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - channelParams.mDnsLatency);
                                printLog(channelParams.mChannelId, false, "DnsTime: " + channelParams.mDnsLatency + "ms");
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            super.connectionAcquired(call, connection);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // connectStart clears mConnectIsReuse, so for a freshly opened
                                // socket this branch is skipped and connectEnd has already started
                                // the request timer; it runs only when the flag is still set, as
                                // for a pooled connection that needed no connectStart.
                                if (channelParams.mConnectIsReuse) {
                                    channelParams.mRequestLatency = System.nanoTime();
                                    channelParams.mHostIp = connection.route().socketAddress().getAddress().getHostAddress();
                                    printLog(channelParams.mChannelId, false, "ConnectionAcquired-IP: " + connection.route().socketAddress().getAddress().getHostAddress());
                                }
                            } catch (Throwable throwable) {

                            }

                        }

                        @Override
                        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                            super.connectStart(call, inetSocketAddress, proxy);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // Marks the connection as new, so connectionAcquired will not
                                // restart the request timer or overwrite mHostIp.
                                channelParams.mConnectIsReuse = false;
                                channelParams.mConnectLatency = System.nanoTime();
                                channelParams.mHostIp = inetSocketAddress.getAddress().getHostAddress();
                                printLog(channelParams.mChannelId, false, "ConnectStart-IP: " + inetSocketAddress.getAddress().getHostAddress());
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            super.secureConnectStart(call);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // TLS time is measured separately from, and nested inside, the
                                // connect time that connectEnd records.
                                channelParams.mTlsLatency = System.nanoTime();
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void secureConnectEnd(Call call, Handshake handshake) {
                            super.secureConnectEnd(call, handshake);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                channelParams.mTlsLatency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - channelParams.mTlsLatency);
                                printLog(channelParams.mChannelId, false, "TlsTime: " + channelParams.mTlsLatency + "ms");
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                            super.connectEnd(call, inetSocketAddress, proxy, protocol);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // mConnectLatency covers TCP plus any TLS handshake;
                                // mRequestLatency starts here for new connections and ends when
                                // response headers arrive.
                                channelParams.mConnectLatency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - channelParams.mConnectLatency);
                                channelParams.mRequestLatency = System.nanoTime();
                                printLog(channelParams.mChannelId, false, "ConnectTime: " + channelParams.mConnectLatency + "ms");
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void requestHeadersEnd(Call call, Request request) {
                            super.requestHeadersEnd(call, request);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // Starts the response timer at the moment the request headers are
                                // written; responseBodyEnd stops it, so it covers server wait and
                                // body download.
                                channelParams.mResponseLatency = System.nanoTime();
                                InterceptListener interceptorListener = channelParams.mInterceptorListener;
                                if (interceptorListener != null) {
                                    interceptorListener.onInterceptRequest(request);
                                }
                                // The request given here is the one actually sent, so the logged
                                // headers include those added by OkHttp's own network layers.
                                logRequest(request);
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void responseHeadersEnd(Call call, Response response) {
                            super.responseHeadersEnd(call, response);
                            //读取返回值
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // Protocol.toString gives values such as "http/1.1" or "h2"; an
                                // https URL turns them into, e.g., "h2 + https".
                                channelParams.mProtocol = response.protocol().toString();
                                if (!TextUtils.isEmpty(response.request().url().toString()) && response.request().url().toString().startsWith("https")) {
                                    channelParams.mProtocol += " + https";
                                }
                                printLog(channelParams.mChannelId, false, "Protocol: " + channelParams.mProtocol);
                                // Ends the timer started at connectEnd or connectionAcquired,
                                // giving the time from a ready connection to the response headers.
                                channelParams.mRequestLatency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - channelParams.mRequestLatency);
                                printLog(channelParams.mChannelId, false, "RequestTime: " + channelParams.mRequestLatency + "ms");
                                logResponse(response);
                                InterceptListener interceptorListener = channelParams.mInterceptorListener;
                                if (interceptorListener != null) {
                                    interceptorListener.onInterceptResponse(response);
                                }
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void responseBodyStart(Call call) {
                            super.responseBodyStart(call);
                        }

                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // Left as a raw nanoTime mark if the body is never read to its
                                // end; checkLatency then clamps it to 0 in printNetStatus.
                                channelParams.mResponseLatency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - channelParams.mResponseLatency);
                            } catch (Throwable throwable) {

                            }
                        }

                        @Override
                        public void callEnd(Call call) {
                            super.callEnd(call);
                            try {
                                NetRequestInfo channelParams = (NetRequestInfo) call.request().tag();
                                // callEnd is not among the overridden failure callbacks, so a
                                // failed call keeps the raw start mark in mTotalLatency.
                                channelParams.mTotalLatency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - channelParams.mTotalLatency);
                            } catch (Throwable throwable) {

                            }
                        }
                    });
            // With safeVerify set, OkHttp's default TLS setup is used as is.
            if (safeVerify) {//安全
                sHttpClient = originBuilder.build();
            } else {
                try {
                    // All-null arguments make getSslSocketFactory fall back to UnSafeTrustManager,
                    // which delegates every check to the platform trust manager, while
                    // UnSafeHostnameVerifier delegates to OkHostnameVerifier.
                    SslParams sslParams = getSslSocketFactory(null, null, null, null);
                    sHttpClient = originBuilder
                            .hostnameVerifier(UnSafeHostnameVerifier)//使用默认主机名校验
                            .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)//默认使用系统证书
                            .build();
                } catch (Exception e) {
                    // If building the TLS factory throws, the client is still created with default
                    // TLS, so buildHttpClient never returns null for this reason.
                    sHttpClient = originBuilder.build();
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sHttpClient;
    }

    /**
     * A failure while reading the tag or headers is logged with channel id 0 when the tag cast
     * itself failed.
     */
    private static void logRequest(Request request) {
        long channelId = 0;
        try {
            NetRequestInfo requestInfo = (NetRequestInfo) request.tag();
            channelId = requestInfo.mChannelId;
            final boolean logHeaders = (level == Level.HEADERS);
            if (logHeaders) {
                // RequestLine.get with an HTTP proxy type writes the method, the full URL and the
                // HTTP version on one line.
                String requestStartMessage = RequestLine.get(request, Proxy.Type.HTTP);
                printLog(channelId, false, requestStartMessage);

                Headers headers = request.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    printLog(channelId, false, name + ": " + headers.value(i));
                }
            }
        } catch (Exception e) {
            printLog(channelId, false, "--> END " + request.method() + " logRequest error: " + e);
        }
    }

    /**
     * The status line is always logged; the header lines and the closing "<-- END HTTP" only when
     * level is HEADERS.
     */
    private static Response logResponse(Response response) {
        long channelId = 0;
        try {
            NetRequestInfo requestInfo = (NetRequestInfo) response.request().tag();
            channelId = requestInfo.mChannelId;
            final boolean logHeaders = (level == Level.HEADERS);
            printLog(channelId, false, "<-- " + response.code() + ' ' + response.message());
            if (logHeaders) {
                Headers headers = response.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    printLog(channelId, false, headers.name(i) + ": " + headers.value(i));
                }

                printLog(channelId, false, "<-- END HTTP");
            }
        } catch (Exception e) {
            printLog(channelId, false, "<-- END HTTP logResponse error: " + e);
        }
        return response;
    }

    /**
     * Returns true if the media type probably denotes human readable text.
     */
    public static boolean isPlaintext(MediaType mediaType) {
        // Returns false for null, true for any "text" type, and otherwise matches the lowercased
        // subtype by substring: "application/json" and "image/svg+xml" pass,
        // "application/octet-stream" does not.
        if (mediaType == null) return false;
        if (mediaType.type() != null && mediaType.type().equals("text")) {
            return true;
        }
        String subtype = mediaType.subtype();
        if (subtype != null) {
            subtype = subtype.toLowerCase();
            if (subtype.contains("x-www-form-urlencoded") ||
                    subtype.contains("json") ||
                    subtype.contains("xml") ||
                    subtype.contains("html"))
                return true;
        }
        return false;
    }

    /**
     * 默认请求实例
     *
     * @return okhttp3.OkHttpClient
     */
    public static OkHttpClient getDefaultClient() {
        // Builds a new client on every call, with a 5 second connect timeout and 10 second read
        // and write timeouts; buildHttpClient copies these settings through newBuilder.
        return new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 取消某tag的请求
     *
     * @param tag 标签
     */
    public static void cancelTag(Object tag) {
        // Uses the cached client, so buildHttpClient must have run first; otherwise client is null
        // and dispatcher() throws.
        cancelTag(sHttpClient, tag);
    }

    /**
     * 取消某tag的请求
     *
     * @param client 请求实例
     * @param tag    标签
     */
    public static void cancelTag(OkHttpClient client, Object tag) {
        // Queued calls are canceled before running ones; matching uses tag.equals on each
        // request's tag, so tag must not be null.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // 日志设置
    /////////////////////////////////////////////////////////////////////////
    public static void setLog(HttpLogger log) {
        // Replaces any logger already set; passing null turns off printLog and reportMonitor
        // output.
        logger = log;
    }

    /**
     * Keeps an existing logger, so a logger set earlier through setLog wins over this default.
     */
    protected static void setLogIfAbsent(HttpLogger log) {
        if (logger == null) {
            logger = log;
        }
    }

    public static HttpLogger getLog() {
        return logger;
    }

    /////////////////////////////////////////////////////////////////////////
    // 证书设置
    /////////////////////////////////////////////////////////////////////////

    public static class SslParams {
        /**
         * Returned together because OkHttpClient.Builder.sslSocketFactory takes the factory and
         * the trust manager it was built with.
         */
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Any of the four arguments may be null; certificate and key loading failures are thrown to
     * the caller, as buildHttpClient relies on to fall back.
     */
    public static SslParams getSslSocketFactory(X509TrustManager trustManager, InputStream bksFile, String password, InputStream[] certificates) throws Exception {
        SslParams sslParams = new SslParams();
        // Null when no key store or password is given; SSLContext.init then uses its default key
        // managers, so no client certificate is set up here.
        KeyManager[] keyManagers = createKeyManagers(bksFile, password);
        TrustManager[] trustManagers = createTrustManagers(certificates);
        X509TrustManager manager;
        // Order of choice: the trustManager argument, then the first X509TrustManager built from
        // the certificates, then UnSafeTrustManager, which checks against the platform's trusted
        // CAs.
        if (trustManager != null) {
            //优先使用用户自定义的TrustManager
            manager = trustManager;
        } else if (trustManagers != null) {
            //然后使用默认的TrustManager
            manager = findX509TrustManager(trustManagers);
        } else {
            //否则使用系统默认的TrustManager
            manager = UnSafeTrustManager;
        }
        // The chosen trust manager is the only one passed in, and the same instance is returned in
        // trustManager so the socket factory and OkHttp agree.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{manager}, null);
        sslParams.sSLSocketFactory = sslContext.getSocketFactory();
        sslParams.trustManager = manager;
        return sslParams;
    }


    /**
     * 创建双向认证的秘钥管理器
     */
    private static KeyManager[] createKeyManagers(InputStream bksFile, String password) throws Exception {
        KeyManager[] keyManagers = null;
        if (bksFile != null && password != null) {
            // BKS is the Bouncy Castle key store format; the same password opens the store and its
            // private keys.
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientKeyStore, password.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }
        return keyManagers;
    }


    /**
     * 创建证书校验的信任管理器
     */
    private static TrustManager[] createTrustManagers(InputStream... certificates) throws Exception {
        TrustManager[] trustManagers = null;
        if (certificates != null && certificates.length > 0) {
            // Each stream is parsed as one X.509 certificate and stored as a trusted entry, so the
            // resulting trust managers accept only chains leading to these certificates.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Create a KeyStore containing our trusted CAs，信任的秘钥存储
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());//获取默认秘钥库的类型
            // load(null) creates an empty key store in memory before entries are added.
            keyStore.load(null); //加载到内存中
            // 把证书放在秘钥库中，取别名 alias 进行存储
            int index = 0;
            for (InputStream certificate : certificates) {
                // Aliases are "0", "1", "2" in stream order, which keeps them unique within this
                // store.
                String certificateAlias = Integer.toString(index++);
                // 从输入流中读取证书
                Certificate cert = certificateFactory.generateCertificate(certificate);
                keyStore.setCertificateEntry(certificateAlias, cert);
                // Each stream is closed after its certificate is read; close errors are ignored.
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                    }
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        return trustManagers;
    }

    /**
     * Returns the first X509TrustManager in array order, or null when there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * Builds a fresh factory on each call; init with a null KeyStore loads the platform's default
     * trusted CAs.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        X509TrustManager manager;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            manager = findX509TrustManager(factory.getTrustManagers());
        } catch (GeneralSecurityException e) {
            // Wrapped as CertificateException so the trust checks below can throw it through their
            // declared signatures.
            throw new CertificateException(e);
        }
        if (manager == null) {
            throw new CertificateException("No X509TrustManager available");
        }
        return manager;
    }

    /**
     * 默认的证书校验实现
     */
    public static X509TrustManager UnSafeTrustManager = new X509TrustManager() {

        // Each check asks platformTrustManager anew and throws when the chain fails the platform
        // check or no platform manager is found.
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                // Returns an empty array instead of throwing when no platform trust manager is
                // available.
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    };

    public static HostnameVerifier UnSafeHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to OkHttp's standard verifier, which matches the hostname against the
            // certificate's subject alternative names.
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    };

    /**
     * Matches the domain itself or any subdomain, so "torbedor.com" and "api.torbedor.com" both pass.
     */
    protected static boolean isTrustedHost(String host) {
        // Null or empty hosts fail; the leading dot in the suffix test makes "xtorbedor.com" fail
        // while "api.torbedor.com" passes.
        return !FileHelper.isEmptyNull(host) && (host.equals(HttpUtils.HOST_TORBEDOR_COM) || host.endsWith("." + HttpUtils.HOST_TORBEDOR_COM)
                || host.equals(HttpUtils.HOST_IREADER_COM) || host.endsWith("." + HttpUtils.HOST_IREADER_COM));
    }

    /////////////////////////////////////////////////////////////////////////
    // 其它
    /////////////////////////////////////////////////////////////////////////

    public enum Level {
        /**
         * No logs.
         */
        NONE,
        /**
         * Logs request and response lines.
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         */
        HEADERS;
    }

    /**
     * Does nothing without a logger; otherwise prefixes the channel id, e.g. channel 42 and
     * "DnsTime: 45ms" give "42>DnsTime: 45ms", and sends it as error or info under TAG_HTTP.
     */
    public static void printLog(long channelId, boolean isError, String msg) {
        if (logger != null) {
            msg = channelId + ">" + msg;
            if (isError) {
                logger.E(TAG_HTTP, msg);
            } else {
                logger.I(TAG_HTTP, msg);
            }
        }
    }

    /**
     * Arguments are positional, and their order depends on errorType. If too few are passed, the
     * index error is caught: keys already put stay, "type" is left out, and the object is still
     * logged. An unknown type logs only "type". NET_ERROR_LOG_TYPE_CONN_TIMEOUT logs nothing.
     * Nothing is logged when no logger is set.
     */
    protected static void reportMonitor(int errorType, Object... object) {
        if (logger != null) {
            JSONObject all = new JSONObject();
            try {
                // For example, NET_ERROR_LOG_TYPE_STATUS_CODE with a code, api, ip and host yields
                // an object holding "code", "api", "ip", "host" and then "type".
                switch (errorType) {
                    case HttpConstants.NET_ERROR_LOG_TYPE_DNS_HIJACK:
                        all.put("host", object[0]);
                        all.put("ip", object[1]);
                        all.put("fixed", object[2]);
                        break;
                    case HttpConstants.NET_ERROR_LOG_TYPE_CONN_TIMEOUT:
                        // 该类型不上报
                        return;
                    case HttpConstants.NET_ERROR_LOG_TYPE_UNGZIP_ERROR:
                        all.put("ip", object[0]);
                        all.put("api", object[1]);
                        all.put("host", object[2]);
                        break;
                    case HttpConstants.NET_ERROR_LOG_TYPE_STATUS_CODE:
                        all.put("code", object[0]);
                        all.put("api", object[1]);
                        all.put("ip", object[2]);
                        all.put("host", object[3]);
                        break;
                    case HttpConstants.NET_ERROR_LOG_TYPE_DNS_FAIL:
                        all.put("host", object[0]);
                        break;
                    case HttpConstants.NET_ERROR_LOG_TYPE_DNSPOD_FAIL:
                        all.put("host", object[0]);
                        break;
                    case HttpConstants.NET_ERROR_LOG_TYPE_OTHER:
                        all.put("ip", object[0]);
                        all.put("more", object[1]);
                        all.put("host", object[2]);
                        all.put("api", object[3]);
                        try {
                            // The fifth argument is optional: a missing index or a non-Throwable
                            // value just skips the error fields while the other keys stay.
                            if (object[4] instanceof Throwable) {
                                Throwable t = (Throwable) object[4];
                                getThrowableString(t, all);
                            }
                        } catch (Throwable e) {
                            if(e != null) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                // Added only when the switch finishes without an exception, so a short argument
                // list leaves "type" out.
                all.put("type", errorType);

            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Sent as an error-level entry under TAG_HTTP_MONITOR even if some puts failed.
            logger.E(TAG_HTTP_MONITOR, all.toString());
        }
    }

    /**
     * Uses logger without a null check; any failure, including a missing logger or a null tag,
     * falls into the empty catch and nothing is logged.
     */
    public static void printNetStatus(NetRequestInfo httpChannelTag) {
        try {
            StringBuffer sb = new StringBuffer();
            // Prefers the connected IP over the DNS answer; when neither is set no first field or
            // tab is written, so the line starts with the DNS latency.
            if (!TextUtils.isEmpty(httpChannelTag.mHostIp)) {
                sb.append(httpChannelTag.mHostIp + "\t");
            } else if (!TextUtils.isEmpty(httpChannelTag.mDNS)) {
                sb.append(httpChannelTag.mDNS + "\t");
            }
            // Field order after the address: DNS, connect, TLS and response latency, size in
            // bytes, response code, flags, then path; each latency passes through checkLatency.
            sb.append(checkLatency(httpChannelTag.mDnsLatency) + "\t");
            sb.append(checkLatency(httpChannelTag.mConnectLatency) + "\t");
            sb.append(checkLatency(httpChannelTag.mTlsLatency) + "\t");
            sb.append(checkLatency(httpChannelTag.mResponseLatency) + "\t");
            sb.append(httpChannelTag.mResponseSize + "\t");//bytes
            sb.append(httpChannelTag.mResponseCode + "\t");
            sb.append(httpChannelTag.mNetFlags + "\t");
            sb.append(httpChannelTag.mPath);

            JSONObject all = new JSONObject();
            all.put("data", sb.toString());
            all.put("scheme", httpChannelTag.mScheme);
            all.put("host", httpChannelTag.mHost);
            // The tab-separated line goes under "data", beside the scheme and host, as one info
            // entry.
            logger.I(TAG_HTTP_NET_STATUS, all.toString());
        } catch (Throwable throwable) {
        }
    }

    /**
     * Treats values above 60000 ms or below 0 as invalid and returns 0, e.g. 60001 becomes 0 while
     * 60000 stays; this also zeroes fields still holding a raw nanoTime mark.
     */
    public static long checkLatency(long latency) {
        if (latency > 60 * 1000 || latency < 0) {
            latency = 0;
        }
        return latency;
    }

    /**
     * 将异常的栈信息写入json，方便定位
     */
    public static void getThrowableString(Throwable t, JSONObject all) {
        // A null throwable leaves the JSON object unchanged.
        if(t == null) {
            return;
        }
        PrintWriter pw = null;
        try {
            StringWriter info = new StringWriter();
            pw = new PrintWriter(info);
            // The trace goes both into the string buffer and to standard error.
            t.printStackTrace(pw);  //将栈信息 写到StringWriter中
            t.printStackTrace();
            // Each cause in the chain is printed again on its own after the main trace.
            Throwable cause = t.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause.printStackTrace();
                cause = cause.getCause();
            }
            pw.close();
            String errorInfo = info.toString();
            String desc = "";
            if(errorInfo.contains("CertificateNotYetValidException")) {
                desc += "CertificateNotYetValidException";
            }
            if(errorInfo.contains("CertificateExpiredException")) {
                desc += "CertificateExpiredException";
            }
            // Traces of 2000 characters or more are cut to exactly 2000; the certificate markers
            // are appended after the cut so they are not lost, e.g. a 3500-character trace
            // containing CertificateExpiredException becomes 2000 characters plus that name.
            if(errorInfo.length() >= 2000) {
                errorInfo = errorInfo.substring(0, 2000);
            }
            if(!TextUtils.isEmpty(desc)) {
                errorInfo = errorInfo + desc;
            }
            all.put("error_detail", errorInfo);
            // Stores the exception's Class object, not a plain string, under "error_name".
            all.put("error_name", t.getClass());
        } catch (Throwable e) {
            if(e != null) {
                e.printStackTrace();
            }
        } finally {//关闭流
            // Closes the writer again through FileHelper on every path, including when an
            // exception left it open.
            FileHelper.close(pw);
        }
    }
}
