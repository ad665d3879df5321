/*
 * Handles uncaught exceptions by building a crash report, handing it to CrashService and then
 * ending the process. When a context exists and either the appCollapse event check passes or the
 * app is not debuggable, it fills a RequestCrashBean with the time, the recorded operations, the
 * stack trace, the message, a logcat tail and base device info. It then serializes the bean to
 * JSON and encodes it with SafeUtils.encryptDesBase64. The previous handler runs next, followed by
 * a three-second pause, a process kill and exit status 10.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.RequestCrashBean;
import com.ixnetec.sdk.service.CrashService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = CrashHandler.class.getSimpleName();

    public Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (null != e) {
            e.printStackTrace();
            Context context = WxgzHelper.getInstance().getContext();
            if (null == context) {
                DebugLog.log(TAG, "context is null");
            } else if (WxgzHelper.checkEvent("/publicLog/appCollapse") || !ApkInfoReader.isDebuggable(context)) {
                RequestCrashBean bean = new RequestCrashBean();
                ThreadLocal<SimpleDateFormat> dateFormat = TimeUtil.dateFormat;
                bean.crashTime = String.valueOf(System.currentTimeMillis());
                OperationRecorder recorder = OperationRecorder.Holder.INSTANCE;
                // Copies the shared operation records and then clears them, so the report holds a
                // snapshot taken at crash time.
                ArrayList records = new ArrayList<>(recorder.records);
                recorder.records.clear();
                bean.operationList = records;
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                // e.printStackTrace(pw) 已把当前异常 e 的堆栈写入
                bean.stackTrace = stringWriter.toString();
                bean.message = e.getMessage();
                int myPid = Process.myPid();
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("logcat:\n");
                // Appends tails of the main, system and events log buffers for this process, each
                // with its own count and priority letter.
                SafeUtils.appendLogcatTail(myPid, logBuilder, "main", 100, 'D');
                SafeUtils.appendLogcatTail(myPid, logBuilder, "system", 50, 'W');
                SafeUtils.appendLogcatTail(myPid, logBuilder, "events", 50, 'I');
                bean.logcat = logBuilder.append("\n").toString();
                // 异常类名：用当前异常 e 的运行时类型（含多层 cause 时仍是本次抛出的 e）
                bean.exceptionClass = e.getClass().getName();
                SafeUtils.fillBaseInfo(context,bean,"4");
                String logPath = CrashLogPaths.getCollapseLogPath();
                String jsonRes;
                String jsonPacket = SafeUtils.buildCrashJson(context,bean);
                // A null JSON packet leaves jsonRes null, and an empty result skips starting the
                // service, so no report is sent.
                jsonRes = jsonPacket != null ? SafeUtils.encryptDesBase64(jsonPacket) : null;
                if (!TextUtils.isEmpty(jsonRes)) {
                    CrashService.start(context, logPath, jsonRes, null);
                }
            }
        }
        // The previously installed handler runs whether or not a report was built, so its own
        // handling is kept.
        if (null != previousHandler) {
            previousHandler.uncaughtException(t, e);
        }
        // 等待 3 秒后结束进程
        try {
            // An interrupt during the pause only prints its trace; the process is still killed and
            // exits with status 10.
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        Process.killProcess(Process.myPid());
        System.exit(10);
    }


}
