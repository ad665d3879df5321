/*
 * Wraps a JSON array of scan reports as a signed, encrypted upload request, using the app key and
 * secret passed to ReportItem. buildQueryString yields the URL parameters: app key, timestamp,
 * signature and a random msg_id. buildSign makes the MD5 signature over key, timestamp, payload
 * and secret, and encryptPayload produces the request body.
 */
package com.baidu.security.avp.relay;

import com.baidu.security.config.SdkConfig;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.GzipUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudSpeedRequest extends ReportItem {
    private String jsonData;//json_data

    public CloudSpeedRequest(String jsonData) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.jsonData = jsonData;
    }

    public byte[] encryptPayload() {
        byte[] compressed = null;

        try {
            // If compression throws, compressed stays null and that null is handed to cecEncData.
            compressed = GzipUtils.compress(jsonData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return CloudInfo5KeysMgr.getInstance().cecEncData(compressed);
    }

    public String buildQueryString() {
        String appkeyParam = "?appkey=" + getAppKey();
        String timestampParam = "&timestamp=" + getTimestamp();
        String signParam = "&sign=" + getSign();
        // Each call creates a new random msg_id.
        String msgIdParam = "&msg_id=" + UUID.randomUUID().toString();
        return  appkeyParam + timestampParam + signParam + msgIdParam ;
    }

    @Override
    public String buildSign() {
        // Signing the raw JSON ties the signature to this exact payload before compression and
        // encryption.
        String signSource = getAppKey() + getTimestamp() + jsonData + getSecretKey();
        Logger.logInfo(SdkConfig.sdkName," AcsCloudSpeedRequest before sign, s : " + signSource);
        String sign = Md5Utils.md5String(signSource);
        Logger.logInfo(SdkConfig.sdkName, "AcsCloudSpeedRequest sign  : " + sign);
        return sign;
    }
}
