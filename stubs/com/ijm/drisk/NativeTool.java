/*
 * Stand-in for IJiaMi's native risk engine (a JNI library that cannot be had). It runs no native checks:
 * each member answers from the device as far as Java can, and it keeps the callback the SDK registers, which
 * a test may call to stand for the engine.
 */
package com.ijm.drisk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.List;

public class NativeTool {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};
    private static Context context;
    private static DataCallBack callBack;
    private static String hosts;

    /** Keeps the app's context and the callback that the engine's findings go to. */
    public static void init(Context ctx, DataCallBack dataCallBack) {
        context = ctx.getApplicationContext();
        callBack = dataCallBack;
    }

    public static DataCallBack getCallBack() {
        return callBack;
    }

    /** 1 when an su binary is in one of the usual places, else 0. */
    public static int isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }

    /** -1 while this app's process is in front (nothing can cover it), else 0. */
    public static int isAppA() {
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        for (int i = 0; processes != null && i < processes.size(); i++) {
            ActivityManager.RunningAppProcessInfo p = processes.get(i);
            if (p.pid == android.os.Process.myPid()
                    && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return -1;
            }
        }
        return 0;
    }

    public static int getSd() {
        return Build.VERSION.SDK_INT;
    }

    /** The system property, or def when it is not set. */
    public static String pGet(String key, String def) {
        try {
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            return def;
        }
    }

    /** The domains the engine's network checks treat as the SDK's own. */
    public static void setHosts(String whiteHosts, String dnsHosts, String ipHosts) {
        hosts = whiteHosts;
    }

    public static String getHosts() {
        return hosts;
    }

    /** Starts the native checks; the stand-in has none to run. */
    public static void startCSp() {
    }
}
