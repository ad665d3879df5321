/*
 * Blocking HTTP(S) client built on HttpURLConnection, with text GET, text POST, download to a file
 * and upload of a file body. Each operation first calls open, which checks for interruption, sets
 * proxy, timeouts and User-Agent, and records the connection in a shared field. Next, checkStatus
 * rejects any response other than 200. Then the body is read or copied, and release disconnects in
 * finally. close() disconnects whichever connection is recorded, so another thread can cancel a
 * request in progress. Only the most recently opened connection is tracked per instance.
 */
package com.baidu.security.net;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.security.core.AppContext;
import com.baidu.security.net.proxy.ProxyConfig;
import com.baidu.security.util.FileUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * 基于HttpURLConnection的http/https请求
 * 非200的响应抛出NetworkErrorException，message为状态码
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ProtocolClient {

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public enum Protocol {
        HTTP, HTTPS
    }

    private static final int DEFAULT_TIMEOUT = 15 * 1000;

    private final Protocol protocol;
    /**
     * Used as both the connect and the read timeout of every connection opened afterwards. It is
     * volatile, so the next open sees a change made from another thread.
     */
    private volatile int timeout = DEFAULT_TIMEOUT;
    // 当前打开的连接，close()时断开
    private volatile HttpURLConnection connection;

    public ProtocolClient(Protocol protocol) {
        // A null protocol falls back to HTTP, which accepts both http and https URLs. Only HTTPS
        // mode rejects a connection that is not TLS.
        this.protocol = protocol == null ? Protocol.HTTP : protocol;
    }

    /**
     * 设置连接与读取超时（毫秒）
     */
    public void setTimeout(int ms) {
        // Zero or negative values are ignored and the previous timeout stays in place.
        if (ms > 0) {
            this.timeout = ms;
        }
    }

    /**
     * GET请求，返回响应内容
     */
    public String requestGet(String url) throws IOException, InterruptedException, NetworkErrorException {
        HttpURLConnection conn = open(url, "GET");
        try {
            // Asking for gzip matches readBody, which decompresses when the response's
            // Content-Encoding is gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            checkStatus(conn);
            return readBody(conn);
        } finally {
            release(conn);
        }
    }

    /**
     * POST请求，返回响应内容
     */
    public String requestPost(String url, byte[] body) throws IOException, InterruptedException, NetworkErrorException {
        HttpURLConnection conn = open(url, "POST");
        try {
            // A null body is sent as an empty POST with Content-Length 0.
            byte[] data = body == null ? new byte[0] : body;
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setDoOutput(true);
            // Fixed-length mode streams the bytes with a known Content-Length instead of buffering
            // the whole body inside the connection.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(data);
                os.flush();
            } finally {
                FileUtils.closeQuietly(os);
            }
            checkStatus(conn);
            return readBody(conn);
        } finally {
            release(conn);
        }
    }

    /**
     * 下载文件
     *
     * @param method 请求方法，null时为GET
     * @return 是否完整写入目标文件
     */
    public boolean downloadFile(String url, String method, File dest, DownloadListener l)
            throws IOException, InterruptedException, NetworkErrorException {
        if (dest == null) {
            return false;
        }
        // A null or empty method falls back to GET.
        HttpURLConnection conn = open(url, TextUtils.isEmpty(method) ? "GET" : method);
        InputStream is = null;
        try {
            // Asking for identity encoding means the bytes copied are the file itself, so
            // Content-Length matches what is written.
            conn.setRequestProperty("Accept-Encoding", "identity");
            checkStatus(conn);
            // getContentLength is -1 when the server sends no length. The download still goes
            // ahead, but without progress callbacks.
            int size = conn.getContentLength();
            is = new BufferedInputStream(conn.getInputStream());
            // 长度未知时不回调进度
            boolean ok = NetUtils.copyToFile(is, dest, size, size > 0 ? l : null);
            // A failed copy deletes the partial file, so a truncated destination is not left
            // behind.
            if (!ok && dest.exists()) {
                dest.delete();
            }
            return ok;
        } finally {
            FileUtils.closeQuietly(is);
            release(conn);
        }
    }

    /**
     * 以文件内容为请求体上传
     *
     * @return 服务器返回200时为true；文件不存在时为false
     */
    public boolean uploadFile(String url, String filePath) throws IOException, InterruptedException, NetworkErrorException {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // A missing path or a directory returns false before any connection is opened.
        if (!file.isFile()) {
            return false;
        }
        HttpURLConnection conn = open(url, "POST");
        InputStream in = null;
        OutputStream os = null;
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Content-Length is taken from the file size before reading. The loop then streams the
            // file in 8 KB chunks.
            conn.setFixedLengthStreamingMode(file.length());
            in = new FileInputStream(file);
            os = conn.getOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
            FileUtils.closeQuietly(os);
            // Setting os to null after closing it keeps the finally block from closing it a second
            // time.
            os = null;
            checkStatus(conn);
            // 响应内容不影响结果
            try {
                readBody(conn);
            } catch (IOException ignored) {
            }
            // Reaching this line means the status was 200; any other status has already thrown
            // NetworkErrorException from checkStatus.
            return true;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(os);
            release(conn);
        }
    }

    /**
     * 断开当前打开的连接（用于取消）
     */
    public void close() {
        // The field is read once into a local and cleared first, so a second close or a concurrent
        // release finds null and does not disconnect the same connection again through this path.
        HttpURLConnection conn = connection;
        connection = null;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException, InterruptedException {
        // Thread.interrupted clears the flag as it checks it, so a cancelled worker fails fast
        // with InterruptedException before any network work.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (TextUtils.isEmpty(url)) {
            throw new IOException("empty url");
        }
        Context context = AppContext.getContext();
        URL u = new URL(url);
        Proxy proxy = getProxy(context);
        // Without a usable proxy configuration, the default openConnection is used.
        URLConnection raw = proxy == null ? u.openConnection() : u.openConnection(proxy);
        if (!(raw instanceof HttpURLConnection)) {
            throw new IOException("not an http url: " + url);
        }
        // In HTTPS mode a plain http URL is refused with SSLException.
        if (protocol == Protocol.HTTPS && !(raw instanceof HttpsURLConnection)) {
            throw new SSLException("not an https url: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) raw;
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        if (context != null) {
            // The User-Agent header is set only when an application Context exists.
            conn.setRequestProperty("User-Agent", NetUtils.getAppVersionInfo(context));
        }
        // Recording the connection here is what lets close() abort it from another thread.
        connection = conn;
        return conn;
    }

    private static Proxy getProxy(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ProxyConfig cfg = NetUtils.getProxyConfig(context);
            // A proxy is used only when the configuration has a non-empty host and a positive
            // port. The address is left unresolved, so no DNS lookup happens here.
            if (cfg != null && !TextUtils.isEmpty(cfg.getHost()) && cfg.getPort() > 0) {
                return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(cfg.getHost(), cfg.getPort()));
            }
        } catch (Exception e) {
            // Any failure while reading proxy settings means no explicit proxy is used.
            e.printStackTrace();
        }
        return null;
    }

    private static void checkStatus(HttpURLConnection conn) throws IOException, NetworkErrorException {
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // The error stream is closed before throwing. The exception message is only the status
            // code, such as "404", so callers can parse it back to a number.
            FileUtils.closeQuietly(conn.getErrorStream());
            throw new NetworkErrorException(String.valueOf(status));
        }
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        InputStream is = null;
        try {
            is = conn.getInputStream();
            // The Content-Encoding header decides whether readString decompresses. A missing
            // header fails equalsIgnoreCase and the body is read as plain text.
            boolean gzip = "gzip".equalsIgnoreCase(conn.getContentEncoding());
            return NetUtils.readString(is, gzip);
        } finally {
            FileUtils.closeQuietly(is);
        }
    }

    private void release(HttpURLConnection conn) {
        // The shared field is cleared only if it still points at this connection, so a newer
        // connection opened in the meantime can still be cancelled by close().
        if (connection == conn) {
            connection = null;
        }
        try {
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
