package com.baidu.security.engine.scan.config;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * BDE配置类
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BdeConfig {

    // avp sdk 目录名
    public static String SDK_DIR_NAME = "avpSdkDir";
    // avpsdk
    public static String SDK_NAME = "avpsdk";
    // 是否允许打印日志
    public static boolean enabled = SdkConfig.debugEnabled;
}
