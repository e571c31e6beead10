/*
 * Sends signed HTTP POST requests to four endpoints over one shared, thread-safe Apache HttpClient
 * connection pool: the main service, a long-poll endpoint, a resource-download endpoint and an
 * upgrade endpoint. Each call builds a fresh DefaultHttpClient over the same pool and parameters.
 * It has the caller's Executer write the request body into memory, adds identity and MD5 signature
 * headers, runs the POST, and hands the response stream, gunzipped if needed, back to the same
 * Executer. A 301 reply replaces the stored endpoint URI with the Location target and repeats the
 * call, while other non-200 codes become exceptions. A daemon thread started by each constructor
 * prunes pooled connections until onDestroy shuts the pool and raises the shared volatile flag.
 */
package com.norsato.mobile.remote;

import android.content.Context;
import android.os.Build;

import com.norsato.tern.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * 网络端口传送端。
 *
 */
public class Transport {
    /**
     * Connect timeout in milliseconds (10 s). getHttpClient(int, int) also falls back to it when
     * given a non-positive connect timeout.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Socket read timeout in milliseconds (60 s). It is the default for every request; long-poll
     * callers may override it per call.
     */
    private static final int SOCKET_TIMEOUT = 60000;
    /**
     * Joined with BIZ_MARK and CLIENT_MARK into the Z-BIZ header, and also sent on its own as the
     * Company-Mark header by post.
     */
    private final static String COMPANY_MARK = "stnanxiang";
    /**
     * upgrade sends this value alone as Z-BIZ; the other requests send the full "~"-joined triple.
     */
    private final static String BIZ_MARK = "pmp";
    private final static String CLIENT_MARK = "app";
    /**
     * These three are header names, not values; download and upgrade attach them to their
     * requests.
     */
    private final static String POPULARIZE_CHANNEL = "pp-chn";
    private final static String APK_NAME = "apk-n";
    private final static String APK_FORM = "apk-f";
    /**
     * Holds the URL-encoded form produced by Misc.encodeUrl, both in the constructors and in
     * setAccount; post and upgrade append it to Z-KEY.
     */
    String m_Account;
    String m_Lang;
    /**
     * Built once per instance as model/version(android;release;screen) and sent as User-Agent on
     * every request.
     */
    String m_Agent;
    /**
     * Each endpoint URI is set only by the constructors that take it, so the others stay null. A
     * 301 reply for that endpoint replaces it.
     */
    URI m_ServiceUri;
    URI m_LongPollUri;
    URI m_DownResUri;
    URI m_UpgradeUri;
    String m_DeviceId;
    String m_Version;
    /**
     * Secret that is prefixed to the Z-KEY string before hashing; it never travels as a header of
     * its own.
     */
    String m_Passcode;

    Context m_Context;
    /**
     * Shared by every client; getHttpClient(int, int) works on a copy when it changes timeouts, so
     * these defaults stay intact.
     */
    HttpParams m_HttpParams;
    /**
     * onDestroy sets this to null, so the cleanup thread copies it into a local and checks it
     * before use.
     */
    ThreadSafeClientConnManager m_ConnManager;
    boolean m_ApnReadable = true;
    /**
     * Volatile so the cleanup thread sees the shutdown written by onDestroy from another thread.
     */
    volatile boolean m_Shutdowned = false;
    /**
     * HttpClient passes the number of attempts made so far. With "< 2" a request is retried once:
     * a ConnectTimeoutException on attempt 1 gives count 1 and a retry, and a second failure gives
     * count 2 and the call fails. Other IOExceptions, such as a read timeout, are never retried.
     */
    HttpRequestRetryHandler m_RetryHandler = new HttpRequestRetryHandler() {
        public boolean retryRequest(IOException exception, int executionCount,
                                    HttpContext context) {
            return executionCount < 2
                    && (exception instanceof ConnectTimeoutException || exception instanceof NoHttpResponseException);
        }
    };

