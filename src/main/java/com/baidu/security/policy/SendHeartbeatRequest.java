/*
 * Builds a heartbeat that describes the host app and device as JSON, signs that JSON text with the
 * app key, timestamp and secret, and posts it gzipped then encrypted. The JSON is made once in the
 * constructor, so the signature and the body always come from the same text, while the URL gets a
 * new msg_id on every call.
 */
package com.baidu.security.policy;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.security.avp.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.GzipUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SendHeartbeatRequest extends ReportItem {

    /**
     * Plain JSON text; both buildSign and buildPostBody read it, and it is not changed after
     * construction.
     */
    private String requestData;

    public SendHeartbeatRequest(String avscanVersion) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());

        requestData = buildRequestData(avscanVersion);

        Logger.logInfo(SdkConfig.avpSdkName, " SendHeartbeatRequest  data : " + requestData);
    }

    private String buildRequestData(String avscanVersion) {

        Context context = AppContext.getContext();
        JSONObject request = new JSONObject();

        try {

            request.put("pkg", context.getPackageName());

            request.put("uid", DeviceInfo.getEncodedDeviceId(context));

            request.put("id", "YOUR_APP_ID");

            request.put("type", "5");

            request.put("name", NetworkUtils.getAppName(context));

            request.put("sdk_name", "avscan");
            request.put("sdk_version", avscanVersion);

            JSONObject data = new JSONObject();
            data.put("system_version", NetworkUtils.getSystemVersion());

            data.put("manufactory", DeviceInfo.getManufacturer());

            data.put("product_module", DeviceInfo.getModel());

            data.put("build_id", DeviceInfo.getDisplayVersion());

            String imsi = DeviceInfo.getImsi(context);
            // MCC is the first three IMSI digits and MNC the next two; for 123456789012345 that
            // gives 123 and 45. An IMSI of five characters or fewer, or none, sends empty strings.
            if (!TextUtils.isEmpty(imsi) && imsi.length() > 5) {
                data.put("mcc", imsi.substring(0, 3));

                data.put("mnc", imsi.substring(3, 5));
            } else {
                data.put("mcc", "");

                data.put("mnc", "");
            }

            data.put("app_version", NetworkUtils.getAppVersion(context));

            data.put("rom", DeviceInfo.getReleaseVersion());

            // Seconds since the epoch, taken when the request object is built rather than when it
            // is sent.
            data.put("client_datetime", System.currentTimeMillis() / 1000);

            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request.toString();

    }

    /**
     * A fresh random UUID on each call gives each built URL its own msg_id.
     */
    public String buildUrl() {
        return "?appkey=" + getAppKey()
                + "&timestamp=" + getTimestamp()
                + "&sign=" + getSign()
                + "&msg_id=" + UUID.randomUUID().toString();
    }

    @Override
    public String buildSign() {
        // Signs the uncompressed JSON text, not the gzipped and encrypted bytes that are posted.
        String s = getAppKey() + getTimestamp() + requestData + getSecretKey();

        Logger.logInfo(SdkConfig.avpSdkName, " SendHeartbeatRequest  before sign, s : " + s);

        String sign = Md5Utils.md5String(s);

        Logger.logInfo(SdkConfig.avpSdkName, "SendHeartbeatRequest  sign  : " + sign);

        return sign;
    }

    public byte[] buildPostBody() {
        byte[] gzipDatas = null;
        try {
            // UTF-8 is named explicitly, unlike the policy request body, and compression happens
            // before encryption.
            gzipDatas = GzipUtils.compress(requestData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        gzipDatas = CloudInfo5KeysMgr.getInstance().cecEncData(gzipDatas);

        return gzipDatas;
    }
}
