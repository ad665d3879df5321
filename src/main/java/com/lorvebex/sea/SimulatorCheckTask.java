/*
 * Check task built with code 39 for emulator risk. detect returns false unless
 * DeviceInfo.isEmulator reports an emulator, and on a hit it records the build fingerprint and
 * model in found.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.Build;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 模拟器检测
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SimulatorCheckTask extends CheckTask {
    public SimulatorCheckTask() {
        super(39, "模拟器", "模拟器运行风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        if (!DeviceInfo.isEmulator(context)) {
            return false;
        }
        found.put("fingerprint", Build.FINGERPRINT).put("model", Build.MODEL);
        return true;
    }
}
