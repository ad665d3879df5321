/*
 * Looks for an installed or running app from the known virtual-app lists and, if one is found,
 * sends an encrypted attack report as type 18. doBackground first checks whether this app's own
 * files directory sits inside a VirtualAppDetector package. Otherwise it scans
 * PositionFraudConstants.virtualPackages for the first installed one. Either way it records three
 * timed steps, builds an AttackReport from that package's ApkInfo, and returns it as DES-encrypted
 * Base64. A null result means nothing was found or the context was missing.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import org.xutils.common.task.AbsTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class VirtualAppDetectTask extends AbsTask<String> {

    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            // Only a non-empty encrypted report is sent. An empty result does not reach
            // ReportManager.
            ReportManager.Holder.INSTANCE.sendReport(18, result);
        } else {
            String msg = PositionFraudConstants.defaultMessage;
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {

    }

    @Override
    public String doBackground() {
        Context context = WxgzHelper.getInstance().getContext();
        if (context == null) {
            return null;
        }
        ThreadLocal<SimpleDateFormat> dateFormat = TimeUtil.dateFormat;
        long startTime = System.currentTimeMillis();
        List<AttackStep> steps = new ArrayList<>();

        //检查应用
        ApkInfo info = null;
        // A match means this app is running inside the container app whose package name appears in
        // its data path.
        String virtualPackage = VirtualAppDetector.getInstance().findVirtualAppPackage(context);
        if (!TextUtils.isEmpty(virtualPackage)) {
            info = ApkInfoReader.read(context, virtualPackage);
        }
        // Runs if the path check found nothing or its ApkInfo could not be read.
        if (info == null) {
            for (String packageName : PositionFraudConstants.virtualPackages) {
                boolean running = false;
                try {
                    // The process list is read again for each candidate. A read failure only marks
                    // that candidate as not running.
                    String processList = SafeUtils.readProcessList();
                    if (!TextUtils.isEmpty(processList) && processList.contains(packageName))
                        running = true;
                } catch (Exception e) {
                    running = false;
                }
                // A null ApkInfo skips the candidate, so the first package with readable info wins
                // and the loop stops there.
                info = ApkInfoReader.read(context, packageName);
                if (info != null) {
                    // The first step uses the time taken before scanning started, and the later
                    // steps use the current time. Both branches produce exactly three steps.
                    steps.add(new AttackStep(startTime, "开始检测虚拟定位;"));
                    if (running) {
                        steps.add(new AttackStep(System.currentTimeMillis(), "检测到" + info.packageName + "已开启;"));
                    } else {
                        steps.add(new AttackStep(System.currentTimeMillis(), "检测到" + info.packageName + "存在;"));
                    }
                    steps.add(new AttackStep(System.currentTimeMillis(), "判断为虚拟定位风险警告;"));
                    break;
                }
            }
        } else {
            steps.add(new AttackStep(startTime, "开始检测虚拟定位;"));
            steps.add(new AttackStep(System.currentTimeMillis(), "检测到" + virtualPackage + "已开启虚拟应用;"));
            steps.add(new AttackStep(System.currentTimeMillis(), "判断为虚拟定位风险警告;"));
        }

        String jsonBase64 = null;
        // steps is filled only when info is non-null, so any report built here carries its three
        // steps.
        if (info != null) {
            String account = info.account;
            String packageName = info.packageName;
            String path = info.path;
            String signature = info.signature;
            String version = info.version;
            AttackReport report = new AttackReport();
            report.packageName = packageName;
            report.version = version;
            report.path = path;
            report.signature = signature;
            report.account = account;
            report.steps = steps;
            // fillBaseInfo is called before serializing, so the JSON includes the shared base
            // fields along with the app key.
            SafeUtils.fillBaseInfo(context, report, null);
            String json = SafeUtils.buildAttackJson(report, WxgzHelper.getInstance().getAppkey());
            if (json != null) {
                // If buildAttackJson returns null, the task returns null and nothing is sent.
                jsonBase64 = SafeUtils.encryptDesBase64(json);
            }

        }
        return jsonBase64;

    }
}