    /**
     * Stops HttpClient from following a 301 by itself, so the calling method sees the 301, stores
     * the new URI and repeats the call. Other redirect codes go to the default handling.
     */
    DefaultRedirectHandler m_RedirectHandler = new DefaultRedirectHandler(){
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
            if(response != null){
                final int statusCode = response.getStatusLine().getStatusCode();
                // Only 301 is singled out; 302, 303 and 307 fall through to the superclass
                // decision.
                if (HttpStatus.SC_MOVED_PERMANENTLY == statusCode)
                    return false;
            }
            return super.isRedirectRequested(response, context);
        };
    };

    /**
     * Sent as the value of the POPULARIZE_CHANNEL header by download and upgrade.
     */
    String m_Channel;//渠道id
    /**
     * Sent as the value of the APK_NAME header by download and upgrade.
     */
    String m_ApkName;//apk名称

    /**
     * 创建Transport实例。
     *
     * @param account 登陆账号。
     */
    public Transport(Context context, String serviceUri, String account,
                     String passcode, String deviceId, String screen, String version) {
        m_Context = context;
        // A malformed serviceUri is logged and not rethrown, leaving m_ServiceUri null.
        try {
            m_ServiceUri = new URI(serviceUri);
        } catch (URISyntaxException e) {
            Misc._Logger.error("无效URI " + serviceUri, e);
        }
        m_Account = Misc.encodeUrl(account);
        m_Passcode = passcode;
        m_DeviceId = deviceId;
        m_Version = version;
        // Example: model "Pixel", version "2.1", release "9" and screen "1080x1920" give
        // "Pixel/2.1(android;9;1080x1920)".
        m_Agent = Build.MODEL + "/" + version + "(" + "android;"
                + Build.VERSION.RELEASE + ";" + screen + ")";
        m_Lang = "zh-CN";
        // 设置全局的超时时长
        m_HttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(m_HttpParams,
                CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(m_HttpParams, SOCKET_TIMEOUT);
        // Turning off Expect: 100-continue makes the body go out together with the headers instead
        // of waiting for an interim server reply.
        HttpProtocolParams.setUseExpectContinue(m_HttpParams, false);

        // 设置连接参数
        ConnManagerParams.setMaxTotalConnections(m_HttpParams, 200);
        // The pool allows 200 connections in total and 20 per route by default. The route to the
        // service host on port 80 is raised to 50.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        HttpHost localhost = new HttpHost(m_ServiceUri.getHost(), 80);
        connPerRoute.setMaxForRoute(new HttpRoute(localhost), 50);
        ConnManagerParams.setMaxConnectionsPerRoute(m_HttpParams, connPerRoute);

        // 初始化 http 连接管理器
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http (80) and https (443) schemes are registered, so the manager can open
        // sockets only for URIs using these schemes.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        m_ConnManager = new ThreadSafeClientConnManager(m_HttpParams,
                schemeRegistry);
        // 关闭过期和空闲连接的线程
        Thread closeConnectionThread = new Thread("CloseConnectionThread") {
            @Override
            public void run() {
                // Runs until m_Shutdowned is set. Every 10 s it closes expired connections and
                // those idle for more than 60 s, so stale sockets do not linger in the pool.
                while (!m_Shutdowned) {
                    try {
                        // An interrupt only shortens the sleep; the loop still re-checks the flag
                        // before touching the pool.
                        sleep(1000 * 10);
                    } catch (InterruptedException e) {
                    }
                    // onDestroy may have shut the pool down during the sleep.
                    final ThreadSafeClientConnManager manager = m_ConnManager;
                    // Re-checked after the sleep because the pool may have been shut down and
                    // nulled in the meantime.
                    if (m_Shutdowned || manager == null) {
                        break;
                    }
                    manager.closeExpiredConnections();
                    manager.closeIdleConnections(60, TimeUnit.SECONDS);
                }
            }
        };
        // A daemon thread cannot keep the process alive on its own.
        closeConnectionThread.setDaemon(true);
        closeConnectionThread.start();
    }

    /**
     * 创建Transport实例。
     *
     * @param account 登陆账号。
     */
    public Transport(Context context, String serviceUri, String longPollUri,
                     String account, String passcode, String deviceId, String screen, String version) {
        m_Context = context;
        try {
            m_ServiceUri = new URI(serviceUri);
            // Parsing stops at the first bad URI, so a bad serviceUri also leaves m_LongPollUri
            // unset.
            m_LongPollUri = new URI(longPollUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Misc._Logger.error("无效URI " + serviceUri + "," + longPollUri, e);
        }
        m_Account = Misc.encodeUrl(account);
        m_Passcode = passcode;
        m_DeviceId = deviceId;
        m_Version = version;
        m_Agent = Build.MODEL + "/" + version + "(" + "android;"
                + Build.VERSION.RELEASE + ";" + screen + ")";
        m_Lang = "zh-CN";
        // 设置全局的超时时长
        m_HttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(m_HttpParams,
                CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(m_HttpParams, SOCKET_TIMEOUT);
        HttpProtocolParams.setUseExpectContinue(m_HttpParams, false);

        // 设置连接参数
        ConnManagerParams.setMaxTotalConnections(m_HttpParams, 200);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        HttpHost localhost = new HttpHost(m_ServiceUri.getHost(), 80);
        connPerRoute.setMaxForRoute(new HttpRoute(localhost), 50);
        ConnManagerParams.setMaxConnectionsPerRoute(m_HttpParams, connPerRoute);

        // 初始化 http 连接管理器
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        m_ConnManager = new ThreadSafeClientConnManager(m_HttpParams,
                schemeRegistry);
        // 关闭过期和空闲连接的线程
        Thread closeConnectionThread = new Thread("CloseConnectionThread"
                + hashCode()) {
            @Override
            public void run() {
                while (!m_Shutdowned) {
                    try {
                        sleep(1000 * 10);
                    } catch (InterruptedException e) {
                    }
                    // onDestroy may have shut the pool down during the sleep.
                    final ThreadSafeClientConnManager manager = m_ConnManager;
                    if (m_Shutdowned || manager == null) {
                        break;
                    }
                    manager.closeExpiredConnections();
                    manager.closeIdleConnections(60, TimeUnit.SECONDS);
                }
            }
        };
        closeConnectionThread.setDaemon(true);
        closeConnectionThread.start();
    }

    /**
     * 创建Transport实例。
     *
     * @param account 登陆账号。
     */
    public Transport(Context context, String serviceUri, String longPollUri, String downResUri,
                     String upgradeUri, String account, String passcode, String deviceId,
                     String screen, String version) {
        m_Context = context;
        try {
            // The four URIs are parsed in order, and the first failure leaves it and every later
            // URI null. The log message names only the service and long-poll strings.
            m_ServiceUri = new URI(serviceUri);
            m_LongPollUri = new URI(longPollUri);
            m_DownResUri = new URI(downResUri);
            m_UpgradeUri = new URI(upgradeUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Misc._Logger.error("无效URI " + serviceUri + "," + longPollUri, e);
        }
        m_Account = Misc.encodeUrl(account);
        m_Passcode = passcode;
        m_DeviceId = deviceId;
        m_Version = version;
        m_Agent = Build.MODEL + "/" + version + "(" + "android;"
                + Build.VERSION.RELEASE + ";" + screen + ")";
        m_Lang = "zh-CN";
        // 设置全局的超时时长
        m_HttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(m_HttpParams,
                CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(m_HttpParams, SOCKET_TIMEOUT);
        HttpProtocolParams.setUseExpectContinue(m_HttpParams, false);

        // 设置连接参数
        ConnManagerParams.setMaxTotalConnections(m_HttpParams, 200);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        HttpHost localhost = new HttpHost(m_ServiceUri.getHost(), 80);
        connPerRoute.setMaxForRoute(new HttpRoute(localhost), 50);
        ConnManagerParams.setMaxConnectionsPerRoute(m_HttpParams, connPerRoute);

        // 初始化 http 连接管理器
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        m_ConnManager = new ThreadSafeClientConnManager(m_HttpParams,
                schemeRegistry);
        // 关闭过期和空闲连接的线程
        Thread closeConnectionThread = new Thread("CloseConnectionThread"
                + hashCode()) {
            @Override
            public void run() {
                while (!m_Shutdowned) {
                    try {
                        sleep(1000 * 10);
                    } catch (InterruptedException e) {
                    }
                    // onDestroy may have shut the pool down during the sleep.
                    final ThreadSafeClientConnManager manager = m_ConnManager;
                    if (m_Shutdowned || manager == null) {
                        break;
                    }
                    manager.closeExpiredConnections();
                    manager.closeIdleConnections(60, TimeUnit.SECONDS);
                }
            }
        };
        // Same daemon cleanup loop as the other constructors, one thread per instance.
        closeConnectionThread.setDaemon(true);
        closeConnectionThread.start();
    }

    public void setAccount(String account) {
        // Encodes the same way as the constructors, so the new value is used as-is in the next
        // Z-KEY.
        m_Account = Misc.encodeUrl(account);
    }

    public void setPasscode(String passcode) {
        // Takes effect from the next post or upgrade signature; it is not encoded.
        m_Passcode = passcode;
    }

    /**
     * 向服务器发送请求。
     *
     * @param executer 请求提交器。
     * @throws IOException 沟通IO异常。
     */
    public void post(Executer executer) throws IOException {
        // Keeps a snapshot of the URI actually requested, so the redirect comparison and log still
        // refer to it after m_ServiceUri is replaced.
        URI serviceUrl = m_ServiceUri;
        // Each call makes a new client but shares the pool, parameters and handlers.
        HttpClient client = getHttpClient();
        HttpPost post = new HttpPost(serviceUrl);
        post.addHeader("Content-Type", "x-omni/hex");
        post.addHeader("Client-Type", "nxbuyer");
        post.addHeader("User-Agent", m_Agent);
        post.addHeader("Accept-Language", m_Lang);
        post.addHeader("Z-ID", m_DeviceId);
        String biz = BIZ_MARK + "~" + CLIENT_MARK + "~" + COMPANY_MARK;
        post.addHeader("Z-BIZ", biz);
        post.addHeader("Client-Type", "nxbuyer");
        post.addHeader("Company-Mark", COMPANY_MARK);
        // Z-KEY is the current time in hex, "-", then the encoded account. For example,
        // 1700000000000 ms and account "bob" give "18bcfe56800-bob".
        String zKey = Long.toHexString(System.currentTimeMillis()) + "-" + m_Account;
        post.addHeader("Z-KEY", zKey);
        post.addHeader("Accept-Encoding", "gzip, deflate");
        // Signature input is passcode + Z-KEY + service path. With passcode "p" and path "/api",
        // "p18bcfe56800-bob/api" is hashed by Misc.md5Hash into Z-SIGN.
        zKey = m_Passcode + zKey + m_ServiceUri.getPath();// 密钥+KEY+path
        String zSign = Misc.md5Hash(zKey);
        post.addHeader("Z-SIGN", zSign);

        // The whole body is buffered in memory first. A ByteArrayEntity is repeatable, so the
        // retry handler can resend the same bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executer.submitRequest(out);
        post.setEntity(new ByteArrayEntity(out.toByteArray()));
        HttpResponse response = client.execute(post);

        StatusLine sl = response.getStatusLine();
        int status = sl.getStatusCode();
        HttpEntity entity = response.getEntity();
        // Any non-200 body is consumed first, which releases the connection back to the pool
        // before throwing or repeating the call.
        if (HttpStatus.SC_OK != status) {
            if (null != entity) {
                entity.consumeContent();
            }
            // A missing, relative or unparseable Location, or one equal to the current URI, throws
            // ServerException instead of repeating the call.
            if (HttpStatus.SC_MOVED_PERMANENTLY == status) {
                URI uri = getRedirectUrl(response);
                if (null == uri || uri.toString().equals(serviceUrl.toString())) {
                    throw new ServerException("重定向301失败："
                            + response.getFirstHeader("location"));
                }
                m_ServiceUri = uri;
                Misc._Logger.trace("切换serviceuri:" + serviceUrl + "->" + uri);
                // Repeats the whole call on the new URI with the same Executer, so submitRequest
                // is asked for the body a second time.
                this.post(executer);
            } else if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                if (HttpStatus.SC_FORBIDDEN == status) {
                    throw new FileNotFoundException("认证失败：" + zSign
                            + " " + sl.toString());
                }
                throw new IOException("服务异常：" + status + " " + sl.toString());
            } else {
                throw new ServerException("服务不可用：" + status + " " + sl.toString());
            }
            // Reached only after the repeated call on the redirect target has returned normally.
            return;
        }

        InputStream in = null;
        try {
            in = entity.getContent();
            in = new BufferedInputStream(in);
            // A BufferedInputStream supports mark, so one byte is peeked. An empty 200 body raises
            // NoHttpResponseException, and reset puts the byte back for the reader.
            if (in.markSupported()) {
                in.mark(1);
                if (in.read() < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                in.reset();
            }
            // The stream is wrapped in GZIPInputStream once, on the first Content-Encoding value
            // containing "gzip" in any case. Any other value leaves the stream as received.
            Header[] hs = response.getHeaders("Content-Encoding");
            if (null != hs && hs.length > 0) {
                for (Header h : hs) {
                    String ce = h.getValue();
                    if (Misc.isEmpty(ce) || ce.toLowerCase().indexOf("gzip") <= -1)
                        continue;
                    in = new GZIPInputStream(in);
                    break;
                }
            }
            // The Executer reads the response here. The finally block closes the stream chain and
            // consumes the entity whether fetchResponse returns or throws.
            executer.fetchResponse(new BufferedInputStream(in));
        } finally {
            in.close();
            entity.consumeContent();
        }
    }

    private URI getRedirectUrl(HttpResponse response) {
        Header header = response.getFirstHeader("Location");
        if (header == null) {
            return null;
        }
        String s = header.getValue();
        if (!Misc.isEmpty(s)
                && (0 == s.indexOf("http://") || 0 == s.indexOf("https://"))) {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                Misc._Logger.warn(e.toString(), e);
            }
        }
        return null;
    }

    /**
     * Used by post, download and upgrade: default timeouts over the shared pool, with the custom
     * retry and redirect handlers.
     */
    private HttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient(m_ConnManager,
                m_HttpParams);
        client.setHttpRequestRetryHandler(m_RetryHandler);
        client.setRedirectHandler(m_RedirectHandler);
        return client;
    }

    /**
     * A non-positive argument means "use the default". When both are non-positive the shared
     * params are used unchanged; otherwise a copy is made. For example, (0, 90000) gives a 10000
     * ms connect and 90000 ms socket timeout.
     */
    private HttpClient getHttpClient(int connectionTimeout, int scTimeout) {
        HttpParams params = m_HttpParams;
        if (connectionTimeout > 0 || scTimeout > 0) {
            params = m_HttpParams.copy();
            HttpConnectionParams.setConnectionTimeout(params,
                    connectionTimeout <= 0 ? CONNECTION_TIMEOUT
                            : connectionTimeout);
            HttpConnectionParams.setSoTimeout(params,
                    scTimeout <= 0 ? SOCKET_TIMEOUT : scTimeout);
        }
        DefaultHttpClient client = new DefaultHttpClient(m_ConnManager, params);
        client.setHttpRequestRetryHandler(m_RetryHandler);
        client.setRedirectHandler(m_RedirectHandler);
        return client;
    }

    /**
     * 关闭连接池
     */
    public void onDestroy() {
        // The pool is shut down before the flag is raised. A cleanup thread that is asleep notices
        // within about 10 s, through the null manager or the flag.
        m_ConnManager.shutdown();
        m_ConnManager = null;
        m_Shutdowned = true;
        m_RetryHandler = null;
        m_ServiceUri = null;
    }

    /**
     * 长连接
     */
    public void longPoll(Executer executer, int connectionTimeout, int scTimeout)
            throws IOException {
        // Timeouts are passed straight through; zero or less keeps the defaults.
        executeLong(executer, connectionTimeout, scTimeout);
    }

    /**
     * Same request cycle as post, with three differences: the URI is m_LongPollUri, the request
     * carries no account or passcode, and the timeouts are per call.
     */
    private void executeLong(Executer executer, int connectionTimeout,
                             int scTimeout) throws IOException {
        URI uri = m_LongPollUri;
        HttpClient client = getHttpClient(connectionTimeout, scTimeout);
        HttpPost post = new HttpPost(uri);
        post.addHeader("Content-Type", "x-omni/hex");
        post.addHeader("User-Agent", m_Agent);
        post.addHeader("Accept-Language", m_Lang);
        post.addHeader("Z-ID", m_DeviceId);
        String biz = BIZ_MARK + "~" + CLIENT_MARK + "~" + COMPANY_MARK;
        post.addHeader("Z-BIZ", biz);

        // Z-KEY here is only the hex time plus "-", for example "18bcfe56800-". With path "/poll",
        // the hashed input is "18bcfe56800-/poll".
        String zKey = Long.toHexString(System.currentTimeMillis()) + "-";
        post.addHeader("Z-KEY", zKey);
        zKey += uri.getPath();// KEY+path
        String zSign = Misc.md5Hash(zKey);
        post.addHeader("Z-SIGN", zSign);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executer.submitRequest(out);
        post.setEntity(new ByteArrayEntity(out.toByteArray()));
        HttpResponse response = client.execute(post);
        StatusLine sl = response.getStatusLine();
        int status = sl.getStatusCode();
        HttpEntity entity = response.getEntity();
        if (HttpStatus.SC_OK != status) {
            if (null != entity) {
                entity.consumeContent();
            }
            if (HttpStatus.SC_MOVED_PERMANENTLY == status) {
                URI newUri = getRedirectUrl(response);
                // Uses the same redirect rules as post; on success it stores the target in
                // m_LongPollUri and repeats with the same timeouts.
                if (null == newUri || newUri.toString().equals(uri.toString())) {
                    throw new ServerException("重定向301失败：" + uri + "->"
                            + response.getFirstHeader("location"));
                }
                m_LongPollUri = newUri;
                String logStr = "切换longPollUri:" + uri + "->" + newUri;
                Misc._Logger.info(logStr);
                executeLong(executer, connectionTimeout, scTimeout);
            } else if (status < HttpStatus.SC_OK) {
                throw new ServerException("服务不可用：" + status + " " + sl.toString());
            } else if (status >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                throw new ServerException("服务器错误：" + status + " " + sl.toString());
            } else {
                if (HttpStatus.SC_FORBIDDEN == status) {
                    throw new FileNotFoundException("认证失败：" + zKey + "=>" + zSign
                            + " " + sl.toString());
                }
                throw new IOException("服务异常：" + status + " " + sl.toString());
            }
            return;
        }
        InputStream in = null;
        try {
            in = entity.getContent();
            in = new BufferedInputStream(in);
            if (in.markSupported()) {
                in.mark(1);
                if (in.read() < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                in.reset();
            }
            // No Accept-Encoding header is sent here, yet a gzip-encoded reply is still unwrapped.
            Header[] hs = response.getHeaders("Content-Encoding");
            if (null != hs && hs.length > 0) {
                for (Header h : hs) {
                    String ce = h.getValue();
                    if (Misc.isEmpty(ce) || ce.toLowerCase().indexOf("gzip") <= -1)
                        continue;
                    in = new GZIPInputStream(in);
                    break;
                }
            }
            // The stream is handed over without the extra BufferedInputStream that the other
            // methods add.
            executer.fetchResponse(in);
        } finally {
            in.close();
            entity.consumeContent();
        }
    }

    /**
     * 下载资源
     *
     * @param executer 请求提交器。
     * @throws IOException 沟通IO异常。
     */
    public void download(Executer executer) throws IOException {
        // Same cycle as post against m_DownResUri. It carries no account or passcode and adds the
        // channel and APK-name headers.
        URI serviceUrl = m_DownResUri;
        HttpClient client = getHttpClient();
        HttpPost post = new HttpPost(serviceUrl);
        post.addHeader("Content-Type", "x-omni/hex");
        post.addHeader("User-Agent", m_Agent);
        post.addHeader("Accept-Language", m_Lang);
        post.addHeader("Z-ID", m_DeviceId);
        String biz = BIZ_MARK + "~" + CLIENT_MARK + "~" + COMPANY_MARK;
        post.addHeader("Z-BIZ", biz);
        post.addHeader(POPULARIZE_CHANNEL, m_Channel);
        post.addHeader(APK_NAME, m_ApkName);

        String zKey = Long.toHexString(System.currentTimeMillis()) + "-";
        post.addHeader("Z-KEY", zKey);
        post.addHeader("Accept-Encoding", "gzip, deflate");
        // Signature input is "hex time-" + download path, for example "18bcfe56800-/res", with no
        // secret.
        zKey += serviceUrl.getPath();// KEY+path
        String zSign = Misc.md5Hash(zKey);
        post.addHeader("Z-SIGN", zSign);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executer.submitRequest(out);
        post.setEntity(new ByteArrayEntity(out.toByteArray()));
        HttpResponse response = client.execute(post);

        StatusLine sl = response.getStatusLine();
        int status = sl.getStatusCode();
        HttpEntity entity = response.getEntity();
        if (HttpStatus.SC_OK != status) {
            if (null != entity) {
                entity.consumeContent();
            }
            if (HttpStatus.SC_MOVED_PERMANENTLY == status) {
                URI uri = getRedirectUrl(response);
                if (null == uri || uri.toString().equals(serviceUrl.toString())) {
                    throw new ServerException("重定向301失败："
                            + response.getFirstHeader("location"));
                }
                // A successful 301 replaces m_DownResUri for this and all later downloads, then
                // repeats the call.
                m_DownResUri = uri;
                Misc._Logger.trace("切换downresuri:" + serviceUrl + "->" + uri);
                this.download(executer);
            } else if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                if (HttpStatus.SC_FORBIDDEN == status) {
                    throw new FileNotFoundException("认证失败：" + zKey + "=>" + zSign
                            + " " + sl.toString());
                }
                throw new IOException("服务异常：" + status + " " + sl.toString());
            } else {
                throw new ServerException("服务不可用：" + status + " " + sl.toString());
            }
            return;
        }

        InputStream in = null;
        try {
            in = entity.getContent();
            in = new BufferedInputStream(in);
            if (in.markSupported()) {
                in.mark(1);
                if (in.read() < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                in.reset();
            }
            Header[] hs = response.getHeaders("Content-Encoding");
            if (null != hs && hs.length > 0) {
                for (Header h : hs) {
                    String ce = h.getValue();
                    if (Misc.isEmpty(ce) || ce.toLowerCase().indexOf("gzip") <= -1)
                        continue;
                    in = new GZIPInputStream(in);
                    break;
                }
            }
            executer.fetchResponse(new BufferedInputStream(in));
        } finally {
            in.close();
            entity.consumeContent();
        }
    }

    /**
     * 软件升级
     *
     * @param executer 请求提交器。
     * @throws IOException 沟通IO异常。
     */
    public void upgrade(Executer executer) throws IOException {
        // Same cycle as post against m_UpgradeUri, with the shorter Z-BIZ, the channel and APK
        // headers, and a fixed APK_FORM value.
        URI serviceUrl = m_UpgradeUri;
        HttpClient client = getHttpClient();
        HttpPost post = new HttpPost(serviceUrl);
        post.addHeader("Content-Type", "x-omni/hex");
        post.addHeader("User-Agent", m_Agent);
        post.addHeader("Accept-Language", m_Lang);
        post.addHeader("Z-ID", m_DeviceId);
        String biz = BIZ_MARK;
        post.addHeader("Z-BIZ", biz);
        post.addHeader(POPULARIZE_CHANNEL, m_Channel);
        post.addHeader(APK_NAME, m_ApkName);
        post.addHeader(APK_FORM, "xianquan");

        String zKey = Long.toHexString(System.currentTimeMillis()) + "-" + m_Account;
        post.addHeader("Z-KEY", zKey);
        post.addHeader("Accept-Encoding", "gzip, deflate");
        // Signed like post, as passcode + Z-KEY + path, but using the upgrade URI's path.
        zKey = m_Passcode + zKey + serviceUrl.getPath();// 密钥+KEY+path
        String zSign = Misc.md5Hash(zKey);
        post.addHeader("Z-SIGN", zSign);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        executer.submitRequest(out);
        post.setEntity(new ByteArrayEntity(out.toByteArray()));
        HttpResponse response = client.execute(post);

        StatusLine sl = response.getStatusLine();
        int status = sl.getStatusCode();
        HttpEntity entity = response.getEntity();
        if (HttpStatus.SC_OK != status) {
            if (null != entity) {
                entity.consumeContent();
            }
            if (HttpStatus.SC_MOVED_PERMANENTLY == status) {
                URI uri = getRedirectUrl(response);
                if (null == uri || uri.toString().equals(serviceUrl.toString())) {
                    throw new ServerException("重定向301失败："
                            + response.getFirstHeader("location"));
                }
                // The redirect target stays in m_UpgradeUri for later upgrade calls.
                m_UpgradeUri = uri;
                Misc._Logger.trace("切换upgradeuri:" + serviceUrl + "->" + uri);
                this.upgrade(executer);
            } else if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                if (HttpStatus.SC_FORBIDDEN == status) {
                    throw new FileNotFoundException("认证失败：" + zSign
                            + " " + sl.toString());
                }
                throw new IOException("服务异常：" + status + " " + sl.toString());
            } else {
                throw new ServerException("服务不可用：" + status + " " + sl.toString());
            }
            return;
        }

        InputStream in = null;
        try {
            in = entity.getContent();
            in = new BufferedInputStream(in);
            if (in.markSupported()) {
                in.mark(1);
                if (in.read() < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                in.reset();
            }
            Header[] hs = response.getHeaders("Content-Encoding");
            if (null != hs && hs.length > 0) {
                for (Header h : hs) {
                    String ce = h.getValue();
                    if (Misc.isEmpty(ce) || ce.toLowerCase().indexOf("gzip") <= -1)
                        continue;
                    in = new GZIPInputStream(in);
                    break;
                }
            }
            // Reached only for a 200 reply whose body has at least one byte.
            executer.fetchResponse(new BufferedInputStream(in));
        } finally {
            in.close();
            entity.consumeContent();
        }
    }

    /**
     * 操作请求提交器。
     *
     */
    public interface Executer {
        /**
         * 请求提交
         *
         * @param out 请求输入
         * @throws IOException IO错误
         */
        void submitRequest(OutputStream out) throws IOException;

        /**
         * 结果返回
         *
         * @param in 结果输出
         * @throws IOException IO错误
         */
        void fetchResponse(InputStream in) throws IOException;
    }
}
