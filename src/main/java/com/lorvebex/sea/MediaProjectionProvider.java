/*
 * Supplies the media projection system service to the ServiceModule base. getService fetches the
 * binder named "media_projection" through ServiceManagerHelper and converts it with
 * IMediaProjectionManager.Stub.asInterface by reflection, while createHooks builds a ServiceHook
 * for the same context. Any failure is rethrown unchecked.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.IBinder;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MediaProjectionProvider extends ServiceModule {

    public MediaProjectionProvider(Context context) {
        super(context);
    }

    @Override
    public HookBase createHooks() {
        return new ServiceHook(context);
    }

    @Override
    public Object getService() {
        try {
            IBinder binder = ServiceManagerHelper.getService("media_projection");
            return MethodUtils.invokeStatic(Class.forName("android.media.projection.IMediaProjectionManager$Stub"), "asInterface", binder);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public String getServiceName() {
        return "media_projection";
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
