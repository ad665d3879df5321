package com.baidu.security.engine.cloud;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract interface CloudStatus {

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static enum State {
        STATE_IDLE, STATE_SCANNING, STATE_NOT_WORKING;
    }
}
