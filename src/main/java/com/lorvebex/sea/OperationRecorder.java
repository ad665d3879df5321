/*
 * Keeps the last 30 activity lifecycle steps as UserStep entries, each holding the time, the
 * activity class name and the callback name. The lifecycle callbacks feed record, and the one
 * shared instance lives in Holder.
 */
package com.lorvebex.sea;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixnetec.sdk.entity.UserStep;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 最近的用户操作（页面生命周期），崩溃上报时附上
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class OperationRecorder implements Application.ActivityLifecycleCallbacks {
    public static final int MAX_RECORDS = 30;
    /**
     * The list is synchronized, but record also locks it so the size check, removal and add happen
     * as one step.
     */
    public final List<UserStep> records = Collections.synchronizedList(new ArrayList<>());

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class Holder {
        /**
         * Holder is loaded on first access, which gives one lazily created instance without
         * explicit locking.
         */
        public static final OperationRecorder INSTANCE = new OperationRecorder();
    }

    public void record(Activity activity, String action) {
        synchronized (records) {
            if (records.size() >= MAX_RECORDS) {
                // Dropping the oldest entry first keeps the size at 30 or less; the 31st step
                // removes the first one recorded.
                records.remove(0);
            }
            records.add(new UserStep(System.currentTimeMillis(), activity.getClass().getName(), action));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        record(activity, "onCreate");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        record(activity, "onStart");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        record(activity, "onResume");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        record(activity, "onPause");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        record(activity, "onStop");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        record(activity, "onDestroy");
    }
}
