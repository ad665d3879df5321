/*
 * Connects ServiceModule to the system "phone" service. The original interface is
 * ITelephony$Stub.asInterface applied to the phone binder, and the hooks are a TelephonyHook on
 * the base context.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 电话服务（phone）的 Binder Hook，敏感方法由 TelephonyHook 处理
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class TelephonyServiceHook extends ServiceModule {
    public TelephonyServiceHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "phone";
    }

    @Override
    public Object getService() {
        try {
            // The stub class is looked up by name at runtime. Any lookup or invoke failure becomes
            // an IllegalStateException, which stops installProxy.
            return MethodUtils.invokeStatic(Class.forName("com.android.internal.telephony.ITelephony$Stub"),
                    "asInterface", ServiceManagerHelper.getService("phone"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public HookBase createHooks() {
        return new TelephonyHook(baseContext);
    }
}
