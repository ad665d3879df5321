package com.baidu.security.engine.scan;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 和扫描相关的状态
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ScanStates {

    /**
     * 扫描状态
     */
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public enum ScanState {
        // 就绪
        STATE_IDLE,
        // 扫描中
        STATE_SCANNING,
        // 不正常
        STATE_NOT_WORKING;
    }
}
