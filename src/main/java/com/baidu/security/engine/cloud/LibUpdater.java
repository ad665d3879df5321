/*
 * Handles two network tasks for the scan library. reportCloudSpeed takes results from ScanCache
 * that are not yet uploaded, posts them through CloudSpeedRequest and marks them uploaded once the
 * server answers. checkLibUpdate posts an update request and decrypts and parses the reply. If a
 * newer vid is offered, it downloads and extracts the archive and checks the MD5. Only after that
 * does it switch the paths and versions in the acs EngineConfig, keeping the old library path as
 * the backup.
 */
package com.baidu.security.engine.cloud;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.scan.cache.ScanCache;
import com.baidu.security.engine.acs.config.EngineConfig;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.TrafficTagHelper;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.util.ArchiveUtils;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.JsonUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LibUpdater {
    /**
     * Target for speed reports; CloudSpeedRequest.buildRequestUrl appends its query string to
     * this.
     */
    public static String baseUrl = ReportUrls.getSpeedReportUrl();
    public static String upgradeUrl;
    /**
     * The acs EngineConfig, which is a different class from the scan EngineConfig that supplies
     * log tags and the SDK directory name.
     */
    private EngineConfig engineConfig;
    private HybridHttpClient httpClient;
    private ScanCache scanCache;

    static {
        // Builds the upgrade endpoint once when the class loads: the report base URL followed by
        // "v1/security/upgrade".
        StringBuilder sb = new StringBuilder();
        sb.append(ReportUrls.getBaseUrl());
        sb.append("v1/security/upgrade");
        upgradeUrl = sb.toString();
    }

    public LibUpdater() {
        this.engineConfig = new EngineConfig(AppContext.getContext());
        this.httpClient = new HybridHttpClient();
        this.scanCache = ScanCache.getInstance();
    }

    /**
     * Does nothing when the cache holds no unuploaded results or when they cannot be turned into a
     * JSON array. Any exception is printed and swallowed, so those results stay unuploaded and are
     * sent again on the next call.
     */
    public void reportCloudSpeed() {
        Map unuploadedResults = this.scanCache.getUnuploadedResults();
        if (unuploadedResults.size() != 0) {
            String tag = com.baidu.security.engine.scan.config.EngineConfig.avpSdkName;
            StringBuilder sb = new StringBuilder();
            sb.append("acsCloudSpeed idToJsonObject size ");
            sb.append(unuploadedResults.size());
            Logger.logInfo(tag, sb.toString());
            JSONArray jsonArray = NetworkUtils.toJsonArray(AppContext.getContext(), unuploadedResults.values());
            if (jsonArray != null) {
                try {
                    StringBuilder arrayMessage = new StringBuilder();
                    arrayMessage.append("acsCloudSpeed jsonArray : ");
                    arrayMessage.append(jsonArray.toString());
                    Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, arrayMessage.toString());
                    CloudSpeedRequest cloudSpeedRequest = new CloudSpeedRequest(jsonArray.toString());
                    StringBuilder url = new StringBuilder();
                    url.append(baseUrl);
                    url.append(cloudSpeedRequest.buildRequestUrl());
                    String response = this.httpClient.requestPost(url.toString(), cloudSpeedRequest.getEncryptedPayload());
                    StringBuilder responseMessage = new StringBuilder();
                    responseMessage.append(" acsCloudSpeed response :  ");
                    responseMessage.append(response);
                    Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, responseMessage.toString());
                    // Any non-empty response counts as delivered; the reply content is not
                    // checked. Only the keys read at the start are marked, so results cached
                    // during the request stay pending.
                    if (!TextUtils.isEmpty(response)) {
                        this.scanCache.markUploaded(unuploadedResults.keySet());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 1 when a new library was installed, -2 when no update is needed,
     * -3 when the update needs Wi-Fi and none is connected, and -1 on failure.
     */
    public int checkLibUpdate(AcsLibUpdateRequest acsLibUpdateRequest) {
        StringBuilder urlMessage = new StringBuilder();
        urlMessage.append("checkLibUpdate url : ");
        urlMessage.append(upgradeUrl);
        urlMessage.append(acsLibUpdateRequest.buildUrl());
        Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, urlMessage.toString());
        File file = null;
        AcsLibUpdateResponse acsLibUpdateResponse;
        try {
            // Network traffic is tagged for the request only. The finally block clears the tag on
            // every path, including the early 406 return.
            TrafficTagHelper.setTrafficTag(131077);
            StringBuilder url = new StringBuilder();
            url.append(upgradeUrl);
            url.append(acsLibUpdateRequest.buildUrl());
            String encryptedResponse = this.httpClient.requestPost(url.toString(), acsLibUpdateRequest.buildPostData());
            // The raw response string is turned back into bytes and decrypted before being parsed
            // as JSON.
            String decryptedResponse = CloudInfo5KeysMgr.getInstance().cecDecData(encryptedResponse.getBytes());
            Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "checkLibUpdate encryptedResponse : " + encryptedResponse);
            Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "checkLibUpdate BlowfishJavaUtil unEncryptedResponse : " + decryptedResponse);
            acsLibUpdateResponse = parseLibUpdateResponse(decryptedResponse);
        } catch (IOException e) {
            FileUtils.logException(e);
            acsLibUpdateResponse = null;
        } catch (InterruptedException e2) {
            FileUtils.logException(e2);
            acsLibUpdateResponse = null;
        } catch (NetworkErrorException e3) {
            // An HTTP error whose message is exactly "406" is read as "already latest" rather than
            // as a failure.
            if ("406".equals(e3.getMessage())) {
                return IAvpScanEngine.UPDATE_LATEST;
            }
            FileUtils.logException(e3);
            acsLibUpdateResponse = null;
        } catch (Exception e4) {
            e4.printStackTrace();
            acsLibUpdateResponse = null;
        } finally {
            TrafficTagHelper.clearTrafficTag();
        }
        if (acsLibUpdateResponse == null) {
            return IAvpScanEngine.UPDATE_FAIL;
        }
        // An update happens only for a strictly higher vid. For example, request vid 7 against
        // response vid 7 returns UPDATE_LATEST.
        if (acsLibUpdateRequest.getVid() >= acsLibUpdateResponse.getVid()) {
            return IAvpScanEngine.UPDATE_LATEST;
        }
        // Only automatic checks (auto "1") are held back. Manual checks download even on mobile
        // data when network type is 1.
        if ("1".equals(acsLibUpdateRequest.getAuto()) && acsLibUpdateResponse.getNetWorkType() == 1 && !NetworkUtils.isWifiConnected(AppContext.getContext())) {
            return IAvpScanEngine.UPDATE_WAIT_FOR_WIFI;
        }
        if (TextUtils.isEmpty(acsLibUpdateResponse.getUrl())) {
            return IAvpScanEngine.UPDATE_FAIL;
        }
        try {
            // The download lands in a uniquely named temp file inside the SDK directory, so it
            // never overwrites the live library directly.
            file = File.createTempFile("sig", ".out", AppContext.getContext().getDir(com.baidu.security.engine.scan.config.EngineConfig.avpSdkDirName, Context.MODE_PRIVATE));
            TrafficTagHelper.setTrafficTag(131082);
            this.httpClient.downloadFile(acsLibUpdateResponse.getUrl(), null, file, null);
            if (file == null || !file.exists()) {
                return IAvpScanEngine.UPDATE_FAIL;
            }
            // Only the first extracted entry is used as the new library file.
            File libFile = ArchiveUtils.extract(AppContext.getContext(), file).get(0);
            if (libFile == null || !libFile.exists()) {
                return IAvpScanEngine.UPDATE_FAIL;
            }
            String md5File = Md5Utils.md5File(libFile);
            // The library is installed only when it has a non-empty MD5 that equals the server's
            // md5 field. On a mismatch, both the archive and the extracted file are deleted below.
            if (!TextUtils.isEmpty(md5File) && md5File.equals(acsLibUpdateResponse.getMd5())) {
                // Keep the current library as backup and switch to the downloaded one
                File backupFile = new File(this.engineConfig.getLocalLibPathBackup());
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                // Order matters. The backup must take the current path before setLocalLibPath
                // overwrites it, or the old library's location would be lost.
                this.engineConfig.setLocalLibPathBackup(this.engineConfig.getLocalLibPath());
                this.engineConfig.setLocalLibPath(libFile.getAbsolutePath());
                this.engineConfig.setLocalLibVersion("" + acsLibUpdateResponse.getVid());
                this.engineConfig.setLocalLibVersionName(acsLibUpdateResponse.getName());
                if (file.exists()) {
                    file.delete();
                }
                return IAvpScanEngine.UPDATE_SUCCESS;
            }
            if (file.exists()) {
                file.delete();
            }
            if (libFile.exists()) {
                libFile.delete();
            }
        } catch (Exception e5) {
            // Any exception during download, extraction or hashing removes the temp archive and
            // reports failure; config values are left unchanged.
            if (file != null && file.exists()) {
                file.delete();
            }
            return IAvpScanEngine.UPDATE_FAIL;
        } finally {
            TrafficTagHelper.clearTrafficTag();
        }
        return IAvpScanEngine.UPDATE_FAIL;
    }

    /**
     * Every field is optional, and a missing key leaves the response's default. A vid or
     * network_type that is not a number is printed and skipped rather than failing the parse.
     */
    private AcsLibUpdateResponse parseLibUpdateResponse(String json) {
        AcsLibUpdateResponse acsLibUpdateResponse = new AcsLibUpdateResponse();
        try {
            Object vid = JsonUtils.getJsonValue(json, "vid");
            if (vid != null) {
                acsLibUpdateResponse.setVid(Integer.parseInt(vid.toString()));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Object requestId = JsonUtils.getJsonValue(json, "request_id");
        if (requestId != null) {
            acsLibUpdateResponse.setRequestId(requestId.toString());
        }
        Object url = JsonUtils.getJsonValue(json, "url");
        if (url != null) {
            acsLibUpdateResponse.setUrl(url.toString());
        }
        Object md5 = JsonUtils.getJsonValue(json, "md5");
        if (md5 != null) {
            acsLibUpdateResponse.setMd5(md5.toString());
        }
        Object name = JsonUtils.getJsonValue(json, "name");
        if (name != null) {
            acsLibUpdateResponse.setName(name.toString());
        }
        try {
            Object networkType = JsonUtils.getJsonValue(json, "network_type");
            if (networkType != null) {
                String netType = networkType.toString();
                // An empty network_type is treated as "1", which checkLibUpdate reads as needing
                // Wi-Fi for automatic updates.
                if (TextUtils.isEmpty(netType)) {
                    netType = "1";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("parseAcsLibUpdate NetType  : ");
                sb.append(netType);
                Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, sb.toString());
                acsLibUpdateResponse.setNetWorkType(Integer.parseInt(netType));
            }
        } catch (NumberFormatException e2) {
            e2.printStackTrace();
        }
        StringBuilder resultMessage = new StringBuilder();
        resultMessage.append(" parseAcsLibUpdate acsLibUpdateResponse : ");
        resultMessage.append(acsLibUpdateResponse.toString());
        Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, resultMessage.toString());
        return acsLibUpdateResponse;
    }
}
