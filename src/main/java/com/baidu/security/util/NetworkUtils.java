/*
 * Static helpers for connectivity state, host app metadata, SDK credentials stored in
 * AvpSdkPreference, and building JSON arrays. Network queries read ConnectivityManager's active
 * NetworkInfo, fetched either per call or through a manager cached in a static field.
 * getNetworkType maps the connection's type and subtype onto the labels none, Wifi, 2G, 3G, 4G and
 * 5G. Package queries share getPackageInfo, which returns null on any failure so callers can fall
 * back to an empty string or zero. getApkMd5 reuses the first of the five cloud keys.
 */
package com.baidu.security.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.baidu.security.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * 网络与应用信息相关的工具方法
 */
@SuppressWarnings("deprecation")
@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class NetworkUtils {
    public static final String TAG = SdkConfig.sdkName;
    public static final boolean DEBUG = SdkConfig.debugEnabled;

    /**
     * Set on the first getConnectivityManager call and reused by every later call, whatever
     * Context is passed then.
     */
    private static ConnectivityManager connectivityManager;

    private NetworkUtils() {
    }

    /**
     * 杀毒服务的appkey
     */
    public static String getAppKey() {
        // Both credential getters return an empty string when there is no application Context or
        // the stored value is null.
        Context context = AppContext.getContext();
        if (context == null) {
            return "";
        }
        return nonNull(new AvpSdkPreference(context).getAppkeyAvscan());
    }

    /**
     * 杀毒服务的secret key
     */
    public static String getAppSecret() {
        Context context = AppContext.getContext();
        if (context == null) {
            return "";
        }
        return nonNull(new AvpSdkPreference(context).getSeckeyAvscan());
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // Checking the Context first turns a null Context into false before the cached manager is
        // consulted.
        return context != null && isNetworkConnected(context);
    }

    /**
     * 当前连接是否为wifi
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only a connected Wi-Fi network counts here, unlike getNetworkType, which also labels
        // Ethernet and WiMAX as "Wifi".
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 将JSONObject集合转为JSONArray，集合为空时返回null
     *
     * @param items JSONObject（或JSON字符串）集合
     */
    public static JSONArray toJsonArray(Context context, Collection<?> items) {
        // Null or empty input gives null rather than an empty array, and so does input in which no
        // element converts.
        if (items == null || items.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Object item : items) {
            // JSONObject items are added as they are, strings are parsed into objects, and
            // elements of any other type are skipped silently.
            if (item instanceof JSONObject) {
                array.put(item);
            } else if (item instanceof String) {
                try {
                    array.put(new JSONObject((String) item));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array.length() == 0 ? null : array;
    }

    /**
     * 应用版本名
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    /**
     * 应用版本号
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Zero stands in when the package lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 应用版本（即版本名）
     */
    public static String getAppVersion(Context context) {
        return getAppVersionName(context);
    }

    /**
     * 应用名称
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            // The label is looked up through the package manager for this app's ApplicationInfo. A
            // failure or a null label gives an empty string.
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (pm != null && appInfo != null) {
                CharSequence label = pm.getApplicationLabel(appInfo);
                if (label != null) {
                    return label.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 系统版本
     */
    public static String getSystemVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    /**
     * apk的特征md5（云查使用的5 key中的第一个）
     */
    public static String getApkMd5(String path) {
        try {
            String[] keys = CloudInfo5KeysMgr.getInstance().get5Keys(path);
            // get5Keys returns null when the file cannot be hashed, and that becomes an empty
            // string here. On the ACS path the first key comes from the native engine instead.
            if (keys != null && keys.length > 0 && keys[0] != null) {
                return keys[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fetches a fresh ConnectivityManager on each call instead of using the cached one. A null
     * Context or any failure gives null.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                return cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 asks for basic package info, which is enough for versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static String getNetworkType(Context context) {
        // Stays "none" when there is no manager or no active network.
        String netType = "none";
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                Logger.logWarn(TAG, "failed to get active networkinfo: " + e);
            }
            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                Logger.logDebug(TAG, "network type = " + type + " : " + subType);
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                    case ConnectivityManager.TYPE_WIMAX:
                        netType = "Wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        // Subtype 0 means unknown. For example, a mobile connection with subtype
                        // LTE gives "4G", while one with subtype 0 gives "2G".
                        if (subType > 0) {
                            switch (subType) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    netType = "3G";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    netType = "4G";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    netType = "5G";
                                    break;
                                // Any positive subtype not listed above, such as GPRS or EDGE, is
                                // reported as 2G.
                                default:
                                    netType = "2G";
                                    break;
                            }
                        } else {
                            // With an unknown subtype, a mobile connection reports "2G" but a
                            // Bluetooth connection reports "none".
                            netType = type == ConnectivityManager.TYPE_MOBILE ? "2G" : "none";
                        }
                        break;
                    // MMS-only mobile connections count as no usable network.
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                        netType = "none";
                        break;
                    // Connection types not listed fall back to "2G".
                    default:
                        netType = "2G";
                        break;
                }
            }
        }
        return netType;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean networkConnected = false;
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager == null)
            return networkConnected;
        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.logWarn(TAG, "failed to get active networkinfo: " + e);
        }
        // True only when an active network exists and reports itself connected. A failed lookup is
        // logged and counts as disconnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            networkConnected = true;
        }
        return networkConnected;
    }

    @SuppressWarnings("deprecation")
    private static ConnectivityManager getConnectivityManager(Context context) {
        // The first call needs a non-null Context. After that the cached manager is returned and
        // the argument is not read.
        if (connectivityManager == null) {
            connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        }
        return connectivityManager;
    }
}
