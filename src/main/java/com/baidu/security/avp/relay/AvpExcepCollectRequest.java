/*
 * Builds one exception report for upload. The constructor gathers device and app fields, wraps
 * them with the throwable text into a JSON string, and keeps that string as the only payload. The
 * uploader then calls buildHttpUrlParams for the query string and getEncryptedBody for the POST
 * body. The signature in buildSign covers the plain JSON text, while the body that is sent is that
 * text gzipped and then passed through CloudInfo5KeysMgr.cecEncData.
 */
package com.baidu.security.avp.relay;

import android.content.Context;

import com.baidu.security.core.AppContext;
import com.baidu.security.config.SdkConfig;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.CommonParams;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.GzipUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * upload avp sdk throwables
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpExcepCollectRequest extends ReportItem {
    private JSONObject deviceInfo;	// 公共部分

    private String json;
    private Context context = AppContext.getContext();

    public AvpExcepCollectRequest(String avpVersionName, String avpVersionCode , String throwableMsg) {
        // The app key and secret come from NetworkUtils and are handed to the ReportItem base.
        // buildSign reads them back through getAppKey and getSecretKey.
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        deviceInfo = CommonParams.getCommonParams();
        // If CommonParams returns null, the device fields are skipped. device_info is then left
        // out of the JSON, because org.json's put with a null value removes the key.
        if (deviceInfo != null) {
            // A JSONException from any put stops the remaining fields, but the report is still
            // built from the fields already added.
            try {
                deviceInfo.put("device_id", DeviceInfo.getEncodedDeviceId(context));
                deviceInfo.put("xnnet", NetworkUtils.getNetworkType(context));
                deviceInfo.put("avp_sdk_vname",avpVersionName);
                deviceInfo.put("avp_sdk_vcode",avpVersionCode);

                deviceInfo.put("app_pkgname", context.getPackageName() + "");//该版本对应的包名
                deviceInfo.put("app_version_name", NetworkUtils.getAppVersionName(context));
                deviceInfo.put("app_version_code", NetworkUtils.getAppVersionCode(context));

                deviceInfo.put("providers_name", DeviceInfo.getCarrier(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_info", deviceInfo);
            jsonObject.put("type", 1);//异常为1
            jsonObject.put("throwable_msg", throwableMsg);//异常信息
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is serialised once here. buildSign and getEncryptedBody both use this same
        // string, so the signed text and the compressed text are identical.
        json = jsonObject.toString();
    }

    /**
     * gzip压缩后经CEC加密的请求体
     * @return
     */
    public byte[] getEncryptedBody(){

        Logger.logInfo(SdkConfig.sdkName," AvpExcepCollectRequest post : " + json.toString());
        byte[] data = null;
        try {
            data = GzipUtils.compress(json.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // cecEncData receives the gzip output, not the raw JSON text.
        return CloudInfo5KeysMgr.getInstance().cecEncData(data);
    }

    public String buildHttpUrlParams() {
        StringBuilder sb = new StringBuilder();
        // Produces a query such as ?appkey=K&sign=S&timestamp=T, which ThrowableUploader appends
        // directly to the upload URL. The values are appended exactly as they are.
        sb.append("?appkey=" + getAppKey());
        sb.append("&sign=" + getSign());
        sb.append("&timestamp=" + getTimestamp());
        Logger.logInfo(SdkConfig.sdkName, "buildHttpUrlParams : " + sb.toString());
        return sb.toString();
    }

    @Override
    public String buildSign() {
        // Joins app key, timestamp, JSON and secret key in that order and hashes the result with
        // MD5. Changing the order or the JSON text would change the signature.
        String s = getAppKey() + getTimestamp() + json + getSecretKey();
        String sign = Md5Utils.md5String(s);
        Logger.logInfo(SdkConfig.sdkName,"AvpExcepCollectRequest sign  : " + sign);
        return sign;
    }



}
