/*
 * A scan-engine interface whose only member is the set of states an engine can report: idle,
 * scanning, not working and error.
 */
package com.baidu.security.engine.vuln;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ScanEngine {
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public enum EngineState {
        /**
         * 扫描引擎空闲，可以响应扫描
         */
        STATE_IDLE,
        /**
         * 引擎扫描中
         */
        STATE_SCANNING,
        /**
         * 扫描引擎没有工作
         */
        STATE_NOT_WORKING,
        /**
         * 目前不可用，扫描出错
         */
        STATE_ENGINE_ERROR,
    }
}
