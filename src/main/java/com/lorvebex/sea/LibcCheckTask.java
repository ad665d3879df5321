/*
 * Check 36 scans the process memory map for a mapped libc.so outside /system/ and /apex/, and
 * records the first such path.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * libc 检测：进程中加载的 libc.so 不是系统自带的
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LibcCheckTask extends CheckTask {
    public LibcCheckTask() {
        super(36, "libc", "libc 被替换风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int i = line.indexOf('/');
                // The path starts at the first slash in the line. Mappings without one become an
                // empty path and never match.
                String path = i < 0 ? "" : line.substring(i);
                if (path.endsWith("/libc.so") && !path.startsWith("/system/") && !path.startsWith("/apex/")) {
                    found.put("libcPath", path);
                    return true;
                }
            }
        }
        return false;
    }
}
