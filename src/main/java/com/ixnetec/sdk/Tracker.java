/*
 * Static entry points that turn security and usage events into reports for the shared
 * ReportManager singleton. Most methods wrap their data in a task object and start it on the
 * xUtils task manager. uploadUserInfo and uploadCrash instead call ReportManager directly with a
 * JSON payload encrypted by SafeUtils.encryptDesBase64. Many paths first ask WxgzHelper.checkEvent
 * whether the server configuration allows a given event path, and silently drop the report when it
 * does not.
 */
package com.ixnetec.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.ijm.security.bean.BaseInfoAPP;
import com.lorvebex.sea.AppStartTask;
import com.lorvebex.sea.BydApiTask;
import com.lorvebex.sea.CrashRecord;
import com.lorvebex.sea.DebugAttackTask;
import com.lorvebex.sea.DebugLog;
import com.lorvebex.sea.DeviceInfo;
import com.lorvebex.sea.DeviceSettingsTask;
import com.lorvebex.sea.HijackReport;
import com.lorvebex.sea.HijackedAttachTask;
import com.lorvebex.sea.ImageHashCheckTask;
import com.lorvebex.sea.InjectionAttackTask;
import com.lorvebex.sea.MethodTraceTask;
import com.lorvebex.sea.MonitorFileListTask;
import com.lorvebex.sea.ReportManager;
import com.lorvebex.sea.ReportTask;
import com.lorvebex.sea.ResourceFile;
import com.lorvebex.sea.SafeUtils;
import com.lorvebex.sea.SpeedCheckTask;
import com.lorvebex.sea.UpdateSdkEnabledTask;
import com.lorvebex.sea.VirusUploadTask;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.RequestCrashBean;
import com.ixnetec.sdk.service.OnResponseListener;
import org.xutils.x;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class Tracker {
    private static final String TAG = "Tracker";

    /**
     * A null param is dropped. Otherwise the JSON is handed unchanged to a BydApiTask, with no
     * event-path check.
     */
    public static void uploadBydApi(int type, JSONObject param) {
        if (param != null) {
            ReportManager reportManager = ReportManager.Holder.INSTANCE;
            x.task().start(new BydApiTask(reportManager, param));
        }
    }

    /**
     * A null or empty list is ignored, so no task is created when there is nothing to report.
     */
    public static void uploadVirus(List<BaseInfoAPP> virusInfoList) {
        if (virusInfoList != null && !virusInfoList.isEmpty()) {
            ReportManager reportManager = ReportManager.Holder.INSTANCE;
            x.task().start(new VirusUploadTask(reportManager, virusInfoList));
        }
    }

    /**
     * Only a non-null report is queued. Like uploadBydApi, this path makes no event-path check.
     */
    public static void uploadHijackedAttach(HijackReport param) {
        if (param != null) {
            ReportManager reportManager = ReportManager.Holder.INSTANCE;
            x.task().start(new HijackedAttachTask(reportManager, param));
        }
    }

    /**
     * Validates the caller's keys, adds appKey and deviceId, serializes the map to JSON, encrypts
     * it and uploads it as type 24. The listener gets error 10199 when the server configuration
     * blocks the userInfo path and 10110 when a key is invalid or the map is empty. A null param
     * ends with no callback at all. The caller's map is modified, because appKey and deviceId are
     * put into it.
     */
    public static void uploadUserInfo(HashMap<String, String> param, OnResponseListener<String> listener) {
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        if (!WxgzHelper.checkEvent("/publicLog/userInfo")) {
            if (listener != null) listener.onError(24, 10199, "服务器配置不可上报数据");
        } else if (param != null) {
            // 非空的Key必须以字母开头，只含字母和下划线，最多15个字符；空Map视为无效
            boolean keysValid = false;
            // For example, {"userName":"x"} passes. A key such as "1abc", "user-name" or any
            // 16-character key sets keysValid to false. An empty or null key is let through here
            // and skipped later, when the JSON is built.
            if (!param.isEmpty()) {
                keysValid = true;
                for (String key : param.keySet()) {
                    if (!TextUtils.isEmpty(key) && !Pattern.matches("^[a-zA-Z][a-zA-Z_]{0,14}$", key)) {
                        keysValid = false;
                        break;
                    }
                }
            }
            if (!keysValid) {
                if (listener != null) listener.onError(24, 10110,
                        "参数错误,Key值必须是以英文字母开头可以包含英文字母和下划线15个以内的字符串");
            } else {
                // These two keys are added after validation, so they are not checked, and they
                // overwrite any caller values with the same names.
                param.put("appKey", WxgzHelper.getInstance().getAppkey());
                param.put("deviceId", DeviceInfo.getDeviceId(WxgzHelper.getInstance().getContext()));
                String json = "";
                if (!param.isEmpty()) {
                    JSONObject jsonObject = new JSONObject();
                    for (Map.Entry<String, String> entry : param.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Empty keys passed validation, and skipping them here keeps them out of
                        // the JSON object.
                        if (TextUtils.isEmpty(key)) {
                            continue;
                        }
                        try {
                            // A null value is sent as an empty string, so its key still appears in
                            // the payload.
                            if (value == null) {
                                jsonObject.put(key, "");
                            } else {
                                jsonObject.put(key, value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    json = jsonObject.toString();
                }
                String argData = json != null ? SafeUtils.encryptDesBase64(json) : null;
                if (argData != null) {
                    // The listener is passed through to ReportManager, which reports the server's
                    // answer to it.
                    reportManager.uploadWithListener(24, argData, 0L, listener);
                }
            }
        }
    }

    /**
     * app启动
     */
    public static void appStart() {
        // Queues the app-start report unconditionally, with no event-path check.
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        x.task().start(new AppStartTask(reportManager));
    }

    public static void updateSDKEnabled() {
        // Queues the task that refreshes whether the SDK is enabled, with no event-path check.
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        x.task().start(new UpdateSdkEnabledTask(reportManager));
    }


    /**
     * Routes a scene type to one of three task kinds, each gated by its own event path. Types 4,
     * 7, 11 and 12 go to ReportTask, 2 and 3 to DebugAttackTask, and 5 and 6 to
     * InjectionAttackTask. Any other value, or a null param, is dropped without notice. For
     * example, type 7 with appAttack enabled starts a ReportTask carrying 7 and the param.
     */
    public static void uploadAttach(int errorSceneType, JSONObject param) {
        if (param != null) {
            if (errorSceneType == 4 || errorSceneType == 12 || errorSceneType == 7 || errorSceneType == 11) {
                ReportManager reportManager = ReportManager.Holder.INSTANCE;
                if (WxgzHelper.checkEvent("/publicLog/appAttack")) {
                    x.task().start(new ReportTask(reportManager, errorSceneType, param));
                }

            } else if (errorSceneType == 2 || errorSceneType == 3) {
                ReportManager reportManager = ReportManager.Holder.INSTANCE;
                if (WxgzHelper.checkEvent("/publicLog/debugAttack")) {
                    x.task().start(new DebugAttackTask(reportManager, errorSceneType, param));
                }

            } else if (errorSceneType == 6 || errorSceneType == 5) {
                ReportManager reportManager = ReportManager.Holder.INSTANCE;
                if (WxgzHelper.checkEvent("/publicLog/injectionAttack")) {
                    x.task().start(new InjectionAttackTask(reportManager, errorSceneType, param));
                }
            }
        }
    }

    /**
     * 图片哈希检测
     */
    public static void imageHashCheckFailure() {
        // Gated by the faceRecognition event path. The task itself takes no arguments.
        if (WxgzHelper.checkEvent("/publicLog/faceRecognition")) {
            x.task().start(new ImageHashCheckTask());
        }
    }

    /**
     * 上传原始数据
     */
    public static void uploadCrash(Context context, String secret, RequestCrashBean param) {
        // Builds JSON from the bean, encrypts it and sends it as type 16 with the secret. Only
        // empty encrypted output is logged and dropped; the secret is not checked in this
        // overload.
        String tag = ReportManager.TAG;
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        String json = SafeUtils.buildCrashJson(context, param);
        String encryptData = json != null ? SafeUtils.encryptDesBase64(json) : null;
        if (!TextUtils.isEmpty(encryptData)) {
            reportManager.serverCrash(16, secret, encryptData);
        } else {
            DebugLog.log(tag, "request uploadCrash data is null");
        }
    }

    /**
     * For data that is already encrypted. Both the data and the secret must be non-empty, or the
     * upload is skipped with a log line.
     */
    public static void uploadCrash(Context context, String secret, String encryptData) {
        String tag = ReportManager.TAG;
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        if (!TextUtils.isEmpty(encryptData) && !TextUtils.isEmpty(secret)) {
            reportManager.serverCrash(16, secret, encryptData);
        } else {
            DebugLog.log(tag, "request uploadCrash data is null");
        }
    }

    public static void uploadSensitiveConfig() {
        // Queues DeviceSettingsTask only when the sensitivEspec event path is enabled.
        if (WxgzHelper.checkEvent("/publicLog/sensitivEspec")) {
            x.task().start(new DeviceSettingsTask());
        }
    }

    /**
     * 调速检测
     */
    public static void uploadSpeed(float param, boolean bankSDk) {
        // Reports only when the accelerate event path is enabled and either bankSDk is true or the
        // device is rooted.
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        if (WxgzHelper.checkEvent("/publicLog/accelerate")) {
            String speedLog = "checkSpeed=" + param;
            if (bankSDk || DeviceInfo.isRooted()) {
                // Rounds to two decimals: 1.23456 becomes 123.456, rounds to 123, and divides back
                // to 1.23.
                float speed = Math.round(param * 100.0F) / 100.0F;
                String roundedSpeedLog = "checkSpeed=" + speed;
                x.task().start(new SpeedCheckTask(reportManager, speed));
            }
        }
    }

    /**
     * The records are passed as given, with no null or empty check and no event gate.
     */
    public static void uploadMethodTrace(List<CrashRecord> crashRecords) {
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        x.task().start(new MethodTraceTask(reportManager, crashRecords));
    }

    /**
     * 异常文件列表
     */
    public static void uploadMonitorFileList(List<ResourceFile> resourceFileList) {
        // The file list is passed as given, with no null or empty check and no event gate.
        ReportManager reportManager = ReportManager.Holder.INSTANCE;
        x.task().start(new MonitorFileListTask(reportManager, resourceFileList));
    }


}
