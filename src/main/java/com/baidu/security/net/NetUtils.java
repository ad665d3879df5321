/*
 * Static helpers for the network layer: reading the proxy to use, building a package/version
 * string for user agents, and draining input streams into memory or into a file. readString builds
 * on readBytes plus optional gzip decompression. copyToFile reports download progress to a
 * DownloadListener as a percentage of an expected size.
 */
package com.baidu.security.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.security.net.proxy.ProxyConfig;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.GzipUtils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class NetUtils {

    /**
     * 获取代理设置
     *
     * @return 非wifi时带有系统代理的主机和端口，否则为默认的ProxyConfig
     */
    public static ProxyConfig getProxyConfig(Context context) {
        ProxyConfig cfg = new ProxyConfig();
        // On Wi-Fi no proxy is read, so the result keeps its defaults of a null host and port 80.
        if (!NetworkUtils.isWifiConnected(context)) {
            String proxyHost = null;
            int proxyPort = -1;
            // From API level 13 the JVM system properties are read; an absent or non-numeric port
            // leaves -1, which then replaces the default 80.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                proxyHost = System.getProperties().getProperty("http.proxyHost");
                String port = System.getProperties().getProperty("http.proxyPort");
                if (!TextUtils.isEmpty(port)) {
                    try {
                        proxyPort = Integer.parseInt(port);
                    } catch (Exception e) {
                    }
                }
            } else {
                proxyHost = Proxy.getHost(context);
                proxyPort = Proxy.getPort(context);
            }
            cfg.setHost(proxyHost);
            cfg.setPort(proxyPort);
        }

        return cfg;
    }

    /**
     * 拼接应用的包名、包版本及版本号，用于user-agent
     *
     * @return "包名/版本名/版本号"
     */
    public static String getAppVersionInfo(Context context) {
        // Produces for example "pkg/2.1/21"; if the package lookup throws, the version name stays
        // empty and the code 0, giving "pkg//0".
        PackageManager pm = context.getPackageManager();
        String packagename = context.getPackageName();
        String info = packagename + "/";
        String versionName = "";
        int versionCode = 0;

        try {
            PackageInfo pinfo = pm.getPackageInfo(packagename, 0);
            if (pinfo != null) {
                versionName = pinfo.versionName;
                versionCode = pinfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info + versionName + "/" + versionCode;
    }

    /**
     * 从输入流中读取字符串，必要时需要进行解压缩
     *
     * @throws IOException
     */
    public static String readString(InputStream is, boolean gzip) throws IOException {
        byte[] dst = readBytes(is);
        if (dst == null) {
            throw new IOException();
        }

        // A null result from decompression is turned into an IOException, the same as a read
        // failure.
        if (gzip) {
            dst = GzipUtils.decompress(dst);
        }

        if (dst == null) {
            throw new IOException();
        }

        // Decodes with the platform default charset, not a fixed encoding.
        return new String(dst);
    }

    /**
     * 从输入流中读取数据
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        byte[] raw = null;
        ByteArrayOutputStream bos = null;
        try {
            byte buf[] = new byte[1024];
            bos = new ByteArrayOutputStream();
            int len = -1;
            // Reads until end of stream in 1 KB chunks; only the in-memory buffer is closed here,
            // never the input stream.
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            raw = bos.toByteArray();
        } finally {
            FileUtils.closeQuietly(bos);
        }
        return raw;
    }

    /**
     * 将输入流中的数据拷贝到输出流中
     *
     * @param is   输入流
     * @param dst  目标文件
     * @param size 总大小
     */
    public static boolean copyToFile(InputStream is, File dst, int size, DownloadListener l) {
        BufferedOutputStream bos = null;
        // A null stream returns false before the target file is created or touched.
        if (is == null) {
            FileUtils.closeQuietly(bos);
            return false;
        }
        try {
            bos = new BufferedOutputStream(new FileOutputStream(dst));
            int read = 0;
            int current = 0;
            byte[] buf = new byte[1024];
            while ((read = is.read(buf)) != -1) {
                bos.write(buf, 0, read);
                current += read;
                // Progress is the cumulative percent of size, e.g. 512 of 2048 bytes gives 25; it
                // can pass 100 if the stream holds more than size bytes.
                int i = (int) (current / (size * 1.0) * 100);
                if (l != null) {
                    l.onProgress(i);
                }
            }
            bos.flush();
        } catch (IOException e) {
            FileUtils.logException(e);
            return false;
        } finally {
            FileUtils.closeQuietly(bos);
        }
        return true;
    }


}
