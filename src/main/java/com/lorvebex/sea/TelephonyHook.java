/*
 * Hooks four telephony methods by name, placing a PhoneHookHandler for each in the inherited hooks
 * map. Each handler reports the intercepted call through reportInvocation. getHookName labels
 * getDeviceId as "deviceInfo" and any other method as "phone".
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class TelephonyHook extends HookBase {
    public TelephonyHook(Context context) {
        super(context);
    }

    @Override
    public String getHookName(Method method) {
        String methodName = method.getName();
        if("getDeviceId".equals(methodName)){
            return "deviceInfo";
        }
        return "phone";
    }

    @Override
    public void registerHooks() {
        // Each method name gets its own handler instance, and all of them share the hook's
        // context.
        hooks.put("call",new PhoneHookHandler(context));
        hooks.put("endCall",new PhoneHookHandler(context));
        hooks.put("getLine1NumberForDisplay",new PhoneHookHandler(context));
        hooks.put("getDeviceId",new PhoneHookHandler(context));
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public class PhoneHookHandler extends HookHandler {

        public PhoneHookHandler(Context context) {
            super(context);
        }

        @Override
        public boolean invoke(Object receiver, Method method, Object[] arguments) {
            // The inner class reaches the enclosing hook through TelephonyHook.this to report the
            // intercepted method.
            TelephonyHook.this.reportInvocation(method);
            return false;
        }
    }
}
