/*
 * Static helpers: one checks whether the process's package manager binder looks replaced, and the
 * other formats an MD5 fingerprint of a DER certificate.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SignatureUtil {
    public static final String DEFAULT_KEY = "g3";

    public static String cachedSignature = "";



    /**
     * Reads ActivityThread's static sPackageManager and the mPM field of the context's
     * PackageManager. If the first is missing or the two hash codes differ, the result is true
     * only when mPM's toString does not start with the IPackageManager Stub Proxy class name;
     * matching hash codes give false. Any reflection failure or a null mPM ends in the catch and
     * returns false.
     */
    public static boolean isPackageManagerHooked() {
        Context context = WxgzHelper.getInstance().getContext();
        boolean flag = false;
        try {
            Object sPackageManager = ReflectCache.getField(ActivityThreadCompat.currentActivityThread(), "sPackageManager");
            int sPackageManagerHashCode = sPackageManager == null ? 0 : sPackageManager.hashCode();
            PackageManager packageManager = context.getPackageManager();
            Field field = packageManager.getClass().getDeclaredField("mPM");
            field.setAccessible(true);
            Object mPM = field.get(packageManager);
            int mPMHashCode = mPM == null ? 0 : mPM.hashCode();

            if (sPackageManager == null || sPackageManagerHashCode != mPMHashCode) {
                flag = !mPM.toString().startsWith("android.content.pm.IPackageManager$Stub$Proxy");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return flag;
    }

    /**
     * Parses the bytes as an X.509 certificate, re-encodes it and hashes that encoding with MD5.
     * Returns "" when parsing fails.
     */
    public static String certMd5Hex(byte[] certDer) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(certDer);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(cert.getEncoded());

            char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[md5Bytes.length * 2];
            for (int j = 0; j < md5Bytes.length; j++) {
                // Each byte gives two uppercase hex digits, high nibble first: 0xA7 becomes "A7"
                // and 0x05 becomes "05", so 16 bytes give 32 characters.
                int val = md5Bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[val >>> 4];
                hexChars[j * 2 + 1] = hexArray[val & 0x0F];
            }
            StringBuilder sb = new StringBuilder();
            sb.append(new String(hexChars));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
