/*
 * Sends cloud scan and threat-detail requests and turns the replies into model objects. Each call
 * posts a request's encrypted body to a fixed URL plus that request's query string, decrypts the
 * reply with the same key manager the requests use for encryption, trims it and hands it to a
 * parser. scan returns results keyed by file digest and lets network errors propagate, while
 * getVirusNameDetail returns null on failure. One HTTP client is shared by all calls on an
 * instance and is released by close().
 */
package com.baidu.security.engine.cloud.scan;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.engine.cloud.config.CloudConfig;
import com.baidu.security.engine.cloud.model.CloudScanResult;
import com.baidu.security.engine.cloud.model.ThreatDes;
import com.baidu.security.engine.cloud.scan2.CloudThreatInfo;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.TrafficTagHelper;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.JsonUtils;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudScanClient {
    /**
     * Built once at class load from the base URL; each request appends its own query string to it.
     */
    public static String scanUrl = ReportUrls.getBaseUrl() + "v3/security/scan";

    public static String virusDetailUrl = ReportUrls.getBaseUrl() + "v1/security/viruses";

    /**
     * One client serves every request made through this object, so requests should be made before
     * close() is called.
     */
    private HybridHttpClient httpClient = new HybridHttpClient();

    /**
     * Returns an empty list, never null, when the text is empty or has no viruses array; an entry
     * that fails to read is logged and skipped, so the list can be shorter than the array.
     */
    private List<ThreatDes> parseVirusList(String str) {
        List<ThreatDes> arrayList = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            JSONArray jSONArray = (JSONArray) JsonUtils.getJsonValue(str, "viruses");
            if (jSONArray != null) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jSONArray.getJSONObject(i);
                        String jsonString = JsonUtils.getJsonString(jsonObject, "name");
                        ThreatDes threatDes = new ThreatDes();
                        String jsonString2 = JsonUtils.getJsonString(jsonObject, "description");
                        threatDes.setName(jsonString);
                        threatDes.setDescription(jsonString2);
                        arrayList.add(threatDes);
                    } catch (JSONException e) {
                        FileUtils.logException(e);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Network and interrupt errors are thrown to the caller rather than caught here; only the
     * decoding and parsing steps run after a successful post.
     */
    public Map<String, CloudScanResult> scan(CloudScanRequest cloudScanRequest) throws IOException, InterruptedException, NetworkErrorException {
        String responsePost = this.httpClient.requestPost(scanUrl + cloudScanRequest.getQueryString(), cloudScanRequest.getPostBody());
        // The reply is encrypted with the key manager that CloudScanRequest.getPostBody uses, so
        // it is decoded here before it is parsed as JSON.
        responsePost = CloudInfo5KeysMgr.getInstance().cecDecData(responsePost.getBytes());
        if (responsePost != null) {
            responsePost = responsePost.trim();
        }
        Logger.logInfo(CloudConfig.sdkName, " cloudScan BlowfishJavaUtil decode response :  " + responsePost);
        return parseScanResult(responsePost);
    }

    public void close() {
        this.httpClient.close();
    }

    /**
     * Reads the response object, first builds three id-to-code tables from its behavior, style and
     * action arrays, then makes one result per data entry. For each name in an entry, the first
     * virus entry with that name becomes a threat whose id lists are translated through the
     * tables. Example: data {apk_md5:"a", level:"3", names:["X"]}, virus {name:"X", rating:"2",
     * action:["1"]}, action table {id:"1", code:"k"}: the map gets "a" with level 3 and one threat
     * X with rating 2 and actions ["k"].
     */
    private Map<String, CloudScanResult> parseScanResult(String str) {
        Map<String, CloudScanResult> hashMap = new HashMap<>();
        try {
            String str2;
            JSONObject jSONObject = (JSONObject) JsonUtils.getJsonValue(str, "response");
            // A repeated id keeps the code from its last occurrence, because each put overwrites
            // the earlier one.
            Map<String, String> behaviorMap = new HashMap<>();
            JSONArray jSONArray = JsonUtils.getJsonArray(jSONObject, "behavior");
            if (jSONArray != null && jSONArray.length() > 0) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    behaviorMap.put(JsonUtils.getJsonString(jSONObject2, "id"), JsonUtils.getJsonString(jSONObject2, "code"));
                }
            }
            Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult behaviorMap : " + behaviorMap.toString());
            Map<String, String> styleMap = new HashMap<>();
            JSONArray jSONArray2 = JsonUtils.getJsonArray(jSONObject, "style");
            if (jSONArray2 != null && jSONArray2.length() > 0) {
                for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                    JSONObject jSONObject3 = jSONArray2.getJSONObject(i2);
                    styleMap.put(JsonUtils.getJsonString(jSONObject3, "id"), JsonUtils.getJsonString(jSONObject3, "code"));
                }
            }
            Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult styleMap : " + styleMap.toString());
            Map<String, String> actionMap = new HashMap<>();
            JSONArray jSONArray3 = JsonUtils.getJsonArray(jSONObject, "action");
            if (jSONArray3 != null && jSONArray3.length() > 0) {
                for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                    JSONObject jSONObject4 = jSONArray3.getJSONObject(i3);
                    actionMap.put(JsonUtils.getJsonString(jSONObject4, "id"), JsonUtils.getJsonString(jSONObject4, "code"));
                }
            }
            Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult actionMap : " + actionMap.toString());
            JSONArray jsonArray2 = JsonUtils.getJsonArray(jSONObject, "data");
            // Each data entry yields one result keyed by its apk_md5, so a later entry with the
            // same digest replaces an earlier one.
            for (int i4 = 0; i4 < jsonArray2.length(); i4++) {
                CloudScanResult cloudScanResult = new CloudScanResult();
                JSONObject jSONObject5 = jsonArray2.getJSONObject(i4);
                String jsonString = JsonUtils.getJsonString(jSONObject5, "apk_md5");
                cloudScanResult.setMagicMd5(jsonString);
                // The parameter variable is reused here to hold the level text; empty or
                // non-numeric text leaves the level at 0.
                str = JsonUtils.getJsonString(jSONObject5, "level");
                int i5 = 0;
                if (!TextUtils.isEmpty(str)) {
                    try {
                        i5 = Integer.valueOf(str);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                cloudScanResult.setLevel(i5);
                JSONArray jSONArray4 = JsonUtils.getJsonArray(jSONObject5, "names");
                for (int i6 = 0; i6 < jSONArray4.length(); i6++) {
                    String str3 = jSONArray4.getString(i6);
                    // Any failure while resolving this name only skips the name.
                    try {
                        // The viruses array is read again for every name and searched linearly, so
                        // the cost grows with names times virus entries.
                        JSONArray jSONArray5 = JsonUtils.getJsonArray(jSONObject, "viruses");
                        for (int i7 = 0; i7 < jSONArray5.length(); i7++) {
                            String jsonString2;
                            JSONArray riskArray;
                            JSONArray privacyArray;
                            JSONArray actionIds;
                            JSONArray styleIds;
                            JSONArray behaviorIds;
                            JSONObject jSONObject6 = jSONArray5.getJSONObject(i7);
                            String jsonString4 = JsonUtils.getJsonString(jSONObject6, "name");
                            if (jsonString4.equals(str3)) {
                                jsonString2 = JsonUtils.getJsonString(jSONObject6, "rating");
                                riskArray = JsonUtils.getJsonArray(jSONObject6, "risk");
                                privacyArray = JsonUtils.getJsonArray(jSONObject6, "privacy");
                                actionIds = JsonUtils.getJsonArray(jSONObject6, "action");
                                styleIds = JsonUtils.getJsonArray(jSONObject6, "style");
                                behaviorIds = JsonUtils.getJsonArray(jSONObject6, "behavior");
                                CloudThreatInfo cloudThreatInfo = new CloudThreatInfo();
                                cloudThreatInfo.setName(jsonString4);
                                // A non-numeric rating throws here, so the name produces no threat
                                // at all, unlike a bad level, which falls back to 0.
                                cloudThreatInfo.setRating(Integer.parseInt(jsonString2));
                                cloudThreatInfo.getRisks().clear();
                                for (int i8 = 0; i8 < riskArray.length(); i8++) {
                                    cloudThreatInfo.getRisks().add(riskArray.getString(i8));
                                }
                                cloudThreatInfo.getPrivacies().clear();
                                for (int i9 = 0; i9 < privacyArray.length(); i9++) {
                                    cloudThreatInfo.getPrivacies().add(privacyArray.getString(i9));
                                }
                                cloudThreatInfo.getActions().clear();
                                int i10;
                                String str4;
                                // Ids with no code in the table, or with an empty code, are
                                // dropped, so a threat can list fewer actions than its entry has
                                // ids; styles and behaviors below follow the same rule.
                                for (int i11 = 0; i11 < actionIds.length(); i11++) {
                                    str4 = actionIds.getString(i11);
                                    str2 = actionMap.get(str4);
                                    if (!TextUtils.isEmpty(str2)) {
                                        cloudThreatInfo.getActions().add(str2);
                                    }
                                }
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult actionIntJsonArray : " + actionIds.toString());
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult action1 : " + cloudThreatInfo.toString());
                                cloudThreatInfo.getStyles().clear();
                                for (i10 = 0; i10 < styleIds.length(); i10++) {
                                    str4 = styleIds.getString(i10);
                                    str2 = styleMap.get(str4);
                                    if (!TextUtils.isEmpty(str2)) {
                                        cloudThreatInfo.getStyles().add(str2);
                                    }
                                }
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult styleAIntJsonArray : " + styleIds.toString());
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult style1 : " + cloudThreatInfo.toString());
                                cloudThreatInfo.getBehaviors().clear();
                                for (i10 = 0; i10 < behaviorIds.length(); i10++) {
                                    str4 = behaviorIds.getString(i10);
                                    str2 = behaviorMap.get(str4);
                                    if (!TextUtils.isEmpty(str2)) {
                                        cloudThreatInfo.getBehaviors().add(str2);
                                    }
                                }
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult behaviorIntJsonArray : " + behaviorIds.toString());
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult behavior1 : " + cloudThreatInfo.toString());
                                // The threat is added only after all of its lists are filled, so
                                // an exception part way through leaves no partial threat in the
                                // result.
                                cloudScanResult.getThreatInfos().add(cloudThreatInfo);
                                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult before final : " + cloudThreatInfo.toString());
                                // Only the first virus entry with a matching name is used.
                                break;
                            }
                        }
                    } catch (Exception e2) {
                        if (CloudConfig.debugEnabled) {
                            e2.printStackTrace();
                        }
                    }
                }
                Logger.logInfo(CloudConfig.sdkName, " parseCloudScanResult final : " + cloudScanResult.toString());
                // The result is stored even when none of its names matched a virus entry, and then
                // it has an empty threat list.
                hashMap.put(jsonString, cloudScanResult);
            }
        } catch (JSONException e3) {
            if (CloudConfig.debugEnabled) {
                e3.printStackTrace();
            }
        }
        return hashMap;
    }

    /**
     * Returns null when the request fails or the reply is empty, and otherwise the parsed list,
     * which may be empty; callers must handle both.
     */
    public List<ThreatDes> getVirusNameDetail(CloudVirusNameRequest cloudVirusNameRequest) {
        String requestPost;
        try {
            // The tag applies to the traffic of this post and is cleared in the finally block, so
            // it is removed whether the post succeeds or fails.
            TrafficTagHelper.setTrafficTag(131076);
            requestPost = this.httpClient.requestPost(virusDetailUrl + cloudVirusNameRequest.getQueryString(), cloudVirusNameRequest.getPostBody());
        } catch (Exception e) {
            // These checked exceptions are not declared by the client but can still arrive here;
            // any other exception is passed on.
            if (!(e instanceof IOException) && !(e instanceof InterruptedException) && !(e instanceof NetworkErrorException)) {
                throw (RuntimeException) e;
            }
            FileUtils.logException(e);
            if (e instanceof InterruptedException) {
                // The interrupt is swallowed here, so the thread's interrupt flag is set again for
                // code further up the call stack to see.
                Thread.currentThread().interrupt();
            }
            requestPost = null;
        } finally {
            TrafficTagHelper.clearTrafficTag();
        }
        if (TextUtils.isEmpty(requestPost)) {
            return null;
        }
        // The reply is decoded the same way as in scan before its virus list is parsed.
        requestPost = CloudInfo5KeysMgr.getInstance().cecDecData(requestPost.getBytes());
        if (requestPost != null) {
            requestPost = requestPost.trim();
        }
        Logger.logInfo(CloudConfig.sdkName, " getVirusNameDetail BlowfishJavaUtil decode response :  " + requestPost);
        return parseVirusList(requestPost);
    }
}
