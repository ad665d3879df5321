/*
 * Signed and encrypted request for the descriptions of a list of threat names, sent by
 * CloudScanClient.getVirusNameDetail. The constructor turns the names into a JSON array text once.
 * getPostBody stores that text as the value of names, so the body carries the array as a string
 * and not as a nested array. buildSign hashes the same text.
 */
package com.baidu.security.engine.cloud.scan;

import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.engine.cloud.config.CloudConfig;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudVirusNameRequest extends ReportItem {
    private String names;

    /**
     * An empty list gives the text [] and a null list throws; the names keep the list's order.
     */
    public CloudVirusNameRequest(List<String> list) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        JSONArray jSONArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jSONArray.put(list.get(i));
        }
        this.names = jSONArray.toString();
    }

    public byte[] getPostBody() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("names", this.names);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the put fails, the encrypted body is still sent, only without names.
        return CloudInfo5KeysMgr.getInstance().cecEncData(jSONObject.toString().getBytes());
    }

    public String getQueryString() {
        String str = "?appkey=" + getAppKey();
        StringBuilder sb = new StringBuilder();
        sb.append("&timestamp=");
        sb.append(getTimestamp());
        String str2 = str + sb.toString() + ("&sign=" + getSign());
        StringBuilder sb2 = new StringBuilder();
        sb2.append(str2);
        sb2.append("&ecd=1");
        return sb2.toString();
    }

    /**
     * Builds the MD5 signature over the request parameters.
     */
    @Override
    public String buildSign() {
        // Example with key K, timestamp T, names ["A"] and secret S: the MD5 input is
        // KTecd=1names=["A"]S.
        StringBuilder sb = new StringBuilder();
        sb.append(getAppKey());
        sb.append(getTimestamp());
        sb.append("ecd=1");
        sb.append("names=");
        sb.append(this.names);
        sb.append(getSecretKey());
        String source = sb.toString();
        Logger.logInfo(CloudConfig.sdkName, " CloudHttpEngine  before sign, s : " + source);
        String sign = Md5Utils.md5String(source);
        Logger.logInfo(CloudConfig.sdkName, "CloudHttpEngine  sign  : " + sign);
        return sign;
    }
}
