/*
 * Describes one scan upload. It holds the APK bytes, their MD5 computed once at construction, and
 * an engine version. It builds the signed query string that BdeApiClient appends to the scan URL.
 * The app key and secret come from NetworkUtils and are handed to ReportItem, which supplies the
 * key, timestamp and sign getters.
 */
package com.baidu.security.engine.scan.network;

import com.baidu.security.engine.scan.config.BdeConfig;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * BDE引擎扫描请求
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanRequest extends ReportItem {
    private byte[] apkBytes;
    private String bytesMd5;
    private String version;

    public ScanRequest(byte[] apkBytes, String v) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.apkBytes = apkBytes;
        bytesMd5 = Md5Utils.md5Hex(apkBytes);
        this.version = v;
    }

    public byte[] getApkBytes() {
        return apkBytes;
    }

    /**
     * buildSign hashes the same bytemd5, usfl and v values, so a change to one of these parameters
     * here needs the same change there to keep the two consistent.
     */
    public String buildQueryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("?appkey=").append(getAppKey());
        sb.append("&timestamp=").append(getTimestamp());
        sb.append("&bytemd5=").append(bytesMd5);
        sb.append("&sign=").append(getSign());
        sb.append("&v=").append(version);
        sb.append("&usfl=").append(7);
        return sb.toString();
    }

    @Override
    public String buildSign() {
        StringBuilder sb = new StringBuilder();
        // Joins appkey, timestamp, the named parameters in alphabetical key order and the secret,
        // with no separators, then takes the MD5. For example, key K, time T, md5 M, version 2 and
        // secret S give KTbytemd5=Musfl=7v=2S before hashing.
        sb.append(getAppKey()).append(getTimestamp()).append("bytemd5=")
                .append(bytesMd5).append("usfl=").append(7).append("v=")
                .append(version).append(getSecretKey());
        String s = sb.toString();
        Logger.logInfo(BdeConfig.SDK_NAME,
                " BdeScanRequest before sign, s : " + s);
        String signed = Md5Utils.md5String(s);
        Logger.logInfo(BdeConfig.SDK_NAME,
                "BdeScanRequest sign  : " + signed);
        return signed;
    }
}
