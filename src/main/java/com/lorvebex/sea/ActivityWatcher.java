/*
 * Detects when another app's window covers this app's screen. The lifecycle callbacks share the
 * static paused flag: a pause sets it and, when WxgzHelper reports privacy access, posts a delayed
 * message carrying the paused activity's class name. Create, start, resume and destroy clear the
 * flag, and destroy also removes the pending message. When the message fires, PauseHandler runs
 * checkHijacked on a background task. That check reads the front task and builds a HijackReport
 * only if all of these hold: another non-system package is on top, the flag is still set, and the
 * signature whitelist does not allow that package. onSuccess then uploads the report.
 */
package com.lorvebex.sea;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ijm.drisk.NativeTool;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.Tracker;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import org.xutils.common.task.AbsTask;
import org.xutils.x;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @description 页面监控 用于对劫持检测
 **/
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ActivityWatcher implements Application.ActivityLifecycleCallbacks{
    public static final String TAG = ActivityWatcher.class.getSimpleName();

    /**
     * Static and shared by every activity. It is set only on pause, and is cleared by the other
     * lifecycle events and by checkHijacked when that check consumes it. A resume inside the delay
     * therefore leaves it false, and the delayed check reports nothing.
     */
    public static AtomicBoolean paused = new AtomicBoolean(false);

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class SingletonHolder {
        /**
         * Created once, on the first access to SingletonHolder.
         */
        public static final ActivityWatcher INSTANCE = new ActivityWatcher();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Clearing here, on start and on resume means any screen of this app coming up cancels the
        // meaning of an earlier pause for a pending check.
        paused.set(false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        paused.set(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused.set(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Set before posting so the check can tell whether no activity of this app has come up
        // since. Example: a pause at 0 ms is checked at 3500 ms; if onActivityResumed ran at 200
        // ms the flag is false and no report is built.
        paused.set(true);
        if (activity != null && WxgzHelper.getInstance().isAccessPrivacy()) {
            // The class name becomes the message object. It is used later as the report's entrance
            // and as the token given to removeMessages on destroy.
            Message msg = handler.obtainMessage(767, activity.getClass().getName());
            // The 3500 ms delay gives a covering app time to reach the front before the top task
            // is read.
            handler.sendMessageDelayed(msg, 3500);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 被别的应用盖住时页面随即停止：暂停标记留给延时的劫持检测
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy clears the flag and drops this class's pending check, so a screen that is
        // finishing is not treated as covered.
        paused.set(false);
        if (activity != null && WxgzHelper.getInstance().isAccessPrivacy()) {
            handler.removeMessages(767, activity.getClass().getName());
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the watcher, so that
     * thread must have one.
     */
    public PauseHandler handler = new PauseHandler();

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public class PauseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 767:
                    // Only message 767 is handled, and only when its object is a String class
                    // name; any other object is ignored.
                    if (msg.obj instanceof String) {
                        String activityClassName = (String) msg.obj;
                        String logText = "handleMessage："+ activityClassName;
                        // The check queries system services and package data, so it runs as an
                        // xUtils background task. Failures go to the empty onError and produce no
                        // report.
                        AbsTask<HijackReport> absTask = new AbsTask<HijackReport>() {
                            @Override
                            public HijackReport doBackground() {
                                return ActivityWatcher.this.checkHijacked(activityClassName);
                            }
                            @Override
                            public void onSuccess(HijackReport result) {
                                if(result != null){
                                    Tracker.uploadHijackedAttach(result);
                                }
                            }
                            @Override
                            public void onError(Throwable ex, boolean isCallbackError) {
                            }
                        };
                        x.task().start(absTask);
                    }
                    break;
            }
        }
    }

    /*
     * 检测当前界面是否被劫持，是则返回上报数据
     */
    private HijackReport checkHijacked(String entrance) {
        SafeState state = SafeState.SingletonHolder.INSTANCE;
        // A disabled SafeState skips the whole check. The same flag is read again after the task
        // list is fetched, so a disable that happens in between still stops the report.
        if (state.disabled) {
            return null;
        } else {
            // A report is also built only when WxgzHelper.checkEvent allows the hijacking event
            // path.
            if (!WxgzHelper.checkEvent("/publicLog/hijackingAttack")) {
                return null;
            }


            //获取当前应用的包名
            Context context = WxgzHelper.getInstance().getContext();
            String selfPackageName = context.getPackageName();
            // Taken before the system query, so the first step's timestamp marks when the check
            // began.
            long time = System.currentTimeMillis();
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            // Only the single front task is requested; a null or empty list ends the check with no
            // report.
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            String str = "checkHijacked："+ list;
            if(list != null){
                String count = String.valueOf(list.size());
            }
            if (list != null && list.size() > 0) {
                if (state.disabled) {
                    return null;
                } else {
                    //最顶层的activity名字
                    ActivityManager.RunningTaskInfo info = list.get(0);
                    String topActivityPkgName = info.topActivity.getPackageName();
                    String activityName = info.topActivity.getClassName();
                    // If the top package is empty or is this app's own package, the app is still
                    // in front and nothing is reported.
                    if (!TextUtils.isEmpty(topActivityPkgName) && !topActivityPkgName.equals(selfPackageName)) {
                        boolean paused = ActivityWatcher.this.paused.get();
                        // The flag is reset before the report is built, so a later check cannot
                        // report this same pause again.
                        if(paused){
                            ActivityWatcher.this.paused.set(false);
                            // A result of -1 from NativeTool.isAppA ends the check with no report.
                            if(NativeTool.isAppA() != -1){
                                ArrayList<AttackStep> steps = new ArrayList<>();
                                steps.add(new AttackStep(time, "该感知项误报率会比较高，开始进行界面劫持攻击检测;"));
                                String hijackerName = topActivityPkgName;
                                // From API 21 (above KITKAT_WATCH), the steps use a placeholder
                                // name and a blank activity name. The real topActivityPkgName is
                                // still used for the APK lookup and in the report.
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                                    hijackerName = "hijack(由于高版本系统限制无法获取第三方应用包名与activity名)";
                                    activityName = "";
                                }
                                steps.add(new AttackStep(System.currentTimeMillis(),"获取最顶层的进程和activity:"+hijackerName+"/"+activityName+";"));
                                steps.add(new AttackStep(System.currentTimeMillis(),hijackerName+"非自身进程和系统进程;"));
                                steps.add(new AttackStep(System.currentTimeMillis(),"获取到劫持者的包名："+hijackerName+";"));
                                if(TextUtils.isEmpty(activityName)){
                                    steps.add(new AttackStep(System.currentTimeMillis(),"获取不到劫持者的界面类;"));
                                }else{
                                    steps.add(new AttackStep(System.currentTimeMillis(),"获取到劫持者的界面类："+activityName+";"));
                                }
                                // System apps, and packages for which ApkInfoReader returns null,
                                // are never reported.
                                ApkInfoReader.ApkInfo apkInfo = ApkInfoReader.read(context, topActivityPkgName);
                                if(apkInfo != null && !apkInfo.isSystemApp){
                                    // 包名在白名单中且签名匹配（或未限定签名）时视为可信
                                    boolean trusted = true;
                                    // Whitelist rule: a package missing from the map is not
                                    // allowed. A listed package whose list is null, empty, or
                                    // starts with a blank entry is allowed whatever its signature.
                                    // Otherwise the APK signature must appear in the list.
                                    // Example: listed with ["abc"], signature "abc" gives no
                                    // report, while "xyz" gives a report.
                                    HashMap<String, List<String>> signatures = SignatureWhitelist.trustedSignatures;
                                    // Reads are locked on the map itself, so code that writes
                                    // SignatureWhitelist.trustedSignatures has to lock the same
                                    // object for these reads to be consistent.
                                    synchronized (signatures) {
                                        if (signatures.containsKey(apkInfo.packageName)) {
                                            List<String> allowed = signatures.get(apkInfo.packageName);
                                            if (allowed != null && !allowed.isEmpty()
                                                    && !"".equals(allowed.get(0)) && !" ".equals(allowed.get(0))) {
                                                trusted = allowed.contains(apkInfo.signature);
                                            }
                                        } else {
                                            trusted = false;
                                        }
                                    }
                                    if(!trusted){
                                        steps.add(new AttackStep(System.currentTimeMillis(),"获取劫持者的apk路径："+apkInfo.apkPath+";"));
                                        steps.add(new AttackStep(System.currentTimeMillis(),"判定为界面劫持攻击;"));
                                        // The entrance is the paused activity's class name. On API
                                        // 21 and later attackActivity is blank, because of the
                                        // step above.
                                        HijackReport report = new HijackReport();
                                        report.attackAppName = apkInfo.appName;
                                        report.attackAppPackageName = topActivityPkgName;
                                        report.attackAppVersionName = apkInfo.versionName;
                                        report.attackAppMd = apkInfo.signature;
                                        report.attackAppPath = apkInfo.apkPath;
                                        report.attackActivity = activityName;
                                        report.entrance = entrance;
                                        report.steps = steps;
                                        return report;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


}
