/*
 * Checked exception carrying only a message. The engine interface's updateLocalVirusLibrary
 * declares it.
 */
package com.baidu.security.avp.api;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 不支持的操作异常
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpUnSupportException extends Exception {

    private static final long serialVersionUID = 1;

    public AvpUnSupportException(String str) {
        super(str);
    }
}
