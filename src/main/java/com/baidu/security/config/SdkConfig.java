/*
 * Holds two mutable static flags: the tag passed to the SDK's log calls, and a debug switch that
 * is off by default.
 */
package com.baidu.security.config;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * AVP SDK 的全局标志：日志标签与调试开关
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SdkConfig {
    public static String sdkName = "avpsdk";
    public static boolean debugEnabled = false;
}
