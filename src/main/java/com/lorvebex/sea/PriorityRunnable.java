/*
 * Pairs a Runnable with a Priority for scheduling and runs it unchanged; createTime is left for
 * callers to set.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.common.task.Priority;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PriorityRunnable implements Runnable {
    public final Priority priority;
    public final Runnable runnable;
    public long createTime;

    public PriorityRunnable(Priority priority, Runnable runnable) {
        // A null priority falls back to Priority.DEFAULT, so the field is never null.
        this.priority = priority == null ? Priority.DEFAULT : priority;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        this.runnable.run();
    }

}
