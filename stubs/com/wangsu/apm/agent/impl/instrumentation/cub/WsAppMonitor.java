/*
 * Stand-in for the Wangsu APM activity probe, which no registry serves.
 * The APM service is not rebuilt: the probes do nothing but let the code run.
 */
package com.wangsu.apm.agent.impl.instrumentation.cub;

import android.os.Bundle;

public final class WsAppMonitor {
    private WsAppMonitor() {
    }

    public static void activityOnCreateBegin(Object activity, String name, Bundle savedInstanceState) {
    }

    public static void activityOnStartBegin(Object activity, String name) {
    }

    public static void activityOnResumeBegin(Object activity, String name) {
    }

    public static void activityOnRestartBegin(Object activity, String name) {
    }

    public static void activityOnPauseBegin(Object activity, String name) {
    }

    public static void activityOnStopBegin(Object activity, String name) {
    }

    public static void activityOnDestroyBegin(Object activity, String name) {
    }

    public static void activityOnCreateEnd(Object activity) {
    }

    public static void activityOnStartEnd(Object activity) {
    }

    public static void activityOnResumeEnd(Object activity) {
    }

    public static void activityOnRestartEnd(Object activity) {
    }

    public static void activityOnPauseEnd(Object activity) {
    }

    public static void activityOnStopEnd(Object activity) {
    }

    public static void activityOnDestroyEnd(Object activity) {
    }
}
