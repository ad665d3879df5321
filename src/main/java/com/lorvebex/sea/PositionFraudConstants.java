/*
 * Constants for the fake location check: the report path, a default message, and the package names
 * of virtual location apps.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 位置欺诈检测：虚拟定位应用的包名
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PositionFraudConstants {
    public static final String positionFraudEventPath = "/publicLog/positionFraud";
    public static final String defaultMessage = "检测到虚拟定位应用";
    /**
     * Holds ten package names.
     */
    public static final String[] virtualPackages = {"com.lerist.fakelocation", "com.rong.xposed.fakelocation",
            "top.a1024bytes.mockloc.ca.pro", "com.txy.anywhere", "com.deniu.daniu", "com.huiyu.fakegps",
            "com.blogspot.newapphorizons.fakegps", "com.lexa.fakegps", "com.incorporateapps.fakegps.fre",
            "com.just4funtools.fakegpslocationprofessional"};
}
