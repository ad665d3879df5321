/*
 * Check 42 resolves the host of the SDK server path and of each HTTPS check URL. It flags the
 * first address that is loopback, site-local, wildcard or link-local, and records that host and
 * address in found.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * DNS 劫持检测：SDK 服务器或 HTTPS 检测地址的域名被解析到本机或内网地址
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DnsHijackCheckTask extends CheckTask {
    public DnsHijackCheckTask() {
        super(42, "DNS 解析", "DNS 劫持风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        List<String> hosts = new ArrayList<>();
        hosts.add(SafeUtils.extractHost(WxgzHelper.getInstance().getPath()));
        for (String url : HttpsCheckState.urls) {
            hosts.add(SafeUtils.extractHost(url));
        }
        for (String host : hosts) {
            // Empty hosts, localhost and literal addresses are skipped. The regex matches
            // digit-and-dot IPv4 text or anything with a colon, such as IPv6. Without this,
            // localhost would always look hijacked.
            if (host.isEmpty() || "localhost".equalsIgnoreCase(host) || host.matches("[0-9.]+|.*:.*")) {
                continue;
            }
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress()
                        || address.isLinkLocalAddress()) {
                    found.put("host", host).put("ip", address.getHostAddress());
                    return true;
                }
            }
        }
        return false;
    }
}
