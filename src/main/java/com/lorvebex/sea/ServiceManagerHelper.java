/*
 * Looks up a named system service binder by reflectively calling the static
 * android.os.ServiceManager.getService, caching the class after it first loads. Any failure, such
 * as a missing class or a reflection error, is rethrown unchecked rather than returned as null.
 */
package com.lorvebex.sea;

import android.os.IBinder;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ServiceManagerHelper {
    public static Class serviceManagerClass = null;

    public static IBinder getService(final String name) {
        try {
            if (serviceManagerClass == null) {
                serviceManagerClass = Class.forName("android.os.ServiceManager");
            }
            return (IBinder) MethodUtils.invokeStatic(serviceManagerClass, "getService", name);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
