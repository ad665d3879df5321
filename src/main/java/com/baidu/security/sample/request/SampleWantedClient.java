/*
 * Sends sample requests over HTTP and reads the replies. verifySamples posts a SampleVerifyRequest
 * body to the verify endpoint and returns the apk_md5 of every entry the server marks as verified.
 * uploadSample appends the request's query string to the upload endpoint and sends the file,
 * returning whether it succeeded.
 */
package com.baidu.security.sample.request;

import android.accounts.NetworkErrorException;

import java.io.IOException;
import com.baidu.security.core.AppContext;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.sample.config.SampleConfig;
import com.baidu.security.util.CryptoUtils;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleWantedClient {
    private HybridHttpClient httpClient;

    public SampleWantedClient() {
        httpClient = new HybridHttpClient();
    }

    /**
     * Network and interruption errors pass up to the caller. Bad content in the reply only
     * shortens the returned list.
     */
    public List<String> verifySamples(SampleVerifyRequest request) throws IOException, InterruptedException, NetworkErrorException {
        String url = ReportUrls.getBaseUrl() + "v1/security/wanted/verify";
        String response = httpClient.requestPost(url, request.getBodyBytes());
        Logger.logInfo(SampleConfig.sdkName," verifyWantedSampleList response :  " + response);

        return parseVerifyResponse(response);
    }

    /**
     * The reply's "data" string is decrypted with the encoded device id, then trimmed and parsed
     * as a JSON array. A failed decrypt is turned into a JSONException, so it ends up with the
     * same result as malformed JSON: whatever MD5s were collected before the error, which is an
     * empty list if it failed before the loop.
     */
    private List<String> parseVerifyResponse(String response) {
        String magicMd5;
        String name;
        boolean isMalice;
        List<String> md5List = new ArrayList<String>();
        try {

            JSONObject responseJSON = new JSONObject(response);
            byte contentByte[] = responseJSON.getString("data").getBytes();
            String verifySampleStringJSON = CryptoUtils.decrypt(DeviceInfo.getEncodedDeviceId(AppContext.getContext()), contentByte);
            if (verifySampleStringJSON == null){
                throw new JSONException("verify data cannot be decrypted");
            }
            verifySampleStringJSON = verifySampleStringJSON.trim();
            Logger.logInfo(SampleConfig.sdkName, " parseSampleListVerifyResult response :  " + verifySampleStringJSON);
            JSONArray jsonArray = new JSONArray(verifySampleStringJSON);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                name = jsonArray.getJSONObject(i).optString("name");
                magicMd5 = jsonArray.getJSONObject(i).optString("apk_md5");
                isMalice = jsonArray.getJSONObject(i).optBoolean("verify");

                // optBoolean gives false when "verify" is missing, so only entries explicitly
                // marked true are returned.
                if (isMalice){
                    Logger.logInfo(SampleConfig.sdkName,  " Verify true magicMd5 : " + magicMd5 + " ; name : " + name);
                    md5List.add(magicMd5);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return md5List;
    }

    /**
     * Any exception, including one thrown while building the query string, is caught and reported
     * as false, so a failure leaves the caller's row pending.
     */
    public boolean uploadSample(SampleUploadRequest request, String filePath) {

        try {
            String url = ReportUrls.getBaseUrl() + "v1/security/wanted/upload" + request.buildUrlParams();
            return httpClient.uploadFile(url, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


}
