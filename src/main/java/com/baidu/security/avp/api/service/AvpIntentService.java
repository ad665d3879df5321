/*
 * Runs SDK background work on the IntentService worker thread. The one action it handles refreshes
 * the local scan library and then re-arms an alarm for the next run. Each intent first reads the
 * edition type from AvpSdkPreference and returns at once for the standard edition, so that edition
 * neither updates nor reschedules. For the update action it asks AvpScanEngineFactory for an
 * engine and calls updateLocalVirusLibrary from the success callback. It then replaces the pending
 * alarm with one set three hours ahead.
 */
package com.baidu.security.avp.api.service;

import android.app.IntentService;
import android.content.Intent;

import com.baidu.security.avp.api.AvpScanEngineFactory;
import com.baidu.security.avp.api.AvpUnSupportException;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.avp.api.IAvpScanEngineFactoryListener;
import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.baidu.security.avp.api.scheduler.AlarmScheduler;
import com.baidu.security.avp.api.util.AvpLog;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 用于处理avpsdk 的后台操作
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpIntentService extends IntentService {
    public static final String TAG = "avpsdk";
    private AvpSdkPreference sdkPreference;
    //更新本地扫描库
    public static final String ACTION_UPDATE_LOCAL_SCAN_LIBRARY = "update_local_scan_library";


    public AvpIntentService() {
        super("AvpIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        AvpLog.log(TAG, "---------AvpIntentService  onHandleIntent --------------");
        // A new preference wrapper is built for every intent, so the edition type is read fresh
        // each time.
        sdkPreference = new AvpSdkPreference(this);
        String avpEditionType = sdkPreference.getAvpEditionType();
        if (AvpSdkPreference.STANDARD_EDITION.equalsIgnoreCase(avpEditionType)) {
            AvpLog.log(TAG, " AvpIntentService standard_edition has no lib update and plugin update, return");
            return;
        }
        // A null intent, or one with a missing or different action, falls through without doing
        // anything.
        if (intent != null &&
                intent.getAction() != null &&
                intent.getAction().equals(ACTION_UPDATE_LOCAL_SCAN_LIBRARY)) {
            AvpLog.log(TAG, "---------ACTION_UPDATE_LOCAL_SCAN_LIBRARY --------------");
            //load sdk from background thread
            AvpScanEngineFactory.createAVPScanEngine(this, null, new IAvpScanEngineFactoryListener() {
                @Override
                public void onAvpSdkLoadingStart() {

                }

                @Override
                public void onAvpSdkLoadingSuccess(IAvpScanEngine iAvpScanEngine) {
                    try {
                        // The argument true is passed straight to the engine and the int result is
                        // only logged. If AvpUnSupportException is thrown, it is printed and the
                        // update is skipped.
                        int updateLocalVirusLibrary = iAvpScanEngine.updateLocalVirusLibrary(true);
                        AvpLog.log(TAG, "AvpIntentService try check acs lib update from server, result : " + updateLocalVirusLibrary);
                    } catch (AvpUnSupportException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAvpSdkLoadingFail() {

                }
            });
            // 取消旧的定时任务，3小时后再次触发
            AlarmScheduler.cancelEvent(this, ACTION_UPDATE_LOCAL_SCAN_LIBRARY);
            // This runs right after the factory call, whatever the callbacks report, so the next
            // attempt is scheduled even if loading fails. 10800000 ms is 3 × 60 × 60 × 1000, three
            // hours from now.
            AlarmScheduler.scheduleEvent(this, ACTION_UPDATE_LOCAL_SCAN_LIBRARY, System.currentTimeMillis() + 10800000L);
        }

    }


}
