/*
 * Checks the app's own signing certificate against an expected SHA-1 fingerprint. The constructor
 * computes the fingerprint at once. The first signature from PackageManager is parsed as an X.509
 * certificate, its encoded form is hashed with SHA-1, and the digest becomes uppercase hex pairs
 * joined by colons. verify then trims both strings and compares them exactly.
 */
package com.veldazo.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@ModuleAnnotation("library")
public class SignatureVerifier {
    /**
     * 系统上下文
     */
    private Context context = null;
    /**
     * 计算后的SHA-1值
     */
    private String computedSignature = null;
    /**
     * 正确的SHA-1值
     */
    private String expectedSignature = null;

    /**
     * 构造方法
     * @param expectedCertificateSignature  正确的SHA-1值
     */
    public SignatureVerifier(Context context, String expectedCertificateSignature) {
        this.context = context;
        expectedSignature = expectedCertificateSignature;
        // Runs during construction, so the context must already be set, which the line above does.
        computedSignature = this.computeSignature();
    }

    /**
     * 将二进制数的签名算法转换为16进制的字符串
     */
    private String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // A negative byte widens to eight hex digits and is cut to the last two; a single
            // digit gets a leading zero. For example, bytes {10, -1} give "a" to "0A" and
            // "ffffffff" to "FF", so the result is "0A:FF".
            String digit = Integer.toHexString(bytes[i]);
            int len = digit.length();
            if (len == 1) {
                digit = "0" + digit;
            }
            if(len > 2) {
                digit = digit.substring(len - 2, len);
            }
            ret.append(digit.toUpperCase());
            if (i < bytes.length - 1) {
                ret.append(':');
            }
        }
        return ret.toString();
    }

    /**
     * 比较签名值是否一致
     */
    public boolean verify() {
        boolean verify = false;
        if (expectedSignature != null) {
            // Trimming tolerates surrounding whitespace, but equals is case-sensitive. The
            // expected value must therefore use uppercase hex with colons, such as "0A:FF:...".
            this.computedSignature = this.computedSignature.trim();
            this.expectedSignature = this.expectedSignature.trim();

            if (this.computedSignature.equals(this.expectedSignature)) {
                verify = true;
            }
        } else {
            // With no expected value, the result stays false.
            DebugLog.log("未给定真实的签名 SHA-1 值");
        }
        return verify;
    }

    /**
     * 计算packageinfo获得签名的sha1值
     */
    public String computeSignature() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the first signature is used for the fingerprint.
        byte[] cert = packageInfo.signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }

        X509Certificate c = null;
        try {
            c = (X509Certificate)cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hexString = null;
        try {
            // getEncoded returns the certificate's DER bytes, and the fingerprint is the SHA-1
            // digest of those bytes.
            hexString = this.toHex(MessageDigest.getInstance("SHA1").digest(c.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return hexString;
    }
}
