/*
 * Watches a path through Android's FileObserver and hands each event whose name, prefixed with
 * "/data/anr/", contains "trace" to AnrMonitor.reportAnr along with the owning monitor.
 */
package com.lorvebex.sea;

import android.os.FileObserver;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public
class AnrTraceObserver
        extends FileObserver {
    public final AnrMonitor monitor;

    public AnrTraceObserver(AnrMonitor m, String path, int mask) {
        super(path, mask);
        monitor = m;
    }

    @Override
    public void onEvent(int event, String path) {
        try {
            // FileObserver can deliver a null name, which is skipped here. Any exception during
            // reporting is caught, so the callback does not throw.
            if ((path != null) && ("/data/anr/" + path).contains("trace")) {
                AnrMonitor.reportAnr(monitor, "/data/anr/" + path);
            }
        } catch (Exception e) {
            ErrorLog.INSTANCE.getClass();
        }
    }
}
