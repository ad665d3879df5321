/*
 * Finds the current process's ActivityThread through reflection and caches both the class and the
 * instance in static fields. If a background-thread call gets no result, it posts an
 * ActivityThreadFetcher to the main thread. It then waits on a local lock for at most five
 * seconds.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 当前进程的 android.app.ActivityThread（类与实例都缓存）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ActivityThreadCompat {
    public static Class<?> activityThreadClass;
    public static Object activityThread;

    public static synchronized Object currentActivityThread() {
        if (activityThread == null) {
            try {
                if (activityThreadClass == null) {
                    activityThreadClass = Class.forName("android.app.ActivityThread");
                }
                // Any reflection failure is logged and leaves the field null, so the main-thread
                // fallback below can still run.
                activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            } catch (Exception e) {
                DebugLog.printError(e);
            }
        }
        // No fallback is tried on the main thread itself, because waiting there would block the
        // thread that has to run the posted fetch.
        if (activityThread == null && android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // 旧系统只能在主线程取得
            Object lock = new Object();
            synchronized (lock) {
                MainThreadHandler.getInstance().post(new ActivityThreadFetcher(lock));
                try {
                    // After the wait the method returns whatever activityThread holds, which may
                    // still be null. Because the method is synchronized, other callers block for
                    // that time too.
                    lock.wait(5000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return activityThread;
    }
}
