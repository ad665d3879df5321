/*
 * Static SDK settings: the log tag, the private directory name, and a debug flag copied from
 * SdkConfig when the class loads.
 */
package com.baidu.security.engine.scan.config;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

// 内部使用的配置参数
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class EngineConfig {

    public static String avpSdkName = "avpsdk";
    public static String avpSdkDirName = "avpSdkDir";

    public static boolean debugMode = SdkConfig.debugEnabled;

}
