/*
 * Mutable holder for a proxy host and port.
 */
package com.baidu.security.net.proxy;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 代理设置
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ProxyConfig {

    private String host;
    /**
     * Defaults to 80, while host stays null until a setter is called.
     */
    private int port = 80;

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

}
