/*
 * AES encryption of sample requests with a key derived from a passphrase. encrypt returns Base64
 * text bytes, and decrypt reverses this to a UTF-8 string. Both return null on any failure,
 * including a null key or a wrong key.
 */
package com.baidu.security.util;

import android.util.Base64;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 样本请求的加密：AES（密钥为 key 的 MD5），结果为 Base64 文本
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CryptoUtils {
    public static byte[] encrypt(String key, byte[] data) {
        try {
            return Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, byte[] data) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // MD5 always yields 16 bytes, so a passphrase of any length becomes an AES-128 key.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return cipher;
    }
}
