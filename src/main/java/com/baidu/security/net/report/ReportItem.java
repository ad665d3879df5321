/*
 * Base for report payloads that holds the app and secret keys plus a creation timestamp;
 * subclasses supply the signature through buildSign.
 */
package com.baidu.security.net.report;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class ReportItem {

    private String appKey;
    private String secretKey;
    private long timestamp;

    public ReportItem(String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        // Unix time in whole seconds, fixed when the item is built.
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Recomputes the signature on every call; nothing is cached.
     */
    public String getSign() {
        return buildSign();
    }

    public abstract String buildSign();

    public long getTimestamp() {
        return timestamp;
    }

}
