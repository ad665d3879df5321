package com.baidu.security.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class NetworkUtils2 {
    public static final String TAG = SdkConfig.sdkName;
    public static final boolean DEBUG = SdkConfig.debugEnabled;

    private static ConnectivityManager connectivityManager;

    public static String getNetworkType(Context context) {
        String netType = "none";
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                Logger2.logWarn(TAG, "failed to get active networkinfo: " + e);
            }
            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                Logger2.logDebug(TAG, "network type = " + type + " : " + subType);
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                    case ConnectivityManager.TYPE_WIMAX:
                        netType = "Wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_BLUETOOTH:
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
                                default:
                                    netType = "2G";
                                    break;
                            }
                        } else {
                            netType = type == ConnectivityManager.TYPE_MOBILE ? "2G" : "none";
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                        netType = "none";
                        break;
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
            Logger2.logWarn(TAG, "failed to get active networkinfo: " + e);
        }
        if (networkInfo != null && networkInfo.isConnected()) {
            networkConnected = true;
        }
        return networkConnected;
    }

    @SuppressWarnings("deprecation")
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        }
        return connectivityManager;
    }

}
