/*
 * Holds the scan package's shared enums: ScanState for what the scanner is doing, and ResultCode
 * for success or one of three kinds of failure.
 */
package com.baidu.security.engine.scan;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ScanConstants {

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public enum ScanState {
        STATE_IDLE,
        STATE_SCANNING,
        STATE_NOT_WORKING,
        STATE_ENGINE_ERROR
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public enum ResultCode {
        SUCCESS, FAIL_ALREADY_INIT, FAIL_ENGINE_ERROR, FAIL_LOCAL_LIB_ERROR
    }


}
