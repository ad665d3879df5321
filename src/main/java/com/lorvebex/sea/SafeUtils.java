/*
 * Static helpers for building reports and reading device data. The JSON builders begin with start,
 * which fills a BaseReport through fillBaseInfo while reportTime is still null, writes appKey and
 * every public BaseReport field, and then adds the event's own fields. A JSONException makes each
 * builder return null. encryptDesBase64 encodes text with the shared DES key. The remaining
 * methods read process names from /proc, IMEI and MEID through TelephonyManager reflection, and
 * the app's own logcat tail.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import com.ixnetec.sdk.entity.RequestCrashBean;
import com.ixnetec.sdk.entity.UserStep;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报数据的加密、基础信息和 JSON 组装
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SafeUtils {
    /** 与上报服务器约定的 DES 密钥与模式 */
    public static final String DES_KEY = "Wxgz2021";
    public static final String DES_MODE = "DES/ECB/PKCS5Padding";

    /** Base64(DES(utf-8))；失败时为 null */
    public static String encryptDesBase64(String data) {
        try {
            // DESKeySpec uses the first 8 bytes of the key array. PKCS5 padding always adds 1 to 8
            // bytes, so a 5-byte input encrypts to 8 bytes (12 Base64 characters) and an 8-byte
            // input to 16 bytes (24 characters).
            Cipher cipher = Cipher.getInstance(DES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            // NO_WRAP keeps the Base64 on one line. Null data throws inside the try, so it also
            // yields null.
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            DebugLog.printError(e);
            return null;
        }
    }

    /** 填写设备与应用基础信息；type 为日志类型（崩溃为 "4"） */
    public static void fillBaseInfo(Context context, BaseReport report, String type) {
        // reportTime is set here, and start treats a null reportTime as not yet filled. Calling
        // this first therefore stops start from filling again with a null type.
        report.logType = type == null ? "" : type;
        report.reportTime = String.valueOf(System.currentTimeMillis());
        report.deviceId = DeviceInfo.getDeviceId(context);
        report.sdkDeviceId = SdkDeviceIdStore.getSdkDeviceId(context);
        report.osVersion = Build.VERSION.RELEASE;
        report.brand = Build.BRAND;
        report.model = Build.MODEL;
        report.networkType = DeviceInfo.getNetworkType(context);
        InetAddress ip = DeviceInfo.getLocalIpAddress();
        report.ip = ip == null ? "" : ip.getHostAddress();
        report.cpuAbi = DeviceInfo.getCpuAbi();
        // A cached CPU reading is reused when present; only an empty cache triggers a new
        // measurement.
        report.cpuUsage = DeviceInfo.cpuUsage.isEmpty() ? DeviceInfo.getCpuUsage() : DeviceInfo.cpuUsage;
        report.memoryUsage = DeviceInfo.getMemoryUsagePercent(context);
        report.battery = DeviceInfo.getBatteryLevel(context);
        // The flags are text, "1" for yes and "2" for no, not booleans.
        report.root = DeviceInfo.isRooted() ? "1" : "2";
        report.emulator = DeviceInfo.isEmulator(context) ? "1" : "2";
        // Expects at least two entries, latitude first and then longitude.
        String[] coordinates = LocationHelper.getInstance().coordinates;
        report.latitude = coordinates[0];
        report.longitude = coordinates[1];
        report.appPackageName = context.getPackageName();
        report.appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.appVersion = info.versionName;
        } catch (Exception e) {
            report.appVersion = "";
        }
        report.reservedInfo = DeviceInfo.reservedInfo;
        report.reservedText = DeviceInfo.reservedText;
        report.reservedLabel = DeviceInfo.reservedLabel;
    }

    /** 把基础信息的每个字段写入 json，空值写 "" */
    public static void putBaseFields(JSONObject json, BaseReport report) throws JSONException {
        // getFields lists the public fields of BaseReport and its supertypes only. Fields added by
        // a subclass, such as ProxyInfo.agentIp, are not written here.
        for (Field field : BaseReport.class.getFields()) {
            try {
                Object value = field.get(report);
                // Nulls become "" so every key appears; other values are put unchanged.
                json.put(field.getName(), value == null ? "" : value);
            } catch (IllegalAccessException e) {
                DebugLog.printError(e);
            }
        }
    }

    /** 步骤写成 [{stepTime, stepTarget}] */
    public static void putAttackSteps(JSONObject json, String key, List<AttackStep> steps) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list still writes an empty array under key, so the key is always present.
        if (steps != null) {
            for (AttackStep step : steps) {
                JSONObject item = new JSONObject();
                item.put("stepTime", step.stepTime == null ? "" : step.stepTime);
                item.put("stepTarget", step.stepTarget == null ? "" : step.stepTarget);
                array.put(item);
            }
        }
        json.put(key, array);
    }

    /** 原生引擎给出的步骤：[{stepTime, stepTarget}] 形式的 JSON 数组 */
    public static List<AttackStep> parseSteps(String steps) {
        List<AttackStep> list = new ArrayList<>();
        try {
            // If the text is not a JSON array, the list comes back empty. If a later element is
            // not an object, the steps parsed before it are kept: "[{...},5]" gives one step.
            JSONArray array = new JSONArray(steps);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AttackStep step = new AttackStep();
                // optString gives "" for a missing key, so the steps built here hold no null
                // strings.
                step.stepTime = item.optString("stepTime");
                step.stepTarget = item.optString("stepTarget");
                list.add(step);
            }
        } catch (JSONException e) {
            DebugLog.printError(e);
        }
        return list;
    }

    public static String joinWithComma(List<String> list) {
        // ["a","b"] gives "a,b", while an empty list and null both give "".
        return list == null ? "" : android.text.TextUtils.join(",", list);
    }

    /** 地址中的主机名；无法解析时为 "" */
    public static String extractHost(String url) {
        String host = url == null ? null : android.net.Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /** 可见进程的名称（/proc/<pid>/cmdline），每行一个 */
    public static String readProcessList() {
        StringBuilder sb = new StringBuilder();
        File[] dirs = new File("/proc").listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            // Only numeric entries are process directories; names such as self or net are skipped.
            if (!dirs[i].getName().matches("\\d+")) {
                continue;
            }
            try (FileInputStream in = new FileInputStream(new File(dirs[i], "cmdline"))) {
                // Reads at most 256 bytes and stops at the first NUL, which separates arguments in
                // cmdline. Only the program name is kept, and longer names are cut.
                byte[] buf = new byte[256];
                int n = in.read(buf);
                int end = 0;
                while (end < n && buf[end] != 0) {
                    end++;
                }
                // Empty cmdline files (n is -1, or the first byte is NUL) add nothing. Unreadable
                // entries throw and are skipped silently.
                if (end > 0) {
                    sb.append(new String(buf, 0, end, StandardCharsets.UTF_8)).append('\n');
                }
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    /** IMEI 为 14 或 15 位数字且不全为 0 */
    public static boolean isValidImei(String imei) {
        // "123456789012345" passes, a 16-digit string fails, and "000000000000000" fails the
        // all-zero test.
        return imei != null && imei.matches("\\d{14,15}") && !imei.matches("0+");
    }

    public static String getImei(Context context) {
        return telephony(context, "getImei");
    }

    public static String getImeiBySlot(Context context) {
        return telephony(context, "getImei", 0);
    }

    public static String getImeiBySubscription(Context context) {
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = sm.getActiveSubscriptionInfoList();
            if (list != null && !list.isEmpty()) {
                // Uses the slot of the first active subscription; a missing permission or service
                // throws and gives "".
                return telephony(context, "getImei", list.get(0).getSimSlotIndex());
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getImeiByReflection(Context context) {
        return telephony(context, "getDeviceId", 0);
    }

    public static String getMeid(Context context) {
        return telephony(context, "getMeid");
    }

    /** 旧系统把 IMEI 放在系统属性中 */
    public static String getImeiLegacy(Context context) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; its get returns
            // "" for an unset key.
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ril.imei");
        } catch (Exception e) {
            return "";
        }
    }

    /** 调用 TelephonyManager 的方法（可带卡槽号）；无权限或不支持时为 "" */
    private static String telephony(Context context, String method, Object... slot) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty slot array calls the no-argument method. Otherwise the single slot value is
            // unboxed into the int overload, as in getImei(0).
            Object value = slot.length == 0 ? TelephonyManager.class.getMethod(method).invoke(tm)
                    : TelephonyManager.class.getMethod(method, int.class).invoke(tm, slot);
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            return "";
        }
    }

    /** 本进程某个 logcat 缓冲区的最近 lines 行（priority 及以上） */
    public static void appendLogcatTail(int pid, StringBuilder sb, String buffer, int lines, char priority) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-b", buffer, "-d", "-v", "threadtime",
                    "-t", String.valueOf(lines), "--pid", String.valueOf(pid), "*:" + priority});
            // The header is appended before any output is read, so it appears even when logcat
            // prints nothing or reading fails.
            sb.append("--------- tail end of log ").append(buffer).append('\n');
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            DebugLog.printError(e);
        } finally {
            // The child process is destroyed on every path, including after an exception.
            destroyProcess(process);
        }
    }

    /** 该异常可由该方法原样抛出：非受检异常，或方法声明的受检异常 */
    public static boolean isDeclaredException(java.lang.reflect.Method method, Throwable e) {
        // Unchecked throwables pass at once. A checked one passes if it is an instance of a
        // declared type, so FileNotFoundException passes when IOException is declared.
        if (e instanceof RuntimeException || e instanceof Error) {
            return true;
        }
        for (Class<?> declared : method.getExceptionTypes()) {
            if (declared.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }

    public static String buildBaseJson(BaseReport report, String appKey) {
        try {
            // Writes only appKey and the base fields. The report must already be filled, since
            // there is no context to fill it.
            return start(report, appKey).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** 位置欺诈（虚拟定位应用）上报 */
    public static String buildAttackJson(AttackReport report, String appKey) {
        try {
            JSONObject json = start(report, appKey);
            json.put("packageName", orEmpty(report.packageName));
            json.put("version", orEmpty(report.version));
            json.put("path", orEmpty(report.path));
            json.put("signature", orEmpty(report.signature));
            json.put("account", orEmpty(report.account));
            putAttackSteps(json, "steps", report.steps);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** 应用攻击上报 */
    public static String buildAttackReportJson(Context context, AttackReport report) {
        try {
            JSONObject json = start(context, report);
            json.put("attackType", orEmpty(report.attackType));
            json.put("attackAppName", orEmpty(report.attackAppName));
            json.put("attackAppPackageName", orEmpty(report.attackAppPackageName));
            json.put("attackAppMd", orEmpty(report.attackAppMd));
            json.put("entrance", orEmpty(report.entrance));
            json.put("attackAppPath", orEmpty(report.attackAppPath));
            json.put("attackAppVersionName", orEmpty(report.attackAppVersionName));
            json.put("attackFileName", orEmpty(report.attackFileName));
            json.put("attackMd", orEmpty(report.attackMd));
            putAttackSteps(json, "steps", report.steps);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static String buildAttackStepJson(Context context, AttackRequest request) {
        try {
            JSONObject json = start(context, request);
            putAttackSteps(json, "steps", request.steps);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static String buildCrashJson(Context context, RequestCrashBean bean) {
        try {
            JSONObject json = start(context, bean);
            json.put("crashTime", orEmpty(bean.crashTime));
            json.put("stackTrace", orEmpty(bean.stackTrace));
            json.put("message", orEmpty(bean.message));
            json.put("logcat", orEmpty(bean.logcat));
            json.put("exceptionClass", orEmpty(bean.exceptionClass));
            // operationList is always written, as an empty array when the bean has none; each item
            // is cast to UserStep.
            JSONArray operations = new JSONArray();
            if (bean.operationList != null) {
                for (Object o : bean.operationList) {
                    UserStep step = (UserStep) o;
                    operations.put(new JSONObject().put("stepTime", orEmpty(step.stepTime))
                            .put("stepTitle", orEmpty(step.stepTitle)).put("stepContent", orEmpty(step.stepContent)));
                }
            }
            json.put("operationList", operations);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static String buildFreqAccountJson(Context context, AccountRequest request) {
        try {
            return start(context, request).put("account", orEmpty(request.account)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** 基础信息未填写时先填写，再写 appKey 与基础字段 */
    private static JSONObject start(Context context, BaseReport report) throws JSONException {
        // A null context skips filling, so putBaseFields writes the base fields as "". Filling
        // here passes a null type, so logType becomes "".
        if (report.reportTime == null && context != null) {
            fillBaseInfo(context, report, null);
        }
        // Here appKey comes from the helper, unlike buildBaseJson and buildAttackJson, which take
        // it as an argument.
        return start(report, WxgzHelper.getInstance().getAppkey());
    }

    private static JSONObject start(BaseReport report, String appKey) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appKey", orEmpty(appKey));
        putBaseFields(json, report);
        return json;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
