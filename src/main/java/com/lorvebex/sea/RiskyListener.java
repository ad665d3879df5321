/*
 * Keeps the package prefixes to watch, and in init installs four proxy hooks with this class's
 * loader. When a hooked service reports a call through onSensitiveCall, the current stack is
 * searched for a watched package. If one is found and the SDK is enabled, an event-47 task starts
 * with the package, API kind and method name. Its success answer goes to the callback when one is
 * set.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.x;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方 SDK 包的敏感 API 调用监听：在 PackageManager、相机、录屏和电话服务上安装 Hook，
 * 调用栈上有监听包的代码时上报（事件 47）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class RiskyListener {
    private static final RiskyListener INSTANCE = new RiskyListener();
    public final List<String> listenerPackages = new CopyOnWriteArrayList<>();
    /** 已安装的 Hook（按类），安装失败的下次 init 再试 */
    private final List<Class<?>> installed = new CopyOnWriteArrayList<>();
    public Context context;
    public ReportCallback callback;

    public static RiskyListener getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so concurrent calls cannot install the same hook twice. Later calls replace
     * context and callback and retry only the hooks not yet recorded in installed.
     */
    public synchronized void init(Context context, ReportCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        PluginProxyBase[] hooks = {new PackageManagerHook(this.context), new CameraServiceHelper(this.context),
                new MediaProjectionProvider(this.context), new TelephonyServiceHook(this.context)};
        for (PluginProxyBase hook : hooks) {
            if (installed.contains(hook.getClass())) {
                continue;
            }
            try {
                hook.installProxy(getClass().getClassLoader());
                installed.add(hook.getClass());
            } catch (Throwable e) {
                DebugLog.log(DebugLog.tag, hook.getClass().getSimpleName() + " not installed: " + e);
            }
        }
    }

    /** 调用栈上最近的监听包；没有时为 null */
    public String findListenedCaller() {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            for (String pkg : listenerPackages) {
                // Frames are checked from the innermost outward, and packages in list order. The
                // added dot keeps "com.ab" from matching a class in "com.abc".
                if (frame.getClassName().startsWith(pkg + ".")) {
                    return pkg;
                }
            }
        }
        return null;
    }

    public void onSensitiveCall(final String kind, final Method method) {
        final String pkg = findListenedCaller();
        // Nothing is sent without a watched caller, a helper context and the SDK switch turned on.
        if (pkg == null || WxgzHelper.getInstance().getContext() == null
                || !WxgzHelper.getInstance().isSdkEnabled()) {
            return;
        }
        x.task().start(new EventTask(ReportManager.Holder.INSTANCE, 47) {
            @Override
            protected void putFields(JSONObject json, BaseReport report) throws JSONException {
                json.put("sdkPackage", pkg).put("apiType", kind).put("apiName", method.getName());
            }

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.report(context, result, eventId);
                } else {
                    super.onSuccess(result);
                }
            }
        });
    }
}
