/*
 * Static SDK settings: a directory key, the log tag used throughout, and a debug flag copied once
 * at class load.
 */
package com.baidu.security.avp.config;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SdkConfig {

    public static String sdkDirKey = "avpSdkDir";
    public static String avpSdkName = "avpsdk";
    public static boolean debugEnabled = com.baidu.security.config.SdkConfig.debugEnabled;

}
