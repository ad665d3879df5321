/*
 * Builds an APK's five-key fingerprint for cloud lookups and encodes and decodes cloud traffic.
 * get5Keys either hands off to the native ACS engine, one thread at a time, or computes the keys
 * in Java from the file bytes and the archive's package metadata. cecEncData and cecDecData share
 * one Blowfish setup and undo each other: encrypt then Base64, or Base64-decode then decrypt to
 * UTF-8. Every failure gives a null result instead of an exception.
 */
package com.baidu.security.engine.cloud.algorithm.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.baidu.security.acs.AcsNative;
import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.baidu.security.core.AppContext;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 云查的五个键（[0] 文件 md5、[1] 签名证书 SHA1、[2] 包名、[3] 空、[4] versionCode）与 CEC 传输加密
 * （Blowfish，结果为 Base64 文本，密钥与云端约定）。算法由 avp_cloudscan_cec 选择："3" 用 ACS 引擎，其余用 Java
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudInfo5KeysMgr {
    public static final String CEC_KEY = "AvpCloudCec2021";
    private static final CloudInfo5KeysMgr INSTANCE = new CloudInfo5KeysMgr();

    public static CloudInfo5KeysMgr getInstance() {
        return INSTANCE;
    }

    public String[] get5Keys(String apkPath) {
        Context context = AppContext.getContext();
        // The native path runs only when a Context exists and the stored algorithm equals the ACS
        // constant. With no Context, the Java path runs and the package keys stay empty.
        if (context != null && AvpSdkPreference.CLOUD_SCAN_USE_ACS.equals(new AvpSdkPreference(context).getCloudInfoAlgorithm())) {
            // Native calls from all threads are serialized on the AcsNative class lock.
            synchronized (AcsNative.class) {
                return new AcsNative().cecGet5Keys(apkPath);
            }
        }
        try {
            // The file's MD5 comes first. An unreadable path throws here, so the method returns
            // null rather than partial keys.
            String[] keys = {hex(digest("MD5", apkPath)), "", "", "", ""};
            PackageInfo info = context == null ? null : context.getPackageManager()
                    .getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (info != null) {
                keys[2] = info.packageName;
                keys[4] = String.valueOf(info.versionCode);
                if (info.signatures != null && info.signatures.length > 0) {
                    // Only the first signer's certificate is hashed, which gives 40 lowercase hex
                    // characters.
                    keys[1] = hex(MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray()));
                }
            }
            return keys;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] cecEncData(byte[] plain) {
        try {
            // A null input gives null rather than an empty ciphertext.
            return plain == null ? null : Base64.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String cecDecData(byte[] cipherText) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(CEC_KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return cipher;
    }

    private static byte[] digest(String algorithm, String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            // The loop stops when read returns -1 at the end of the file.
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
        }
        return digest.digest();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two hex digits; for example -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
