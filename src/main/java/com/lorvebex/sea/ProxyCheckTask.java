/*
 * Background task that reports a configured HTTP proxy. doBackground reads the proxy host and
 * port. When both are usable it fills a ProxyInfo with base device info, writes it as JSON under
 * appKey, agentIP and agentPort, and returns the encrypted text. onSuccess sends a non-empty
 * result as report type 30.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class ProxyCheckTask extends AbsTask<String> {

    public ProxyCheckTask() {
        super();
    }

    @Override
    public String doBackground() {
        Context c = WxgzHelper.getInstance()
                .getContext();
        if (c == null) {
            return null;
        }

        String proxy_host;
        String proxy_port;
        // From API 15 on, the JVM proxy system properties are read. Older releases use the
        // android.net.Proxy calls, which take the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            proxy_host = System.getProperty("http.proxyHost");
            proxy_port = System.getProperty("http.proxyPort");
        } else {
            proxy_host = Proxy.getHost(c);
            // String.valueOf turns the int port into text, so a port of -1 becomes "-1", which the
            // check below rejects.
            proxy_port = String.valueOf(Proxy.getPort(c));
        }
        if (TextUtils.isEmpty(proxy_host) || TextUtils.isEmpty(proxy_port) || "0".equals(proxy_port) || "-1".equals(proxy_port)) {
            return null;
        }

        ProxyInfo info = new ProxyInfo();
        info.agentIp = proxy_host;
        info.agentPort = proxy_port;
        SafeUtils.fillBaseInfo(c, info, null);
        String appKey = WxgzHelper.getInstance()
                .getAppkey();
        JSONObject json = new JSONObject();
        try {
            // A JSONException is swallowed, keeping whatever fields were put before it.
            if (appKey == null) {
                json.put("appKey", "");
            } else {
                json.put("appKey", appKey);
            }

            SafeUtils.putBaseFields(json, info);

            String proxyIp = info.agentIp;
            if (proxyIp == null) {
                json.put("agentIP", "");
            } else {
                json.put("agentIP", proxyIp);
            }

            String proxyPort = info.agentPort;
            if (proxyPort == null) {
                json.put("agentPort", "");
            } else {
                json.put("agentPort", proxyPort);
            }
        } catch (JSONException e) {
        }

        String result = null;
        String str = json.toString();
        if (str != null) {
            result = SafeUtils.encryptDesBase64(str);
        }
        return result;
    }

    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(30, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
    }

}
