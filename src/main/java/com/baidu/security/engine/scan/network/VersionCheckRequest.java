/*
 * Builds the signed query string for the engine version check: appkey, timestamp and sign. The
 * credentials come from NetworkUtils and are passed to ReportItem.
 */
package com.baidu.security.engine.scan.network;

import com.baidu.security.engine.scan.config.BdeConfig;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class VersionCheckRequest extends ReportItem {

    public VersionCheckRequest() {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
    }

    public String buildQueryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("?appkey=").append(getAppKey());
        sb.append("&timestamp=").append(getTimestamp());
        sb.append("&sign=").append(getSign());
        return sb.toString();
    }

    @Override
    public String buildSign() {
        StringBuilder sb = new StringBuilder();
        // The signed text is appkey, timestamp and secret joined with no separator, then hashed
        // with MD5. For example, key K, time T and secret S hash as KTS.
        sb.append(getAppKey()).append(getTimestamp()).append(getSecretKey());
        String s = sb.toString();
        Logger.logInfo(BdeConfig.SDK_NAME,
                " BdeCheckVersionRequest before sign, s : " + s);
        String signed = Md5Utils.md5String(s);
        Logger.logInfo(BdeConfig.SDK_NAME,
                "BdeCheckVersionRequest sign  : " + signed);
        return signed;
    }
}
