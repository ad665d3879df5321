/*
 * Builds the POST body that asks the server which flagged files it wants. The list of
 * SampleVerifyInfo objects is flattened into a JSON array with one object per virus name. That
 * array is used twice: as plain text inside the MD5 signature, and encrypted with the device id as
 * the wanted_list field. Both uses rebuild the array from the same verifyInfos, so the list must
 * not change between signing and sending.
 */
package com.baidu.security.sample.request;

import com.baidu.security.core.AppContext;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.sample.config.SampleConfig;
import com.baidu.security.sample.model.SampleVerifyInfo;
import com.baidu.security.util.CryptoUtils;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleVerifyRequest extends ReportItem {

    private List<SampleVerifyInfo> verifyInfos;
    private String deviceId;
    private byte[] bodyBytes;
    private int deviceManagerFlag;

    /**
     * The list is kept by reference, not copied, so the caller's later edits show up in both the
     * signature and the body.
     */
    public SampleVerifyRequest(List<SampleVerifyInfo> verifyInfos,int deviceManagerFlag) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.verifyInfos = verifyInfos;
        this.deviceId = DeviceInfo.getEncodedDeviceId(AppContext.getContext());
        this.deviceManagerFlag = deviceManagerFlag;
    }


    @Override
    public String buildSign() {
        String param = getAppKey() + getTimestamp() + deviceId + buildWantedListJson() + getSecretKey();
        Logger.logInfo(SampleConfig.sdkName," SampleVerifyRequest before sign, s : " + param);
        String sign = Md5Utils.md5String(param);
        Logger.logInfo(SampleConfig.sdkName,"SampleVerifyRequest sign  : " + sign);
        return sign;
    }

    /**
     * Gives one object per name. An info with names ["A","B"], MD5 m and length "100" yields
     * [{"name":"A","apk_md5":"m","size":"100"},{"name":"B","apk_md5":"m","size":"100"}]. If put
     * throws, the partly filled object is still added to the array.
     */
    private String buildWantedListJson() {
        JSONObject object = null;
        JSONArray array = new JSONArray();
        for (SampleVerifyInfo verifyInfo : verifyInfos) {
            List<String> virusNames = verifyInfo.getVirusNames();
            Logger.logInfo(SampleConfig.sdkName," verifyWantedList names : " + verifyInfo.getVirusNames());
            for (String virusName : virusNames) {
                object = new JSONObject();
                try {
                    object.put("name", virusName);
                    object.put("apk_md5", verifyInfo.getMagicMd5());
                    object.put("size", verifyInfo.getFileLength());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(object);
            }
        }
        return array.toString();
    }

    /**
     * Rebuilds the parameters on each call and caches them in bodyBytes. The bytes use the
     * platform default charset.
     */
    public byte[] getBodyBytes() {
        bodyBytes = buildUrlParams().getBytes();
        return bodyBytes;
    }

    /**
     * Form-style parameters with no leading "?", because this string is sent as the POST body
     * rather than appended to the URL.
     */
    public String buildUrlParams() {
        StringBuilder urlParam = new StringBuilder();
        urlParam.append("appkey=" + getAppKey());
        urlParam.append("&timestamp=" + getTimestamp());
        urlParam.append("&sign=" + getSign());
        urlParam.append("&device_id=" + deviceId);

        try {
            String wantedListJSON = buildWantedListJson();
            byte contentByte[] = wantedListJSON.getBytes();
            // Same key as on the response side: parseVerifyResponse decrypts with the same encoded
            // device id.
            byte wantedListArray[] = CryptoUtils.encrypt(deviceId, contentByte);
            urlParam.append("&wanted_list=" + new String(wantedListArray, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (deviceManagerFlag == 1) {
            urlParam.append("&device_manager=" + deviceManagerFlag);
        }
        Logger.logInfo(SampleConfig.sdkName," Verify Params++++++++++" + urlParam.toString());

        return urlParam.toString();
    }
}
