/*
 * After the parent's onSuccess has handled the server response, it posts a ScanStarter carrying
 * the caller's callback to the main thread. This happens only if the SDK is enabled at that point.
 */
package com.lorvebex.sea;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 启动时上报设备信息并取服务器配置，SDK 启用时在主线程运行 ScanStarter
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DeviceInfoUploadTask extends UpdateSdkEnabledTask {
    public final ScanCallback callback;

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public interface ScanCallback {
    }

    public DeviceInfoUploadTask(ReportManager reportManager, ScanCallback callback) {
        super(reportManager);
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        super.onSuccess(result);
        if (WxgzHelper.getInstance().isSdkEnabled()) {
            MainThreadHandler.getInstance().post(new ScanStarter(callback));
        }
    }
}
