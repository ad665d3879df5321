/*
 * Every overridden lifecycle callback hands its work to BaseWXEntryActivity and wraps that call
 * between matching Begin and End calls on WsAppMonitor, so the monitor sees when each phase starts
 * and finishes. No state is kept here.
 */
package com.garveto.news.huangkeda.wxapi;

import android.os.Bundle;

import com.BaseWXEntryActivity;
import com.wangsu.apm.agent.impl.instrumentation.cub.WsAppMonitor;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wechatcallbacklibrary")
public class WXEntryActivity extends BaseWXEntryActivity {
    /**
     * Begin also receives savedInstanceState; End is not in a finally block, so it runs only when
     * super.onCreate returns without throwing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The class name is a string literal rather than derived from getClass(), so each of these
        // calls must be edited by hand if the class is renamed or moved.
        WsAppMonitor.activityOnCreateBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity", savedInstanceState);
        super.onCreate(savedInstanceState);
        WsAppMonitor.activityOnCreateEnd(this);
    }

    /**
     * The same Begin, super, End order is used in every callback below, and Begin takes only the
     * activity and the name.
     */
    @Override
    public void onDestroy() {
        WsAppMonitor.activityOnDestroyBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity");
        super.onDestroy();
        WsAppMonitor.activityOnDestroyEnd(this);
    }
    @Override
    public void onPause() {
        WsAppMonitor.activityOnPauseBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity");
        super.onPause();
        WsAppMonitor.activityOnPauseEnd(this);
    }
    @Override
    public void onRestart() {
        WsAppMonitor.activityOnRestartBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity");
        super.onRestart();
        WsAppMonitor.activityOnRestartEnd(this);
    }
    @Override
    public void onResume() {
        WsAppMonitor.activityOnResumeBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity");
        super.onResume();
        WsAppMonitor.activityOnResumeEnd(this);
    }
    @Override
    public void onStart() {
        WsAppMonitor.activityOnStartBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity");
        super.onStart();
        WsAppMonitor.activityOnStartEnd(this);
    }
    @Override
    public void onStop() {
        WsAppMonitor.activityOnStopBegin(this, "com.garveto.news.huangkeda.wxapi.WXEntryActivity");
        super.onStop();
        WsAppMonitor.activityOnStopEnd(this);
    }
}
