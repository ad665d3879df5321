/*
 * A shared static slot for one recorded return value: its class and method, two hashes and the
 * saved bytes. serialize turns any value into bytes that can be compared.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * saveRetVar 记下的返回值快照，供 checkRetVar 比较
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class RetVarRecord {
    public static String className = "";
    public static String methodName = "";
    public static int currentHash;
    public static int savedHash;
    public static byte[] savedBytes;

    /** 可序列化的对象取其序列化字节，否则取 toString 的字节；失败时为 null */
    public static byte[] serialize(Object value) {
        try {
            if (value instanceof Serializable) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                    oos.writeObject(value);
                }
                return out.toByteArray();
            }
            // Non-serializable values fall back to String.valueOf, so null becomes the UTF-8 bytes
            // of "null". A serialization error returns null.
            return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
