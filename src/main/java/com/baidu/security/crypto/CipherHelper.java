/*
 * Switch for field encryption that is currently off: isEnabled returns false and encrypt returns
 * its input unchanged, with null turned into an empty string, so callers can pass values through
 * it whatever the switch says.
 */
package com.baidu.security.crypto;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 包名、IMEI、IMSI 的字段加密。未启用：原文发送，请求中以 pgm=1 告知服务器
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CipherHelper {
    private static final CipherHelper INSTANCE = new CipherHelper();

    public static CipherHelper getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }

    /** 未启用时原样返回（null 为 ""）；urlSafe 表示结果用于 URL */
    public String encrypt(String text, boolean urlSafe) {
        return text == null ? "" : text;
    }
}
