/*
 * Builds the signed and encrypted request for one cloud scan from a scan type and a parameter
 * string. getPostBody puts both, with a fixed usfl value, into JSON and encrypts it with the
 * shared key manager. getQueryString adds the app key, timestamp, getSign() and fixed flags to the
 * URL. buildSign hashes the same fields and flags, so a change to the body or to the flags has to
 * be made in buildSign as well.
 */
package com.baidu.security.engine.cloud.scan;

import com.baidu.security.crypto.CipherHelper;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.engine.cloud.config.CloudConfig;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudScanRequest extends ReportItem {
    private String param;
    private String scanType;

    /**
     * The app key and secret are read from NetworkUtils once, when the request is constructed.
     */
    public CloudScanRequest(String scanType, String param) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.scanType = scanType;
        this.param = param;
    }

    /**
     * Returns the encrypted JSON bytes, or null if building the JSON fails.
     */
    public byte[] getPostBody() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("usfl", "7");
            jSONObject.put("avscantype", this.scanType);
            jSONObject.put("param", this.param);
            Logger.logInfo(CloudConfig.sdkName, "CloudScanRequest  postBody  : " + jSONObject.toString());
            return CloudInfo5KeysMgr.getInstance().cecEncData(jSONObject.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getQueryString() {
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("?appkey=");
        stringBuilder2.append(getAppKey());
        stringBuilder.append(stringBuilder2.toString());
        stringBuilder2 = new StringBuilder();
        stringBuilder2.append("&timestamp=");
        stringBuilder2.append(getTimestamp());
        stringBuilder.append(stringBuilder2.toString());
        stringBuilder2 = new StringBuilder();
        stringBuilder2.append("&sign=");
        stringBuilder2.append(getSign());
        stringBuilder.append(stringBuilder2.toString());
        stringBuilder.append("&ecd=1");
        // pgm=1 is added only when the cipher helper is disabled; buildSign checks the same
        // condition, so the two stay in step.
        if (!CipherHelper.getInstance().isEnabled()) {
            stringBuilder.append("&pgm=1");
        }
        return stringBuilder.toString();
    }

    /**
     * Builds the MD5 signature over the request parameters.
     */
    @Override
    public String buildSign() {
        // Parameters are joined as key=value with no separators, in alphabetical key order, with
        // the app key and timestamp in front and the secret at the end. Example with key K,
        // timestamp T, type t, param p, cipher enabled and secret S: the MD5 input is
        // KTavscantype=tecd=1param=pusfl=7S.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getAppKey());
        stringBuilder.append(getTimestamp());
        stringBuilder.append("avscantype");
        stringBuilder.append("=");
        stringBuilder.append(this.scanType);
        stringBuilder.append("ecd");
        stringBuilder.append("=");
        stringBuilder.append(1);
        stringBuilder.append("param");
        stringBuilder.append("=");
        stringBuilder.append(this.param);
        // An empty string when the cipher is enabled, so pgm=1 is part of the signed text only
        // when the query string also carries it.
        stringBuilder.append(CipherHelper.getInstance().isEnabled() ? "" : "pgm=1");
        stringBuilder.append("usfl");
        stringBuilder.append("=");
        stringBuilder.append(7);
        stringBuilder.append(getSecretKey());
        String source = stringBuilder.toString();
        Logger.logInfo(CloudConfig.sdkName, " CloudHttpEngine  before sign, s : " + source);
        String sign = Md5Utils.md5String(source);
        Logger.logInfo(CloudConfig.sdkName, "CloudHttpEngine  sign  : " + sign);
        return sign;
    }
}
