/*
 * Background task that asks the AVP factory to build a scan engine, passing the controller's
 * context and the controller itself as the receiver of the outcome.
 */
package com.lorvebex.sea;

import com.baidu.security.avp.api.AvpScanEngineFactory;
import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.common.task.AbsTask;

/**
 * 在后台创建 AVP 扫描引擎，结果回调给 ScanController
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CreateEngineTask extends AbsTask<Void> {
    public final ScanController controller;

    public CreateEngineTask(ScanController controller) {
        this.controller = controller;
    }

    @Override
    public Void doBackground() {
        // The engine arrives through the controller argument rather than through the task result,
        // which is why this returns null and onSuccess is empty.
        AvpScanEngineFactory.createAVPScanEngine(controller.context, null, controller);
        return null;
    }

    @Override
    public void onSuccess(Void result) {
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
        DebugLog.printError(ex);
    }
}
