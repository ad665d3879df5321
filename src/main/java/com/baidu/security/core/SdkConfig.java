/*
 * Singleton that reads the SDK's identity and server-issued values at call time. Each getter
 * builds a new AvpSdkPreference or PolicyStore from the shared application Context, so nothing is
 * cached here and every call sees the currently stored value. The numeric version code is returned
 * as text.
 */
package com.baidu.security.core;

import android.content.Context;

import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.baidu.security.policy.PolicyStore;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 运行时的 SDK 身份（版本取自 AvpSdkPreference）与服务器下发的 lc、token（取自 PolicyStore）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        return AppContext.getContext();
    }

    public String getSdkVersionCode() {
        return String.valueOf(new AvpSdkPreference(context()).getSdkVCode());
    }

    public String getSdkVersionName() {
        return new AvpSdkPreference(context()).getSdkVName();
    }

    public String getLc() {
        return new PolicyStore(context()).getLc();
    }

    public String getToken() {
        return new PolicyStore(context()).getToken();
    }
}
