/*
 * Starts the device security checks, each gated by a separate WxgzHelper.checkEvent path. Every
 * path that passes starts its own task on the x task manager, independent of the others. It may
 * first pass a host list to native code, then starts the native check. When ACS is enabled, it
 * creates the shared ScanController once. If the app virus event also passes, it records the start
 * time and context on the controller and starts engine creation, which AppScanTask later relies
 * on.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.Build;

import com.ijm.drisk.NativeTool;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.x;

import java.text.SimpleDateFormat;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanStarter implements Runnable {

    public ScanStarter(DeviceInfoUploadTask.ScanCallback callback) {
    }

    @Override
    public void run() {
        // The host is taken from the helper's configured path and passed to native code before
        // startCSp is called.
        if (WxgzHelper.checkEvent("/publicLog/domainNameWhite")) {
            String hosts = SafeUtils.extractHost(WxgzHelper.getInstance().getPath());
            NativeTool.setHosts(hosts, null, null);
        }
        try {
            // A failure to start the native check is swallowed, and the Java tasks below still
            // start.
            NativeTool.startCSp();
        } catch (Exception e) {
        }
        if (WxgzHelper.checkEvent("/publicLog/information")) {
            x.task().start(new DeviceInfoTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/libc")) {
            x.task().start(new LibcCheckTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/multiplexing")) {
            x.task().start(new MultiplexingTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/autograph")) {
            x.task().start(new AutographTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/domainName")) {
            x.task().start(new ProxyCheckTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/root")) {
            x.task().start(new SecurityStatusTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/simulator")) {
            x.task().start(new SimulatorCheckTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/appfailure")) {
            x.task().start(new AppSignatureCheck());
        }
        if (WxgzHelper.checkEvent(RootCertificateConstants.checkEventPath)) {
            x.task().start(new RootCertificateTask());
        }
        if (WxgzHelper.checkEvent(HttpsCheckState.eventPath)) {
            x.task().start(new HttpsHijackCheckTask());
        }
        if (WxgzHelper.checkEvent(ScanConstants.romCheckPath)) {
            // ScanConstants.enabled is a static once-flag. The OTA certificate task therefore
            // starts at most once per process even if run is called again, while the other tasks
            // start on every run.
            if (!ScanConstants.enabled) {
                ScanConstants.enabled = true;
                x.task().start(new OtaCertCheckTask());
            }
        }
        if (WxgzHelper.checkEvent("/publicLog/dns")) {
            x.task().start(new DnsHijackCheckTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/phoneOsLow")) {
            x.task().start(new LowOsTask());
        }
        // The process list task is started only on SDK levels below N_MR1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            if (WxgzHelper.checkEvent("/publicLog/maliciousProcess")) {
                x.task().start(new ProcessListTask());
            }
        }
        if (WxgzHelper.checkEvent("/publicLog/sensitivEspec")) {
            x.task().start(new DeviceSettingsTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/maliceApp")) {
            x.task().start(new MaliceAppTask());
        }
        if (WxgzHelper.checkEvent("/publicLog/wifiRisk")) {
            x.task().start(new WifiRiskTask());
        }

        if (WxgzHelper.checkEvent(PositionFraudConstants.positionFraudEventPath)) {
            x.task().start(new VirtualAppDetectTask());
        }

        if (WxgzHelper.getInstance().isAcsEnable()) {
            // This is double-checked lazy creation under the class lock. One controller is created
            // and reused by later runs.
            if (ScanController.instance == null) {
                synchronized (ScanController.class) {
                    if (ScanController.instance == null) {
                        ScanController.instance = new ScanController();
                    }
                }
            }
            ScanController controller = ScanController.instance;
            Context context = WxgzHelper.getInstance().getContext();
            // The scan library's AppContext is initialised with the context before any engine is
            // created.
            com.baidu.security.core.AppContext.init(context);
            if (WxgzHelper.checkEvent("/publicLog/appVirus")) {
                ThreadLocal<SimpleDateFormat> dateFormat = TimeUtil.dateFormat;
                // The start time and context are set on the shared controller before
                // CreateEngineTask starts with it. AppScanTask later reads controller.context for
                // its package listing.
                controller.scanStartTime = System.currentTimeMillis();
                String message = "createEngine**********************************************************************************"
                        + controller.scanStartTime;
                controller.context = context;
                x.task().start(new CreateEngineTask(controller));
            }
        }
    }

}
