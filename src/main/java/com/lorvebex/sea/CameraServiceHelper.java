/*
 * ServiceModule for the "media.camera" system service: getService fetches the binder by that name
 * and turns it into an ICameraService interface by reflection, and createHooks supplies a
 * ServiceHook tied to baseContext.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.IBinder;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CameraServiceHelper extends ServiceModule {

    public CameraServiceHelper(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "media.camera";
    }

    @Override
    public Object getService() {
        try {
            IBinder binder = ServiceManagerHelper.getService("media.camera");
            // If the lookup or the reflective call fails, the error is rethrown unchecked with its
            // original type.
            return MethodUtils.invokeStatic(Class.forName("android.hardware.ICameraService$Stub"), "asInterface", binder);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public HookBase createHooks() {
        return new ServiceHook(baseContext);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
