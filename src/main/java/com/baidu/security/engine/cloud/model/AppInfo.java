/*
 * Mutable holder for the details of one app package: a digest string, package name, file path,
 * version code, signing certificate digest and two classification strings. Every field is a String
 * that starts as null and changes only through its setter, and nothing checks or normalizes the
 * values.
 */
package com.baidu.security.engine.cloud.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppInfo {
    private String magicMd5;

    private String appPackName;

    private String path;

    /**
     * Kept as a String rather than a number, so any text is accepted; toString prints it without
     * the quotes used around the other fields.
     */
    private String apkVersionCode;

    private String sigSHA1;

    private String type;

    private String subType;

    public String getMagicMd5() {
        return magicMd5;
    }

    public String getAppPackName() {
        return appPackName;
    }

    public String getPath() {
        return path;
    }

    public String getApkVersionCode() {
        return apkVersionCode;
    }

    public String getSigSHA1() {
        return sigSHA1;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public String toString() {
        // A null field appears as the text null, because string concatenation converts null that
        // way.
        return "AppInfo{" +
                "magicMd5='" + magicMd5 + '\'' +
                ", appPackName='" + appPackName + '\'' +
                ", path='" + path + '\'' +
                ", apkVersionCode=" + apkVersionCode +
                ", sigSHA1='" + sigSHA1 + '\'' +
                ", type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                '}';
    }

    public void setMagicMd5(String s) {
        magicMd5 = s;
    }

    public void setAppPackName(String s) {
        appPackName = s;
    }

    public void setPath(String s) {
        path = s;
    }

    public void setApkVersionCode(String s) {
        apkVersionCode = s;
    }

    public void setSigSHA1(String s) {
        sigSHA1 = s;
    }

    public void setType(String s) {
        type = s;
    }

    public void setSubType(String s) {
        subType = s;
    }
}
