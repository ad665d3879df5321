/*
 * Reads another installed app's package info and turns it into an ApkInfo. It fills both the base
 * report fields and the subclass's own copies of them. The signature is the MD5 of the first
 * signer's certificate, formatted as colon-separated pairs.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 读取已安装应用的名称、版本、路径和签名（证书 MD5，冒号分隔的大写十六进制）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ApkInfoReader {

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class ApkInfo extends com.lorvebex.sea.ApkInfo {
        public String appName;
        public String versionName;
        public String apkPath;
        public boolean isSystemApp;
    }

    /** 未安装时为 null */
    public static ApkInfo read(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            ApkInfo info = new ApkInfo();
            info.packageName = pkg;
            info.account = "";
            // Without applicationInfo, the label falls back to the package name.
            info.appName = pi.applicationInfo == null ? pkg : String.valueOf(pi.applicationInfo.loadLabel(pm));
            info.versionName = info.version = pi.versionName;
            info.apkPath = info.path = pi.applicationInfo == null ? "" : pi.applicationInfo.sourceDir;
            info.isSystemApp = pi.applicationInfo != null
                    && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            Signature[] signatures = pi.signatures;
            String md5 = signatures == null || signatures.length == 0 ? ""
                    : SignatureUtil.certMd5Hex(signatures[0].toByteArray());
            // Inserts a colon after every two characters except the last pair, so "ab12cd" becomes
            // "ab:12:cd"; an empty digest stays empty.
            info.signature = md5.replaceAll("(..)(?!$)", "$1:");
            return info;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Checks the calling app's own debuggable flag, not that of the package read above.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
