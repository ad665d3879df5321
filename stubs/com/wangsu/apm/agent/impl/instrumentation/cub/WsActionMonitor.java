/*
 * Stand-in for the Wangsu APM click probe, which no registry serves.
 * The APM service is not rebuilt: the probes do nothing but let the code run.
 */
package com.wangsu.apm.agent.impl.instrumentation.cub;

import android.content.DialogInterface;
import android.view.View;

public final class WsActionMonitor {
    private WsActionMonitor() {
    }

    public static void onClickEventEnter(Object owner, String name, View view) {
    }

    public static void onClickEventExit(Object owner) {
    }

    public static void dialogOnClickEventEnter(Object owner, String name, DialogInterface dialog, int which) {
    }

    public static void dialogOnClickEventExit(Object owner) {
    }
}
