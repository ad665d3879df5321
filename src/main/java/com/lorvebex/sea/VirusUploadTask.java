/*
 * Background task that turns a list of flagged apps into an encrypted JSON report and sends it
 * with type 19 through the given ReportManager. doBackground builds a JSON object from the app
 * key, the base device fields and one virusList entry per app, then DES-encrypts and
 * Base64-encodes it. onSuccess sends a non-empty result and otherwise logs, and onError logs the
 * failure.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.ijm.security.bean.BaseInfoAPP;
import com.ijm.security.bean.DangerActionBean;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class VirusUploadTask extends AbsTask<String> {


    /**
     * Receives the encrypted payload in onSuccess.
     */
    public final ReportManager reportManager;
    /**
     * Its elements are read as BaseInfoAPP; a null or empty list means no JSON is built.
     */
    public final List apps;

    public VirusUploadTask(ReportManager reportManager, List apps) {
        this.reportManager = reportManager;
        this.apps =  apps;
    }

    @Override
    public void onError(Throwable throwable, boolean b) {
        DebugLog.printError(throwable);
    }

    @Override
    public String doBackground() {
        Context applicationContext = WxgzHelper.getInstance().getContext();
        // Stays "" when there is no context or no apps, and that empty string is what gets
        // encrypted.
        String data = "";

        if (applicationContext != null && this.apps != null && !this.apps.isEmpty()) {
            String appKey = WxgzHelper.getInstance().getAppkey();
            AppInfoReport appInfoReport = new AppInfoReport();
            appInfoReport.apps = this.apps;
            SafeUtils.fillBaseInfo(applicationContext, appInfoReport, null);
            JSONObject object = new JSONObject();

            try {
                // Null string fields are written as "" throughout, so each of these keys is
                // present in the JSON.
                if (appKey == null) {
                    object.put("appKey", "");
                } else {
                    object.put("appKey", appKey);
                }
                SafeUtils.putBaseFields(object, appInfoReport);
                JSONArray arr = new JSONArray();
                int size = appInfoReport.apps.size();
                for (int i = 0; i < size; ++i) {
                    JSONObject obj = new JSONObject();
                    BaseInfoAPP app = appInfoReport.apps.get(i);
                    String tempData = app.appName;
                    if (tempData == null) {
                        obj.put("virusAppName", "");
                    } else {
                        obj.put("virusAppName", tempData);
                    }
                    tempData = app.sha1;
                    if (tempData == null) {
                        obj.put("virusAppSha", "");
                    } else {
                        obj.put("virusAppSha", tempData);
                    }
                    tempData = app.appPath;
                    if (tempData == null) {
                        obj.put("virusAppPath", "");
                    } else {
                        obj.put("virusAppPath", tempData);
                    }

                    // The numeric level and the flag below are sent as strings; isStubbornVirusApp
                    // is "1" for true and "2" for false.
                    obj.put("virusAppLevel", String.valueOf(app.appLevel));
                    tempData = app.packageName;
                    if (tempData == null) {
                        obj.put("virusAppPackageName", "");
                    } else {
                        obj.put("virusAppPackageName", tempData);
                    }
                    tempData = app.apkMd5;
                    if (tempData == null) {
                        obj.put("virusAppMd", "");
                    } else {
                        obj.put("virusAppMd", tempData);
                    }

                    obj.put("isStubbornVirusApp", app.isStubbornVirus ? "1" : "2");
                    // The permissions become one string through SafeUtils.joinWithComma.
                    tempData = SafeUtils.joinWithComma(app.appPermissions);
                    if (tempData == null) {
                        obj.put("virusAppPermissions", "");
                    } else {
                        obj.put("virusAppPermissions", tempData);
                    }

                    List tempList = app.dangerActionStores;
                    // The danger fields are added only when the app has actions; otherwise
                    // virusType, rating, risk and actions are left out of its entry.
                    if (tempList != null && !tempList.isEmpty()) {
                        StringBuilder types = new StringBuilder();
                        StringBuilder level = new StringBuilder();
                        StringBuilder risks = new StringBuilder();
                        StringBuilder descriptions = new StringBuilder();
                        int count = app.dangerActionStores.size();

                        // The four builders stay parallel: each action adds one value to each, and
                        // " ;" goes between actions but not after the last one. If joinWithComma
                        // gives "a,b" for the first action and "c" for the second, virusType
                        // becomes "a,b ;c".
                        for (int i2 = 0; i2 < count; ++i2) {
                            DangerActionBean dab = app.dangerActionStores.get(i2);
                            types.append(SafeUtils.joinWithComma(dab.virusTypes));
                            if (i2 < count - 1) {
                                types.append(" ;");
                            }

                            level.append(dab.virusLevel);
                            if (i2 < count - 1) {
                                level.append(" ;");
                            }

                            risks.append(SafeUtils.joinWithComma(dab.risks));
                            if (i2 < count - 1) {
                                risks.append(" ;");
                            }

                            descriptions.append(dab.description);
                            if (i2 < count - 1) {
                                descriptions.append(" ;");
                            }
                        }

                        tempData = types.toString();
                        if (tempData == null) {
                            obj.put("virusType", "");
                        } else {
                            obj.put("virusType", tempData);
                        }

                        tempData = level.toString();
                        if (tempData == null) {
                            obj.put("rating", "");
                        } else {
                            obj.put("rating", tempData);
                        }

                        tempData = risks.toString();
                        if (tempData == null) {
                            obj.put("risk", "");
                        } else {
                            obj.put("risk", tempData);
                        }

                        tempData = descriptions.toString();
                        if (tempData == null) {
                            obj.put("actions", "");
                        } else {
                            obj.put("actions", tempData);
                        }
                    }
                    arr.put(obj);
                }

                object.put("virusList", arr);
            } catch (JSONException e) {
            }

            // After a JSONException, the partly filled object is still serialized; it has no
            // virusList if the failure happened while building entries.
            data = object.toString();
        }

        return data != null ? SafeUtils.encryptDesBase64(data) : null;
    }

    @Override
    public void onSuccess(String result) {
        // An empty or null encrypted result is logged instead of sent.
        if (!TextUtils.isEmpty(result)) {
            this.reportManager.sendReport(19, result);
        } else {
            DebugLog.log(ReportManager.TAG, "request uploadVirus data is null");
        }
    }

    @Override
    public void onUpdate(int i, Object... objects) {

    }
}
