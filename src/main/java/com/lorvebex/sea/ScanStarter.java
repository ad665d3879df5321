package com.lorvebex.sea;

import android.content.Context;
import android.os.Build;

import com.ijm.drisk.NativeTool;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHellper;
import org.xutils.x;

import java.text.SimpleDateFormat;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanStarter implements Runnable {

    public ScanStarter(DeviceInfoUploadTask.ScanCallback callback) {
    }

    @Override
    public void run() {
        if (WxgzHellper.checkEvent("/publicLog/domainNameWhite")) {
            String hosts = SafeUtils.extractHost(WxgzHellper.getInstance().getPath());
            NativeTool.setHosts(hosts, null, null);
        }
        try {
            NativeTool.startCSp();
        } catch (Exception e) {
        }
        if (WxgzHellper.checkEvent("/publicLog/information")) {
            x.task().start(new DeviceInfoTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/libc")) {
            x.task().start(new LibcCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/multiplexing")) {
            x.task().start(new MultiplexingTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/autograph")) {
            x.task().start(new AutographTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/domainName")) {
            x.task().start(new ProxyCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/root")) {
            x.task().start(new SecurityStatusTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/simulator")) {
            x.task().start(new SimulatorCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/appfailure")) {
            x.task().start(new AppSignatureCheck());
        }
        if (WxgzHellper.checkEvent(RootCertificateConstants.checkEventPath)) {
            x.task().start(new RootCertificateTask());
        }
        if (WxgzHellper.checkEvent(HttpsCheckState.eventPath)) {
            x.task().start(new HttpsHijackCheckTask());
        }
        if (WxgzHellper.checkEvent(ScanConstants.romCheckPath)) {
            if (!ScanConstants.enabled) {
                ScanConstants.enabled = true;
                x.task().start(new OtaCertCheckTask());
            }
        }
        if (WxgzHellper.checkEvent("/publicLog/dns")) {
            x.task().start(new DnsHijackCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/phoneOsLow")) {
            x.task().start(new LowOsTask());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            if (WxgzHellper.checkEvent("/publicLog/maliciousProcess")) {
                x.task().start(new ProcessListTask());
            }
        }
        if (WxgzHellper.checkEvent("/publicLog/sensitivEspec")) {
            x.task().start(new DeviceSettingsTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/maliceApp")) {
            x.task().start(new MaliceAppTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/wifiRisk")) {
            x.task().start(new WifiRiskTask());
        }

        if (WxgzHellper.checkEvent(PositionFraudConstants.positionFraudEventPath)) {
            x.task().start(new VirtualAppDetectTask());
        }

        if (WxgzHellper.getInstance().isAcsEnable()) {
            if (ScanController.instance == null) {
                synchronized (ScanController.class) {
                    if (ScanController.instance == null) {
                        ScanController.instance = new ScanController();
                    }
                }
            }
            ScanController controller = ScanController.instance;
            Context context = WxgzHellper.getInstance().getContext();
            com.baidu.security.core.AppContext.init(context);
            if (WxgzHellper.checkEvent("/publicLog/appVirus")) {
                ThreadLocal<SimpleDateFormat> dateFormat = TimeUtil.dateFormat;
                controller.scanStartTime = System.currentTimeMillis();
                String message = "createEngine**********************************************************************************"
                        + controller.scanStartTime;
                controller.context = context;
                x.task().start(new CreateEngineTask(controller));
            }
        }
    }

}
