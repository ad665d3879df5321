/*
 * Fans each Activity lifecycle event out to every callback in a list, so a single registration
 * with the Application can serve many listeners. Each method walks the list in insertion order and
 * skips null entries. No other filtering is done.
 */
package com.lorvebex.sea;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Listeners are registered by adding to this list. A listener added twice is called twice per
     * event, and removing one means removing it from the list.
     */
    public final List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Callbacks run one after another on the calling thread. An exception from one stops the
        // rest from getting this event.
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) {
            if (c != null) c.onActivityStopped(activity);
        }
    }
}
