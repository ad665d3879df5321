/*
 * Holds the module's shared settings: an enabled switch, the log tag name used across this
 * package, and a directory key string.
 */
package com.baidu.security.sample.config;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleConfig {

    public static boolean enabled =false;
    public static String sdkName = "avpsdk";
    public static String sdkDirKey = "avpSdkDir";

}
