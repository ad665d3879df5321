/*
 * Receives detection results through the DataCallBack interface and forwards them to Tracker
 * uploads. Attack reports are routed by type, and speed values are uploaded directly. A false hook
 * check posts a task through MainThreadHandler that starts an AttackReportTask when WxgzHelper
 * reports that the attack-log event is configured.
 */
package com.ixnetec.sdk.helper;

import android.content.Context;

import com.ijm.drisk.DataCallBack;
import com.lorvebex.sea.AttackReportTask;
import com.lorvebex.sea.AttackType;
import com.lorvebex.sea.MainThreadHandler;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.Tracker;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.x;

import org.json.JSONArray;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class AttackDataCallback implements DataCallBack {
    @Override
    public void callback(Context context, int type, JSONObject jsonObject) {
        String message = "攻击数据::>>>type=" + type + " ,data=" + jsonObject.toString();
        // Reports of type SCREEN_JIECHI_TYPE are not uploaded. BYD_API_TYPE goes to uploadBydApi,
        // and every other type goes to uploadAttach.
        if (type != AttackType.SCREEN_JIECHI_TYPE.getKey()) {
            if (type == AttackType.BYD_API_TYPE.getKey()) {
                Tracker.uploadBydApi(type,jsonObject);
            } else {//normal
                Tracker.uploadAttach(type,jsonObject);
            }
        }

    }

    @Override
    public void callbackForVirus(Context context, int type, JSONArray jsonArray) {
        String message = "callbackForVirus:>>>type=" + type + ",data=" + jsonArray.toString();
    }

    @Override
    public void callbackSpeed(float v) {
        Tracker.uploadSpeed(v, false);
    }

    @Override
    public void callbackXp(boolean isHook) {
        String message = "callbackXp:" + isHook;
        // Only a false isHook leads to a report attempt; a true value returns without any action.
        if (!isHook) {
            //是否配有风险上报事件
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // checkEvent runs inside the posted runnable, so both the check and the task
                    // start happen on the handler's thread rather than on the caller's.
                    boolean requested = WxgzHelper.checkEvent("/publicLog/appAttack");
                    if (requested) {
                        // x.task().start hands AttackReportTask to the xUtils task manager, which
                        // runs it.
                        x.task().start(new AttackReportTask());
                    }
                }
            };
            MainThreadHandler.getInstance().post(runnable);

        }
    }


    @Override
    public void connect(String host, int port) {
    }
}
