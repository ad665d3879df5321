/*
 * Computes MD5 digests of byte arrays, strings, files and streams as lowercase hex, two characters
 * per byte. Two encoders give identical text. bytesToHex, used for arrays and strings, looks each
 * byte up via byteToHex. toHexChars, used for files and streams, masks nibbles into a char array.
 * Failures are printed and yield null.
 */
package com.baidu.security.util;

import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class Md5Utils {

    //十六进制下数字到字符的映射数组
    private final static String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d",
            "e", "f"};


    private static String byteToHex(byte b) {
        // Java bytes are signed, so adding 256 maps -1 to 255, which splits into digits 15 and 15,
        // "ff"; 10 gives "0a".
        int n = b;
        if (n < 0)
            n += 256;
        int d1 = n / 16;
        int d2 = n % 16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }

    public static String md5Hex(byte[] b) {
        String resultString = null;
        try {
            // Null or empty input skips hashing and returns null, as does any exception.
            if (b != null && b.length > 0) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                resultString = Md5Utils.bytesToHex(md.digest(b));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultString;
    }

    public static String toHexChars(byte[] data) {
        final char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte c = data[i];
            int index = i * 2;
            // c is sign-extended to int, but the mask keeps only the high nibble: 0xAB (-85) gives
            // 'a' here and 'b' from c & 0xf.
            chars[index] = hex[(c >>> 4) & 0xf];
            chars[index + 1] = hex[c & 0xf];
        }
        return new String(chars);
    }

    public static String bytesToHex(byte[] input) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            String hexNumberString = byteToHex(input[i]);
            output.append(hexNumberString);
        }
        return output.toString();
    }

    /**
     * for md5 a string
     *
     * @param url
     * @return md5 string of url, null if url is empty
     */
    public static String md5String(String url) {
        String resultString = null;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            resultString = new String(url);
            // The string's bytes come from the platform default charset, so non-ASCII text can
            // hash differently under another charset.
            MessageDigest md = MessageDigest.getInstance("MD5");
            // md.digest() 该函数返回值为存放哈希值结果的byte数组
            resultString = Md5Utils.bytesToHex(md.digest(resultString.getBytes()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultString;
    }

    public static String md5File(File file) {
        // A null or nonexistent file returns null without hashing; read errors also return null.
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is hashed in 8 KB chunks, so memory use stays fixed whatever the file size.
            byte buffer[] = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            return toHexChars(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String md5Stream(InputStream stream) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] dataBytes = new byte[8192];
            int nread = 0;
            // Reads to end of stream but never closes it; the caller keeps ownership of the
            // stream.
            while ((nread = stream.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md.digest();
            return toHexChars(mdbytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
