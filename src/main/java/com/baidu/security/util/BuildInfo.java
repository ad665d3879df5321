/*
 * Static accessors for device build data, screen metrics, telephony identifiers and the host app's
 * version and signing certificate. Strings come back with null mapped to an empty string. The only
 * state is a per-installation random id: generated once, saved in private SharedPreferences, and
 * then cached in a static field. Version lookups go to NetworkUtils and identifier lookups to
 * DeviceInfo.
 */
package com.baidu.security.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.security.avp.api.util.SharedPrefsCompat;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.UUID;

/**
 * 设备与宿主应用的基本信息
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class BuildInfo {

    private static final String PREFS_NAME = "avp_build_info";
    private static final String KEY_INSTALL_ID = "install_id";

    /**
     * Cache for getInstallId, guarded by that method's class-level lock. It stays null until a
     * call with a Context succeeds.
     */
    private static String installId;

    private BuildInfo() {
    }

    /**
     * 系统版本号，如 "11"
     */
    public static String getAndroidVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    /**
     * 系统构建增量版本
     */
    public static String getBuildIncremental() {
        return nonNull(Build.VERSION.INCREMENTAL);
    }

    /**
     * 系统版本号（设置中显示的build number）
     */
    public static String getBuildNumber() {
        return nonNull(Build.DISPLAY);
    }

    /**
     * 系统构建时间（UTC秒）
     */
    public static String getBuildUtc() {
        // Build.TIME is in milliseconds, so dividing by 1000 gives seconds; for example 123456789
        // becomes "123456". A zero or negative time gives an empty string.
        return Build.TIME > 0 ? String.valueOf(Build.TIME / 1000) : "";
    }

    /**
     * 设备主ABI，如 "arm64-v8a"
     */
    @SuppressWarnings("deprecation")
    public static String getPlatform() {
        // The first entry of SUPPORTED_ABIS is the preferred ABI. The deprecated CPU_ABI is used
        // when the list is empty or its first entry is blank.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0 && !TextUtils.isEmpty(abis[0])) {
            return abis[0];
        }
        return nonNull(Build.CPU_ABI);
    }

    /**
     * 屏幕密度dpi
     */
    public static String getDensityDpi(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        // Each screen getter returns an empty string when there is no Context or the display
        // metrics cannot be read.
        return dm == null ? "" : String.valueOf(dm.densityDpi);
    }

    /**
     * 屏幕高度（像素）
     */
    public static String getScreenHeight(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm == null ? "" : String.valueOf(dm.heightPixels);
    }

    /**
     * 屏幕宽度（像素）
     */
    public static String getScreenWidth(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm == null ? "" : String.valueOf(dm.widthPixels);
    }

    public static String getImei(Context context) {
        return nonNull(DeviceInfo.getImei(context));
    }

    public static String getImsi(Context context) {
        return nonNull(DeviceInfo.getImsi(context));
    }

    /**
     * 安装标识：首次调用时随机生成并保存
     */
    public static synchronized String getInstallId(Context context) {
        // Once cached, the id is returned without using the Context, even a null one.
        if (installId != null) {
            return installId;
        }
        // With no Context and no cached value, the result is an empty string and nothing is
        // cached, so a later call can still create the id.
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_INSTALL_ID, null);
        if (TextUtils.isEmpty(id)) {
            // A random UUID with its dashes removed leaves 32 lowercase hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_INSTALL_ID, id);
            // The id is stored so that later processes read the same value instead of generating a
            // new one.
            SharedPrefsCompat.applyOrCommit(editor);
        }
        installId = id;
        return id;
    }

    public static String getModel(Context context) {
        return nonNull(Build.MODEL);
    }

    public static String getVendor(Context context) {
        return nonNull(Build.MANUFACTURER);
    }

    public static String getBrand(Context context) {
        return nonNull(Build.BRAND);
    }

    /**
     * 宿主应用第一个签名证书的md5
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureMd5(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info == null ? null : info.signatures;
            // Only the first certificate is hashed. A null or empty signature array, or any lookup
            // failure, gives an empty string.
            if (signatures != null && signatures.length > 0 && signatures[0] != null) {
                return nonNull(Md5Utils.md5Hex(signatures[0].toByteArray()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 宿主应用版本名
     */
    public static String getVersionName(Context context) {
        return NetworkUtils.getAppVersionName(context);
    }

    /**
     * 宿主应用版本号
     */
    public static int getVersionCode(Context context) {
        return NetworkUtils.getAppVersionCode(context);
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getResources().getDisplayMetrics();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
