/*
 * Static state shared by the HTTPS hijack check: the URLs to probe, the report path, and the
 * latest result with its message.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HTTPS 劫持检测的地址（WxgzSdk.setUrl 与服务器配置写入）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HttpsCheckState {
    /**
     * A copy-on-write list, so readers such as the DNS check can iterate while URLs are being
     * added.
     */
    public static final List<String> urls = new CopyOnWriteArrayList<>();
    public static final String eventPath = "/publicLog/https";
    public static volatile boolean hijacked;
    public static volatile String checkMessage = "";

    public static void setHttpshijack(boolean hijack) {
        hijacked = hijack;
        checkMessage = hijack ? "https 劫持" : "";
    }
}
