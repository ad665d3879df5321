package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 当前进程的 android.app.ActivityThread（类与实例都缓存）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PodcastPageData {
    public static Class<?> PodcastType;
    public static Object activityThread;

    public static synchronized Object currentActivityThread() {
        if (activityThread == null) {
            try {
                if (PodcastType == null) {
                    PodcastType = Class.forName("android.app.ActivityThread");
                }
                activityThread = PodcastType.getMethod("currentActivityThread").invoke(null);
            } catch (Exception e) {
                DebugLog.printError(e);
            }
        }
        return activityThread;
    }
}
