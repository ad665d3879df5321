/*
 * Process-wide mutable settings: a debug switch for logging and error output, and two service base
 * URLs.
 */
package com.baidu.security.avp.api.config;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpConfig {

    public static boolean debug;

    public static String serverUrl = "https://scan-service.example/";

    public static String cloudUrl = "https://scan-service.example/";

}
