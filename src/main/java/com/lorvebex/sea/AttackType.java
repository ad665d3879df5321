package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 原生引擎回调中的特殊攻击类型（普通攻击类型 2–7、11、12 由 Tracker.uploadAttach 处理）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public enum AttackType {
    /** 界面劫持：由 ActivityWatcher 在 Java 层检测 */
    SCREEN_JIECHI_TYPE(8),
    BYD_API_TYPE(9);

    private final int key;

    AttackType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
