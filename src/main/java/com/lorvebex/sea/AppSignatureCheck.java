/*
 * Check task that reports only when SignatureUtil finds the package manager hooked, recording a
 * single packageManager entry in its findings.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 应用完整性检测：PackageManager 被代理，签名查询可被伪造
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppSignatureCheck extends CheckTask {
    public AppSignatureCheck() {
        super(40, "应用完整性", "签名校验失效风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        // Returning false makes CheckTask skip the report entirely.
        if (!SignatureUtil.isPackageManagerHooked()) {
            return false;
        }
        found.put("packageManager", "hooked");
        return true;
    }
}
