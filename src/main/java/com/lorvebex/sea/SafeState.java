/*
 * A process-wide flag reached through SingletonHolder.INSTANCE. It is volatile, so a write on one
 * thread is seen by readers on other threads without locking.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 界面劫持检测的开关（服务器配置 hijackDisabled）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SafeState {
    public volatile boolean disabled;

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class SingletonHolder {
        public static final SafeState INSTANCE = new SafeState();
    }
}
