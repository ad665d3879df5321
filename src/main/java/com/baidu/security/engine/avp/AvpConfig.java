/*
 * Static settings for the avp engine: a directory name, an SDK name and a debug flag copied once
 * from SdkConfig when the class loads.
 */
package com.baidu.security.engine.avp;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpConfig {
    public static String sdkDirName = "avpSdkDir";
    public static String sdkName = "avpsdk";
    public static boolean debugEnabled = false;

    static {
        debugEnabled = SdkConfig.debugEnabled;
    }
}
