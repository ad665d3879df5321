/*
 * Check 37 flags a multi-instance host when VirtualAppDetector finds a host package or reports a
 * virtual environment.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 应用多开检测：应用运行在多开/虚拟空间应用中
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MultiplexingTask extends CheckTask {
    public MultiplexingTask() {
        super(37, "应用多开", "应用多开风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        VirtualAppDetector detector = VirtualAppDetector.getInstance();
        String host = detector.findVirtualAppPackage(context);
        if (host == null && !detector.isVirtualEnvironment()) {
            return false;
        }
        // When only the environment test fires, the package name is recorded as an empty string.
        found.put("packageName", host == null ? "" : host);
        return true;
    }
}
