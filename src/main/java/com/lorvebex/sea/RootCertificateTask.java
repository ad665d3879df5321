/*
 * Flags event id 41 when the Android CA store holds user-installed certificates, and stores their
 * subject names in found under certificates.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.json.JSONArray;

/**
 * 根证书检测：系统证书库中有用户安装的根证书（别名以 user: 开头）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class RootCertificateTask extends CheckTask {
    public RootCertificateTask() {
        super(41, "用户根证书", "根证书风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        // The store must be loaded before its aliases can be read; a null parameter loads it
        // without a password.
        store.load(null);
        JSONArray certificates = new JSONArray();
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            // In this store system certificates carry the prefix system: and user-added ones carry
            // user:, so only the latter are listed.
            if (alias.startsWith("user:")) {
                certificates.put(((X509Certificate) store.getCertificate(alias)).getSubjectDN().getName());
            }
        }
        if (certificates.length() == 0) {
            return false;
        }
        found.put("certificates", certificates);
        return true;
    }
}
