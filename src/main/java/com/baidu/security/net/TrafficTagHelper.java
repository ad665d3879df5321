/*
 * Sets and clears the per-thread traffic stats tag so network use on the current thread is
 * attributed to that tag. Callers pair setTrafficTag with clearTrafficTag, and both do nothing
 * below API level 15.
 */
package com.baidu.security.net;

import android.net.TrafficStats;
import android.os.Build;

import com.baidu.security.config.SdkConfig;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 统计流量及设置tag
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class TrafficTagHelper {

    private static final String TAG = SdkConfig.sdkName;
    private static final boolean DEBUG = SdkConfig.debugEnabled;

    public static void setTrafficTag(int tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (DEBUG) {
                Logger.logInfo(TAG, "set tag 0x" + Integer.toHexString(tag) + " for " + Thread.currentThread().getName());
                int oldtag = TrafficStats.getThreadStatsTag();
                // In debug builds a tag other than 0 or -1 means an earlier set was not cleared,
                // so the stack is dumped to find the caller.
                if (oldtag != 0 && oldtag != -1) {
                    Logger.logInfo(TAG, "Bad logic! traffic tag already set: 0x" + Integer.toHexString(oldtag));
                    Thread.dumpStack();
                }
            }
            TrafficStats.setThreadStatsTag(tag);
        }
    }

    public static void clearTrafficTag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Logs on every call, not only in debug builds.
            Logger.logInfo(TAG, "clearThreadStatsTag");
            TrafficStats.clearThreadStatsTag();
        }
    }

}
