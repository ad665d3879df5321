/*
 * Public static facade for the SDK. Most setters forward to the WxgzHelper singleton. Others write
 * static fields in shared classes (DebugLog, HttpsCheckState, SignatureUtil, RetVarRecord,
 * RiskyListener), so values set through them are process-wide. saveRetVar and checkRetVar work as
 * a pair over RetVarRecord: the first snapshots a return value and its caller, and a later check
 * compares a value against that snapshot and reports a mismatch. The listener-package methods and
 * initSdkRiskyListener do nothing while WxgzHelper reports the SDK as disabled.
 */
package com.ixnetec.sdk;

import android.app.Application;
import android.content.Context;

import com.lorvebex.sea.AttackRequest;
import com.lorvebex.sea.DebugLog;
import com.lorvebex.sea.DeviceInfo;
import com.lorvebex.sea.SdkDeviceIdStore;
import com.lorvebex.sea.ErrorResult;
import com.lorvebex.sea.HttpsCheckState;
import com.lorvebex.sea.ReportManager;
import com.lorvebex.sea.RetVarRecord;
import com.lorvebex.sea.SafeUtils;
import com.lorvebex.sea.SignatureUtil;
import com.lorvebex.sea.RiskyListener;
import com.lorvebex.sea.TimeUtil;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.AttackStep;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class WxgzSdk {

    /**
     * The three-string overload. The four-argument overload below also passes a device id through
     * to WxgzHelper.init.
     */
    public static void initialize(Application application, String sdkKey, String sdkId) {
        WxgzHelper.getInstance().init(application, sdkKey, sdkId);
    }

    public static void initialize(Application application, String appKey, String appSecret, String mDeviceId) {
        WxgzHelper.getInstance().init(application, appKey, appSecret, mDeviceId);
    }

    /**
     * Description: Debug日志开关
     *
     * @param debug true开、false关
     */
    public static void setDebug(boolean debug) {
        // This is a static flag, so it affects every DebugLog caller in the process.
        DebugLog.debugEnabled = debug;
    }

    /**
     * Description 设置所有https请求使用sSFactory
     *
     * @param sSFactory 通信加密的SSLFactory
     */
    public static void setSslSocketFactory(SSLSocketFactory sSFactory) {
        WxgzHelper.getInstance().setSslSocketFactory(sSFactory);
    }

    /**
     * Description 设置所有https请求使用hostnameVerifier
     *
     * @param hostnameVerifier 主机名验证器
     */
    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        WxgzHelper.getInstance().setHostnameVerifier(hostnameVerifier);
    }

    public static void setUseLocalData(boolean useLocalData) {
        WxgzHelper.getInstance().setUseLocalData(useLocalData);
    }

    public static void setAcsEnable(boolean flag) {
        WxgzHelper.getInstance().setAcsEnable(flag);
    }

    public static void setAuthCode(String code) {
        WxgzHelper.getInstance().setAuthCode(code);
    }

    public static boolean isRooted() {
        return DeviceInfo.isRooted();
    }


    public static boolean isEmulator(Context context) {
        return DeviceInfo.isEmulator(context);
    }

    /**
     * 配置是否使用设备隐私模式
     */
    public static void setPrivacyModel(boolean privacyModel) {
        // Only stores the choice. The privacy-mode work runs when start calls
        // WxgzHelper.startPrivacyModel.
        WxgzHelper.getInstance().setPrivacyModel(privacyModel);
    }

    /**
     * Description: 开始隐私模式处理.
     */
    public static void start() {
        WxgzHelper.getInstance().startPrivacyModel();
    }

    public static void setDeviceID(String aliDeviceID) {
        WxgzHelper.getInstance().setAliDeviceID(aliDeviceID);
    }

    /**
     * Reads from DeviceInfo, while getSDKDeviceID below reads from SdkDeviceIdStore, which is a
     * separate source.
     */
    public static String getDeviceID(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    public static String getSDKDeviceID(Context context) {
        return SdkDeviceIdStore.getSdkDeviceId(context);
    }

    /**
     * Appends url to the shared HttpsCheckState.urls list unless it is empty or an equal string is
     * already there. Duplicates are found by a full scan using equals.
     */
    public static void setUrl(String url) {
        List<String> urls =HttpsCheckState.urls;
        boolean isContains = false;
        for(int i=0;i<urls.size();i++){
           String s = urls.get(i);
           if(s.equals(url)){
               isContains = true;
           }
        }

        if(!isContains && !url.isEmpty()){
            urls.add(url);
        }
    }

    /**
     * Returns element 0 of the shared list, or an empty string when the list is empty.
     */
    public static String getUrl() {
        String url = "";
        if (HttpsCheckState.urls.size() >= 1) {
            url = HttpsCheckState.urls.get(0);
        }
        return url;
    }

    public static void setAccount(String userACCode) {
        WxgzHelper.getInstance().setAccount(userACCode);
    }

    public static String getAccount() {
        return WxgzHelper.getInstance().getAccount();
    }


    public static void checkRetVar(Object retValue, int errType) {

        if (retValue == null) {
            return;
        }
        // The identity hash reflects which object instance this is, not its contents.
        RetVarRecord.currentHash = System.identityHashCode(retValue);
        byte[] currentBytes = RetVarRecord.serialize(retValue);
        boolean tamperCheck;
        // Tampering is flagged when the identity hash differs from the one saved by saveRetVar, or
        // when the hashes match but the serialized bytes differ. Passing the same unchanged object
        // gives equal hash and bytes, so nothing is sent. A different instance is flagged even if
        // its contents are equal.
        tamperCheck = RetVarRecord.savedHash != RetVarRecord.currentHash || RetVarRecord.savedHash == RetVarRecord.currentHash && !Arrays.equals(RetVarRecord.savedBytes, currentBytes);

        if (tamperCheck) {
            boolean bcr = WxgzHelper.checkEvent("/publicLog/bluetoothCardReader");
            boolean fr = WxgzHelper.checkEvent("/publicLog/faceRecognition");
            // Reports only if at least one of the two event paths is enabled and a context is
            // available. Otherwise the record is left unchanged.
            if (bcr || fr) {
                Context ctx = WxgzHelper.getInstance().getContext();
                if (ctx != null) {
                    // errType 1 sends a JSON object holding appKey, the base fields and
                    // tamperedFunction as "Class.method", as report 61.
                    if (errType == 1) {
                        ErrorResult errorResult = new ErrorResult();
                        errorResult.message = RetVarRecord.className + "." + RetVarRecord.methodName;
                        SafeUtils.fillBaseInfo(ctx, errorResult, null);
                        String appKey = WxgzHelper.getInstance().getAppkey();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            if (appKey == null) {
                                jsonObject.put("appKey", "");
                            } else {
                                jsonObject.put("appKey", appKey);
                            }

                            SafeUtils.putBaseFields(jsonObject, errorResult);

                            String tamperedFunction = errorResult.message;
                            if (tamperedFunction == null) {
                                jsonObject.put("tamperedFunction", "");
                            } else {
                                jsonObject.put("tamperedFunction", tamperedFunction);
                            }
                        } catch (JSONException e) {
                            //Ignored
                        }
                        String encryptError = jsonObject.toString();
                        String argData = null;
                        if (encryptError != null) {
                            argData = SafeUtils.encryptDesBase64(encryptError);
                        }

                        final ReportManager errorManager = ReportManager.Holder.INSTANCE;
                        errorManager.sendReport(61, argData);
                    } else if (errType == 2) {
                        ThreadLocal<SimpleDateFormat> dateFormat = TimeUtil.dateFormat;
                        long now = System.currentTimeMillis();
                        AttackRequest attackRequest = new AttackRequest();
                        attackRequest.steps = new ArrayList<AttackStep>();
                        attackRequest.steps.add(new AttackStep(now, "开始检测人脸识别是否有风险;"));
                        attackRequest.steps.add(new AttackStep(System.currentTimeMillis(), "出现异常的类名：" + RetVarRecord.className + "，方法：" + RetVarRecord.methodName));
                        attackRequest.steps.add(new AttackStep(System.currentTimeMillis(), "判定为人脸识别风险;"));
                        String buildJson = SafeUtils.buildAttackStepJson(ctx, attackRequest);

                        String argData = null;
                        if (buildJson != null) {
                            argData = SafeUtils.encryptDesBase64(buildJson);
                        }
                        final ReportManager errorManager = ReportManager.Holder.INSTANCE;
                        errorManager.sendReport(59, argData);
                    }
                    // Clears both names and both hashes after the check; savedBytes is kept.
                    RetVarRecord.className = "";
                    RetVarRecord.methodName = "";
                    RetVarRecord.currentHash = 0;
                    RetVarRecord.savedHash = 0;
                }
            }
        }
    }

    public static void saveRetVar(final Object returnValue) {
        if (returnValue == null) {
            return;
        }
        // The class and method names come from the stack frame at index 3. checkRetVar later uses
        // them to name the tampered function in its reports.
        RetVarRecord.className = Thread.currentThread().getStackTrace()[3].getClassName();
        RetVarRecord.methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        // Both the identity hash and the serialized bytes are stored, so checkRetVar can detect a
        // swapped instance as well as changed contents.
        RetVarRecord.savedHash = System.identityHashCode(returnValue);
        RetVarRecord.savedBytes = RetVarRecord.serialize(returnValue);
    }

    public static void setSign(String sign) {
        // Stored in a static cache on SignatureUtil, which getSign reads back.
        SignatureUtil.cachedSignature = sign;
    }

    public static String getSign() {
        return SignatureUtil.cachedSignature;
    }


    //所有listenerPackage加入SDK
    public static void addSdkListenerPackages(List<String> packages) {
        // Returns early while the SDK is disabled, so packages added at that time are not
        // remembered.
        if (!WxgzHelper.getInstance().isSdkEnabled()) return;
        RiskyListener riskyListener = RiskyListener.getInstance();
        if (packages != null && !packages.isEmpty()) {
            for (String pkg : packages) {
                // The contains check keeps the shared list free of duplicates.
                if (!riskyListener.listenerPackages.contains(pkg)) {
                    riskyListener.listenerPackages.add(pkg);
                }
            }
        }
    }

    public static void addSdkListenerPackage(String packagePath) {
        if (!WxgzHelper.getInstance().isSdkEnabled()) return;
        RiskyListener riskyListener = RiskyListener.getInstance();
        if (!riskyListener.listenerPackages.contains(packagePath)) {
            riskyListener.listenerPackages.add(packagePath);
        }
    }

    public static void initSdkRiskyListener(Context context) {
        if (!WxgzHelper.getInstance().isSdkEnabled()) return;
        // Any Throwable from init, including errors, is caught and printed, so the caller keeps
        // running.
        try {
            RiskyListener.getInstance().init(context, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
