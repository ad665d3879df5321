/*
 * Accepts a TLS host only if it matches, ignoring case, the host parsed from the URL given at
 * construction. A null hostname is rejected.
 */
package com.lorvebex.sea;

import android.net.Uri;

import com.wangsu.muf.plugin.ModuleAnnotation;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * 只接受检测地址本身的主机名
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HostnameVerifierImpl implements HostnameVerifier {
    private final String host;

    public HostnameVerifierImpl(String url) {
        // A URL with no host yields null here, and every hostname is then rejected.
        this.host = Uri.parse(url).getHost();
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return hostname != null && hostname.equalsIgnoreCase(host);
    }
}
