/*
 * Plain holder of one app's account, package name, path, signature and version, with public fields
 * that callers set directly.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 已安装应用的信息（位置欺诈上报用的字段名）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ApkInfo {
    public String account;
    public String packageName;
    public String path;
    public String signature;
    public String version;
}
