/*
 * Talks to the engine's remote service through one HybridHttpClient. scan posts APK bytes to the
 * scan endpoint with a signed query string and turns the JSON reply into ScanResult2 objects keyed
 * by APK MD5. checkVersion sends a signed GET and returns the version string. Both URLs are built
 * from ReportUrls' base when the class loads. close shuts the shared client, so no request should
 * follow it. Parse and version errors are swallowed, and the caller gets whatever was built: a
 * partial or empty map, or null.
 */
package com.baidu.security.engine.scan.network;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.baidu.security.engine.scan.config.BdeConfig;
import com.baidu.security.engine.scan.result.ScanResult2;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.util.JsonUtils;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BdeApiClient {
    private HybridHttpClient httpClient;
    /**
     * Static initialisation fixes both URLs when the class loads, so a base URL that changes later
     * is not picked up.
     */
    private static String versionUrl = ReportUrls.getBaseUrl() + "v1/bde/v";
    private static String scanUrl = ReportUrls.getBaseUrl() + "v1/bde/scan";

    public BdeApiClient() {
        httpClient = new HybridHttpClient();
    }

    /**
     * I/O, network and interruption errors reach the caller. A malformed reply does not:
     * parseScanResponse absorbs it and returns a partial or empty map.
     */
    public Map<String, ScanResult2> scan(ScanRequest request) throws IOException, InterruptedException, NetworkErrorException {
        String response = httpClient.requestPost(scanUrl
                + request.buildQueryString(), request.getApkBytes());
        Logger.logInfo(BdeConfig.SDK_NAME, " bdeScan response :  "
                + response);
        return parseScanResponse(response);
    }

    public void close() {
        httpClient.close();
    }

    /**
     * Expects a reply of the form {response:{data:[...], viruses:[...]}}. Each data entry gives
     * apk_md5, level and names. Each name is looked up in the shared viruses array to build a
     * ThreatInfo2. An exception outside the per-name lookup ends parsing, but entries already put
     * stay in the map.
     */
    private Map<String, ScanResult2> parseScanResponse(String response) {
        Map<String, ScanResult2> ret = new HashMap<String, ScanResult2>();
        try {
            Object object = JsonUtils.getJsonValue(response, "response");
            JSONObject jsonObject = (JSONObject) object;
            JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "data");
            int num = jsonArray.length();
            for (int i = 0; i < num; i++) {
                ScanResult2 item = new ScanResult2();
                JSONObject obj = jsonArray.getJSONObject(i);
                String apkMd5 = JsonUtils.getJsonString(obj, "apk_md5");
                item.setApkMd5(apkMd5);
                String levelStr = JsonUtils.getJsonString(obj, "level");
                // A missing, empty or non-numeric level leaves 0. For example, "3" gives 3 and "x"
                // gives 0.
                int level = 0;
                if (!TextUtils.isEmpty(levelStr)) {
                    // 一条的等级无法解析只影响这一条，其余条目照常解析
                    try {
                        level = Integer.valueOf(levelStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                JSONArray threatNames = JsonUtils.getJsonArray(obj, "names");

                item.setLevel(level);

                // Each name is resolved on its own, so a failure while building one name's threat
                // drops only that threat.
                for (int j = 0; j < threatNames.length(); j++) {
                    String tname = threatNames.getString(j);
                    try {
                        // viruses is read from the outer response object, not from this data
                        // entry, so every APK matches against the same list; it is re-read for
                        // each name.
                        JSONArray threatInfoJsonArr = JsonUtils
                                .getJsonArray(jsonObject, "viruses");
                        for (int k = 0; k < threatInfoJsonArr.length(); k++) {
                            JSONObject threatInfoObject = threatInfoJsonArr
                                    .getJSONObject(k);
                            String name = JsonUtils.getJsonString(
                                    threatInfoObject, "name");
                            // The break means only the first viruses entry with an equal name is
                            // used. A name with no match adds nothing.
                            if (name.equals(tname)) {
                                String rating = JsonUtils.getJsonString(
                                        threatInfoObject, "rating");
                                JSONArray riskJson = JsonUtils.getJsonArray(
                                        threatInfoObject, "risk");
                                JSONArray privacyJson = JsonUtils.getJsonArray(
                                        threatInfoObject, "privacy");
                                ThreatInfo2 info = new ThreatInfo2();
                                info.setName(name);
                                // A non-numeric rating throws here; the catch below then skips
                                // this threat and moves on to the next name.
                                info.setRating(Integer.parseInt(rating));
                                info.getRisks().clear();
                                for (int l = 0; l < riskJson.length(); l++) {
                                    info.getRisks().add(riskJson.getString(l));
                                }
                                info.getPrivacies().clear();
                                for (int m = 0; m < privacyJson.length(); m++) {
                                    info.getPrivacies().add(
                                            privacyJson.getString(m));
                                }
                                item.getThreatInfos().add(info);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        if (BdeConfig.enabled) {
                            e.printStackTrace();
                        }
                    }
                }
                // A later entry with the same apk_md5 replaces an earlier one, and a null MD5
                // becomes the HashMap's null key.
                ret.put(apkMd5, item);
            }
        } catch (Exception e) {
            if (BdeConfig.enabled) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns null on any I/O, network, interruption or JSON error. If the response object has no
     * data field, optString yields an empty string instead.
     */
    public String checkVersion(VersionCheckRequest request) {
        String version = null;
        try {
            String response = httpClient.requestGet(versionUrl
                    + request.buildQueryString());
            Logger.logInfo(
                    BdeConfig.SDK_NAME,
                    " checkBdeVersion response :  "
                            + response);
            JSONObject jsonObject = new JSONObject(response);
            version = jsonObject.getJSONObject("response").optString("data");
            Logger.logInfo(BdeConfig.SDK_NAME,
                    " checkBdeVersion response version :  " + version);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching InterruptedException clears the thread's interrupt flag, so this sets it
            // again for callers to see.
            Thread.currentThread().interrupt();
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }
}
