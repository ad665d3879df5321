package com.lorvebex.sea;

import android.content.Context;
import android.os.Build;

import com.ijm.drisk.NativeTool;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHellper;
import com.ixnetec.sdk.xutils.common.task.TaskControllerImpl;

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
            DeviceInfoTask deviceInfoTask = new DeviceInfoTask();
            TaskControllerImpl.getInstance().start(deviceInfoTask);
        }
        if (WxgzHellper.checkEvent("/publicLog/libc")) {
            LibcCheckTask libcCheckTask = new LibcCheckTask();
            TaskControllerImpl.getInstance().start(libcCheckTask);
        }
        if (WxgzHellper.checkEvent("/publicLog/multiplexing")) {
            MultiplexingTask multiplexingTask = new MultiplexingTask();
            TaskControllerImpl.getInstance().start(multiplexingTask);
        }
        if (WxgzHellper.checkEvent("/publicLog/autograph")) {
            TaskControllerImpl.getInstance().start(new AutographTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/domainName")) {
            TaskControllerImpl.getInstance().start(new ProxyCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/root")) {
            TaskControllerImpl.getInstance().start(new SecurityStatusTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/simulator")) {
            TaskControllerImpl.getInstance().start(new SimulatorCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/appfailure")) {
            TaskControllerImpl.getInstance().start(new AppSignatureCheck());
        }
        String rootCertificatePath = RootCertificateConstants.checkEventPath;
        if (WxgzHellper.checkEvent("/publicLog/rootcertificate")) {
            TaskControllerImpl.getInstance().start(new RootCertificateTask());
        }
        String httpsPath = HttpsCheckState.eventPath;
        if (WxgzHellper.checkEvent("/publicLog/https")) {
            TaskControllerImpl.getInstance().start(new HttpsHijackCheckTask());
        }
        String romPath = ScanConstants.romCheckPath;
        if (WxgzHellper.checkEvent("/publicLog/rom")) {
            if (!ScanConstants.isOtaLoaded) {
                ScanConstants.isOtaLoaded = true;
                TaskControllerImpl.getInstance().start(new OtaCertCheckTask());
            }
        }
        if (WxgzHellper.checkEvent("/publicLog/dns")) {
            TaskControllerImpl.getInstance().start(new DnsHijackCheckTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/phoneOsLow")) {
            TaskControllerImpl.getInstance().start(new LowOsTask());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            if (WxgzHellper.checkEvent("/publicLog/maliciousProcess")) {
                TaskControllerImpl.getInstance().start(new ProcessListTask());
            }
        }
        if (WxgzHellper.checkEvent("/publicLog/sensitivEspec")) {
            TaskControllerImpl.getInstance().start(new DeviceSettingsTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/maliceApp")) {
            TaskControllerImpl.getInstance().start(new MaliceAppTask());
        }
        if (WxgzHellper.checkEvent("/publicLog/wifiRisk")) {
            TaskControllerImpl.getInstance().start(new WifiRiskTask());
        }

        String positionFraudPath = PositionFraudConstants.positionFraudEventPath;
        if (WxgzHellper.checkEvent("/publicLog/positionFraud")) {
            TaskControllerImpl.getInstance().start(new VirtualAppDetectTask());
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
            com.baidu.security.b.a.a(context);
            if (WxgzHellper.checkEvent("/publicLog/appVirus")) {
                ThreadLocal<SimpleDateFormat> dateFormat = DateUtil.dateFormat;
                controller.startTime = System.currentTimeMillis();
                String message = "createEngine**********************************************************************************"
                        + controller.startTime;
                controller.context = context;
                TaskControllerImpl.getInstance().start(new CreateEngineTask(controller));
            }
        }
    }

}
