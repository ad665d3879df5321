/*
 * Compares the MD5 of the app's own signing certificate with the signature cached in
 * SignatureUtil, and reports both values when they differ.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 签名检测：应用的签名与 WxgzSdk.setSign 给出的不同（比较证书 MD5，忽略大小写和冒号）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AutographTask extends CheckTask {
    public AutographTask() {
        super(38, "应用签名", "应用被重新签名风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        // Colons are stripped so that a value such as "AB:12" matches the digest "ab12" in the
        // case-insensitive compare below. An empty cached value means no signature is expected, so
        // nothing is reported.
        String expected = SignatureUtil.cachedSignature.replace(":", "");
        if (expected.isEmpty()) {
            return false;
        }
        android.content.pm.Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        String actual = signatures == null || signatures.length == 0 ? ""
                : SignatureUtil.certMd5Hex(signatures[0].toByteArray());
        if (expected.equalsIgnoreCase(actual)) {
            return false;
        }
        // The cached value is reported with its colons and the app's digest without them.
        found.put("expectedSign", SignatureUtil.cachedSignature).put("appSign", actual);
        return true;
    }
}
