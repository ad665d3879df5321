/*
 * Stores scan results in a local replay cache and, when the device is online, uploads every cached
 * result not yet marked uploaded to a reporting endpoint. uploadShowResults saves the new results
 * first, then reads the pending IDs and loads them in batches of 50. It turns each result into a
 * JSON report holding a rating, threat names and file type, plus hashes, version code and install
 * kind for APK files. Each batch is signed and encrypted through CloudSpeedRequest and posted with
 * HybridHttpClient. Only a non-empty response marks that batch's IDs as uploaded, so failed
 * batches stay pending for a later call.
 */
package com.baidu.security.avp.relay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.security.acs.AcsNative;
import com.baidu.security.core.AppContext;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.avp.api.model.AvpScanResult;
import com.baidu.security.avp.api.model.AvpThreatInfo;
import com.baidu.security.avp.cache.ReplayCache;
import com.baidu.security.config.SdkConfig;
import com.baidu.security.engine.ScanConstants;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpRelay {
    /**
     * Read once when the class is loaded; being public and static, any caller can replace it for
     * every instance at once.
     */
    public static String baseUrl = ReportUrls.getSpeedReportUrl();
    private ReplayCache resultDb;
    private Context context;
    private HybridHttpClient httpClient;

    /**
     * Takes the shared cache singleton and the application context, so both must be ready before
     * an instance is built.
     */
    public AvpRelay() {
        this.resultDb = ReplayCache.getInstance();
        this.context = AppContext.getContext();
        this.httpClient = new HybridHttpClient();
    }

    /**
     * sigId becomes sig_id only for results that carry no stored JSON; the passed results are
     * saved even when no upload happens.
     */
    public void uploadShowResults(List<AvpScanResult> results, String sigId) {
        try {
            Logger.logInfo(SdkConfig.sdkName, "=== avpRelay mshowResult : " + results.size());
            // Saving before the network check keeps results for a later call when the device is
            // offline.
            resultDb.saveScanResults(results);
            if(!NetworkUtils.isNetworkConnected(context)){
                Logger.logInfo(SdkConfig.sdkName, "=== avpRelay === Network is not Avaialble  ");
                return;
            }
            // Pending IDs can include ones left over from earlier calls, not only the results just
            // passed in.
            ArrayList cachedIds = resultDb.getUnuploadedIds();
            Logger.logInfo(SdkConfig.sdkName, "=== avpRelay === from DB size:" + cachedIds.size() + " ; resultFromDBID : " + cachedIds.toString());
            if(cachedIds.size() == 0)
                return;
            
            PackageManager packageManager = this.context.getPackageManager();
            ArrayList<JSONObject> uploadItems = new ArrayList();
            ArrayList dbIds = new ArrayList();
            dbIds.addAll(cachedIds);

            if (dbIds.size() > 0) {

                ArrayList<AvpScanResult> batchResults = new ArrayList();
                ArrayList batchIds= new ArrayList();
                int totalDbResults = dbIds.size();
                int count = 0;

                // Records are loaded and uploaded in batches of 50 IDs.
                for(int i = 0; i < totalDbResults; ++i) {

                    // Each index that is a multiple of 50 starts fresh lists, so a batch never
                    // carries items or IDs from the previous one.
                    if (i % 50 == 0) {

                        batchResults = new ArrayList();
                        batchIds = new ArrayList();
                        uploadItems = new ArrayList();
                    }

                    batchIds.add(dbIds.get(i));

                    // Loading and upload happen only on a batch's last index (49, 99, ...) or on
                    // the final ID. With 120 IDs this gives batches of 50, 50 and 20, and count
                    // ends at 3.
                    if (i != totalDbResults - 1 && i % 50 != 49) {
                        continue;
                    }
                    ++count;
                    batchResults.addAll(resultDb.loadScanResults(batchIds));
                    Logger.logInfo(SdkConfig.sdkName, "== avpRelay == segment size " + batchResults.size() + " ; i " + i + " ; count : " + count);

                    for (AvpScanResult result : batchResults) {

                        JSONArray avNames = new JSONArray();
                        if (result.getThreatInfos() != null) {
                            Iterator<AvpThreatInfo> avInfoIter = result.getThreatInfos().iterator();
                            while (avInfoIter.hasNext()) {
                                AvpThreatInfo info = avInfoIter.next();
                                if (!TextUtils.isEmpty(info.getName())) {
                                    avNames.put(info.getName());
                                }
                            }
                        }

                        try {
                            JSONObject gd = new JSONObject();
                            if (result.getJsonResult() != null) {
                                // A sig_id kept in the result's stored JSON wins over the sigId
                                // argument.
                                gd.put("sig_id", new JSONObject(result.getJsonResult()).optString("sig_id"));
                            } else {
                                gd.put("sig_id", sigId);
                            }

                            // Levels map to ratings 1 (safe) through 4 (malicious); virus_name is
                            // sent only for the three risky levels, and any other level gets an
                            // empty rating.
                            if (result.getLevel() == IAvpScanEngine.safe) {
                                gd.put("rating", "1");
                            } else if (result.getLevel() == IAvpScanEngine.Malicious) {
                                gd.put("rating", "4");
                                gd.put("virus_name", avNames);
                            } else if (result.getLevel() == IAvpScanEngine.HighRISK) {
                                gd.put("rating", "3");
                                gd.put("virus_name", avNames);
                            } else if (result.getLevel() == IAvpScanEngine.LowRisk) {
                                gd.put("rating", "2");
                                gd.put("virus_name", avNames);
                            } else {
                                gd.put("rating", "");
                            }

                            gd.put("scan_feedback", "1");
                            if (result.getJsonResult() != null) {
                                gd.put("magic_md5", "" + new JSONObject(result.getJsonResult()).optString("magic_md5"));
                                gd.put("from", "" + new JSONObject(result.getJsonResult()).optString("from"));
                            } else {
                                gd.put("magic_md5", "");
                                gd.put("from", "");
                            }

                            // Only paths ending in .apk get hashes, a version code and a sub_type
                            // from the package manager; any other file is reported as a plain file
                            // with an empty sub_type.
                            if (result.getPath().endsWith(".apk")) {
                                gd.put("type", ScanConstants.TYPE_APK);
                                gd.put("apkmd5", Md5Utils.md5File(new File(result.getPath())));
                                String[] fiveKeys = null;
                                // The native lookup runs under a lock on the AcsNative class, so
                                // it never overlaps other code holding that lock; element 1 feeds
                                // sha1 and element 4 feeds vcode.
                                synchronized (AcsNative.class) {
                                    fiveKeys = (new AcsNative()).cecGet5Keys(result.getPath());
                                    if (fiveKeys != null) {
                                        gd.put("sha1", fiveKeys[1] +"");
                                        gd.put("vcode", fiveKeys[4] + "");
                                    }
                                }
                                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(result.getPath(), 0);
                                // The archive's versionCode fills vcode only when the native
                                // lookup left it empty.
                                if (TextUtils.isEmpty(gd.optString("vcode")) && packageArchiveInfo != null) {
                                    gd.put("vcode", packageArchiveInfo.versionCode + "");
                                }
                                if (packageArchiveInfo != null) {
                                    try {
                                        PackageInfo packageInfo = packageManager.getPackageInfo(packageArchiveInfo.packageName, 0);
                                        if (packageInfo != null) {
                                            // An installed package with the same name counts as a
                                            // system or user app only when its sourceDir is this
                                            // exact path. A copy stored elsewhere, or a package
                                            // that is not installed, is reported as other. With no
                                            // archive info, sub_type is left out.
                                            if (!result.getPath().equals(packageInfo.applicationInfo.sourceDir))
                                                gd.put("sub_type", ScanConstants.SUB_TYPE_OTHER);
                                            else {
                                                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                                                    gd.put("sub_type", ScanConstants.SUB_TYPE_SYSTEM_APP);
                                                else {
                                                    gd.put("sub_type", ScanConstants.SUB_TYPE_USER_APP);
                                                }
                                            }
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        gd.put("sub_type", ScanConstants.SUB_TYPE_OTHER);
                                    }
                                }
                            } else {
                                gd.put("type", ScanConstants.TYPE_FILE);
                                gd.put("sub_type", "");
                            }
                            // The built report replaces the result's stored JSON, and that JSON is
                            // what gets queued for upload below.
                            result.setJsonResult(gd.toString());
                        } catch (JSONException e2) {
                            // On a JSON error the result keeps its earlier JSON, which is still
                            // uploaded below if it is not empty.
                            e2.printStackTrace();
                            if (SdkConfig.debugEnabled) {
                                String message = " " + result.toString() + "\r\n";
                                FileUtils.appendToCacheFile(context, "UPLOAD_Error", message);
                            }
                        }

                        if(!TextUtils.isEmpty(result.getJsonResult())) {
                            // This parse sits outside the inner catch, so a JSONException here
                            // skips all remaining batches and lands in the outer handler.
                            uploadItems.add(new JSONObject(result.getJsonResult()));
                        }
                        Logger.logInfo(SdkConfig.sdkName, "uploadAllShowResult from  level : " + result.getLevel() + " ; path : " + result.getPath() + " ; virusname : " + avNames.toString() + " ; jsonResult : " + result.getJsonResult());
                    }

                    JSONArray jsonResultArray = null;
                    if(uploadItems.size() != 0) {
                        Logger.logInfo(SdkConfig.sdkName, "uploadAllShowResult param : " + uploadItems.toString());
                        jsonResultArray = NetworkUtils.toJsonArray(context, uploadItems);
                    }

                    if (jsonResultArray != null) {
                        try {
                            Logger.logInfo(SdkConfig.sdkName, "avpRelay jsonArray : " + jsonResultArray.toString());
                            CloudSpeedRequest request = new CloudSpeedRequest(jsonResultArray.toString());
                            String url = baseUrl + request.buildQueryString();
                            // The query string carries the signature, while the body is the
                            // gzipped and then encrypted JSON.
                            String response = this.httpClient.requestPost(url, request.encryptPayload());
                            Logger.logInfo(SdkConfig.sdkName, " avpRelay response :  " + response);

                            // Any non-empty response counts as success; otherwise these IDs stay
                            // pending and a later call retries them.
                            if(!TextUtils.isEmpty(response)) {
                                resultDb.markUploaded(batchIds);
                            }
                        } catch (Exception e3) {
                            // Errors are caught per batch, so later batches are still attempted.
                            e3.printStackTrace();
                        }
                    }
                }
            }
        } catch(JSONException jsonError){
            Logger.logInfo(SdkConfig.sdkName, jsonError.toString());
            if ( SdkConfig.debugEnabled ) { jsonError.printStackTrace(); }
        }

    }
}
