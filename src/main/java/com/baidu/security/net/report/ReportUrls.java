/*
 * Derives the report endpoints from the configured server URL once, at class load.
 */
package com.baidu.security.net.report;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ReportUrls {

    private static String BASE_URL;

    private static String SPEED_REPORT_URL;

    static {
        initUrls();
    }
    /**
     * Call this again after the server URL changes; the path is appended with no separator, so the
     * base must end in a slash.
     */
    public static void initUrls() {
        BASE_URL = com.baidu.security.avp.api.config.AvpConfig.serverUrl;

        SPEED_REPORT_URL = BASE_URL + "v1/security/report/speed";

    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static String getSpeedReportUrl() {
        return SPEED_REPORT_URL;
    }


}
