/*
 * Static settings for the cloud engine: a log tag, a directory key and a debug flag, copied once
 * from SdkConfig when the class loads.
 */
package com.baidu.security.engine.cloud.config;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudConfig {

    /**
     * tag used when logging
     */
    public static String sdkName = "avpsdk";

    public static String sdkDirKey = "avpSdkDir";

    public static boolean debugEnabled = SdkConfig.debugEnabled;
}
