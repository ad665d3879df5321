/*
 * Schedules and cancels one-shot alarms that deliver an action string to AvpIntentService. Both
 * paths build the PendingIntent through the same helper, so an alarm can later be cancelled by its
 * action alone.
 */
package com.baidu.security.avp.api.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.security.avp.api.service.AvpIntentService;
import com.baidu.security.avp.api.util.AvpLog;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AlarmScheduler {

    public static void scheduleEvent(Context context, String action,
                                     long triggerAtMillis) {
        AvpLog.log("avpsdk", "doScheduleEvent forward action : " + action);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Since the intent matches any earlier one with the same action, scheduling again replaces
        // that pending alarm rather than adding another. RTC uses wall-clock time and does not
        // wake a sleeping device.
        PendingIntent pi = createPendingIntent(context, action);

        // Reset Alarm
        am.set(AlarmManager.RTC, triggerAtMillis, pi);
    }

    private static PendingIntent createPendingIntent(final Context context,
                                                     final String action) {
        final Intent intent = new Intent(context, AvpIntentService.class);
        intent.setAction(action);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 plus action and service component identify the PendingIntent;
        // FLAG_UPDATE_CURRENT reuses an existing match, which lets cancelEvent find it.
        return PendingIntent.getService(context, 0, intent, flags);
    }

    public static void cancelEvent(Context context, String action) {
        AvpLog.log("avpsdk", "cancelEvent action : " + action);
        AlarmManager am = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPendingIntent(context, action));
    }
}
