/*
 * Sends two kinds of signed requests through HybridHttpClient: a heartbeat whose reply is only
 * checked for being non-empty, and a policy pull whose encrypted reply is decrypted by
 * CloudInfo5KeysMgr and parsed into a SecurityPolicyResponse. Parsing reads the nested ch_setting
 * object key by key, falls back to a fixed default for each missing or unparsable integer, and
 * writes most results into a PolicyStore as well as into the response. The caught network and I/O
 * failures are swallowed and reported as false or null, so callers must check the return value
 * rather than expect those exceptions.
 */
package com.baidu.security.policy;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.baidu.security.avp.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.JsonUtils;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;

/**
 * 网络层，策略网络相关处理
 *
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PolicyClient {

    /**
     * Both URLs are built once when the class loads; they are public and mutable, so a change at
     * run time affects every later request from every instance.
     */
    public static String policyUrl = ReportUrls.getBaseUrl() + "v1/security/upgrade";
    public static String serverUrl = ReportUrls.getSpeedReportUrl();

    /**
     * Opened on the application context at construction; parseSecurityPolicy writes the pulled
     * settings into it.
     */
    private PolicyStore policyStore;
    private HybridHttpClient httpClient;

    public PolicyClient() {
        this.policyStore = new PolicyStore(AppContext.getContext());
        httpClient = new HybridHttpClient();
    }

    /**
     * Posts the gzipped, encrypted heartbeat body to serverUrl plus the signed query string and
     * returns true for any non-empty reply; the reply is not decrypted or inspected further.
     */
    public boolean sendHeartbeat(SendHeartbeatRequest request) {
        try {
            // buildUrl is called again for the real request and adds a new random msg_id on each
            // call, so the logged URL does not match the one sent.
            Logger.logInfo(SdkConfig.avpSdkName, "sendHeartbeat url : " + serverUrl + request.buildUrl());

            String encryptedResponse = httpClient.requestPost(serverUrl + request.buildUrl(), request.buildPostBody());

            Logger.logInfo(SdkConfig.avpSdkName, "sendHeartbeat response : " + encryptedResponse);
            // A null or empty body counts as failure; the three caught exceptions also end in
            // false after being logged.
            if (TextUtils.isEmpty(encryptedResponse)) {
                return false;
            }
            return true;

        } catch (InterruptedException e) {
            FileUtils.logException(e);
        } catch (IOException e) {
            FileUtils.logException(e);
        } catch (NetworkErrorException e) {
            FileUtils.logException(e);
        }
        return false;
    }

    /**
     * Returns the parsed policy, or null when the post throws one of the three caught exceptions,
     * which are printed only when debugEnabled is set.
     */
    public SecurityPolicyResponse pullSecurityPolicy(SecurityPolicyRequest request) {

        try {

            Logger.logInfo(SdkConfig.avpSdkName, "pullSecurityPolicy url : " + policyUrl + request.buildRequestUrl());

            String encryptedResponse = httpClient.requestPost(policyUrl + request.buildRequestUrl(), request.buildHttpPostData());

            Logger.logInfo(SdkConfig.avpSdkName, "pullSecurityPolicy encryptedResponse : " + encryptedResponse);

            // The reply text is turned into bytes with the platform default charset before
            // decryption; the decrypted text must be JSON with a ch_setting member for any setting
            // to be read.
            String unEncryptedResponse= CloudInfo5KeysMgr.getInstance().cecDecData(encryptedResponse.getBytes());

            Logger.logInfo(SdkConfig.avpSdkName, "pullSecurityPolicy BlowfishJavaUtil unEncryptedResponse : " + unEncryptedResponse);

            return parseSecurityPolicy(unEncryptedResponse);
        }  catch (IOException e){
            if(SdkConfig.debugEnabled){
                e.printStackTrace();
            }
        }catch (InterruptedException e) {
            if(SdkConfig.debugEnabled){
                e.printStackTrace();
            }
        } catch (NetworkErrorException e) {
            if(SdkConfig.debugEnabled){
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Each integer setting follows one pattern: start from a default, overwrite it only when the
     * key is present, non-empty and parses, then store the final value. For example, a cc of "abc"
     * fails to parse, so cc stays 0 and 0 is written to the store.
     */
    private SecurityPolicyResponse parseSecurityPolicy(String result){

        SecurityPolicyResponse response=new SecurityPolicyResponse();

        Object obj = JsonUtils.getJsonValue(result, "ch_setting");

        // Without ch_setting the response is returned as constructed, with null strings and zero
        // ints, and nothing is written to the store.
        if (obj != null) {

            String chSetting = obj.toString();

            Logger.logVerbose(SdkConfig.avpSdkName, "parseSecurityPolicy chSetting : " + chSetting);

            int cc=0;

            obj = JsonUtils.getJsonValue(chSetting, "cc");
            if (obj != null) {
                String ch = obj.toString();
                if (!TextUtils.isEmpty(ch)) {
                    try {
                        cc = Integer.parseInt(ch);
                    } catch (Exception e) {
                        if(SdkConfig.debugEnabled){
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The store gets 0 whenever cc is missing, empty or not a number, replacing any
            // earlier stored value.
            policyStore.setCc(cc);
            response.setUserDefinedInt(cc);
            Logger.logDebug(SdkConfig.avpSdkName, "parseSecurityPolicy userDefinedInt:" + cc);


            // sfb goes to the response as raw text, even when empty, but reaches the store only
            // when non-empty; when absent, neither is touched.
            obj = JsonUtils.getJsonValue(chSetting, "sfb");
            if (obj != null) {
                String sfb = obj.toString();

                response.setFeedBack(sfb);

                Logger.logDebug(SdkConfig.avpSdkName, "localAllowFeedBack:" + sfb);
                if (!TextUtils.isEmpty(sfb)){
                    policyStore.setSfb(Integer.valueOf(sfb));
                }
            }

            // Default 1, kept when cloud_scan_type is missing, empty or not an integer.
            int cloudScanTypeInt=1;

            obj = JsonUtils.getJsonValue(chSetting, "cloud_scan_type");
            if (obj != null) {
                    String cloudScanType = obj.toString();
                    if (!TextUtils.isEmpty(cloudScanType)) {
                        try {
                            cloudScanTypeInt = Integer.parseInt(cloudScanType);
                        } catch (Exception e) {
                            if(SdkConfig.debugEnabled){
                                e.printStackTrace();
                            }
                        }
                    }
            }
            policyStore.setCloudScanType(cloudScanTypeInt);
            response.setCloudScanType(cloudScanTypeInt);
            Logger.logDebug(SdkConfig.avpSdkName, "parseSecurityPolicy cloudScanTypeInt:" + cloudScanTypeInt);


            // Default 0 for acs_scan_type; the result is stored as the server-side value.
            int acsScanTypeInt=0;

            obj = JsonUtils.getJsonValue(chSetting, "acs_scan_type");

            if (obj != null) {
                    String acsScanType = obj.toString();

                    if (!TextUtils.isEmpty(acsScanType)) {
                        try {
                            acsScanTypeInt = Integer.parseInt(acsScanType);
                        } catch (Exception e) {
                            if(SdkConfig.debugEnabled){
                                e.printStackTrace();
                            }
                        }
                    }
                }

            policyStore.setServerAcsScanType(acsScanTypeInt);
            response.setAcsScanType(acsScanTypeInt);

            // Default 1 for avscanmode; whichever value results is written to both the store and
            // the response below.
            int scanModeInt = 1;
            obj = JsonUtils.getJsonValue(chSetting, "avscanmode");
            if (obj != null) {
                String scanMode = obj.toString();
                    if (!TextUtils.isEmpty(scanMode)) {
                        try {
                            scanModeInt = Integer.valueOf(scanMode);
                        } catch (Exception e) {
                            if(SdkConfig.debugEnabled){
                                e.printStackTrace();
                            }
                        }
                        response.setAvScanMode(scanModeInt);
                    }
            }
            policyStore.setServerScanMode(scanModeInt);
            response.setAvScanMode(scanModeInt);


            // Default 1 for avscanfilter, handled the same way as the settings above.
            int avscanfilter=1;

            obj = JsonUtils.getJsonValue(chSetting, "avscanfilter");
            if (obj != null) {
                String filter = obj.toString();
                if (!TextUtils.isEmpty(filter)) {

                    try{
                        avscanfilter = Integer.valueOf(filter);
                    } catch (Exception e) {
                        if(SdkConfig.debugEnabled){
                            e.printStackTrace();
                        }
                    }
                }
            }

            response.setAvScanFilter(avscanfilter);
            policyStore.setScanFilterMode(avscanfilter);

            // Unlike the integer settings, scanfilepath has no default: a missing or empty path
            // leaves the store unchanged and the response field null.
            obj = JsonUtils.getJsonValue(chSetting, "scanfilepath");
            if (obj != null) {
                String scanFileDir = obj.toString();
                if (!TextUtils.isEmpty(scanFileDir)) {
                    Logger.logVerbose(SdkConfig.avpSdkName, "scan file dir  : " + scanFileDir);
                    policyStore.setScanFilePath(scanFileDir);

                    response.setScanFilePath(scanFileDir);
                }
            }


            // Default 0 for scan_region.
            int scanRegionInt = 0;
            obj = JsonUtils.getJsonValue(chSetting, "scan_region");
            if (obj != null) {
                String scanRegion = obj.toString();
                if (!TextUtils.isEmpty(scanRegion)) {
                    try{
                        scanRegionInt = Integer.valueOf(scanRegion);
                    } catch (Exception e) {
                        if(SdkConfig.debugEnabled){
                            e.printStackTrace();
                        }
                    }
                }
            }
            response.setScanRegion(scanRegionInt);
            policyStore.setScanRegion(scanRegionInt);

            // network_type stays a string, defaults to "1" when missing or empty, and is set only
            // on the response, never in the store.
            String netWorkType="1";
            obj = JsonUtils.getJsonValue(chSetting, "network_type");
            if (obj != null) {
                netWorkType = obj.toString();
                Logger.logInfo(SdkConfig.avpSdkName, "getAutoUpdate NetType  : " + netWorkType);
                // A present but empty value is reset here, because the assignment above has
                // already replaced the default.
                if (TextUtils.isEmpty(netWorkType)) {
                    netWorkType="1";
                }
            }
            response.setNetWorkType(netWorkType);
        }

        return response;
    }


}
